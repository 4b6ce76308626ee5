// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.bj: ML Kit's per-library
// logger cache (a com.google.mlkit.common.sdkinternal.LazyInstanceMap; ML Kit is not served). get() creates each
// value once per key; the value, ML Kit's Firelog logger, is not in the build, so creating one fails.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import java.util.HashMap;

public class bj {
    private final HashMap<Object, Object> instances = new HashMap<>();

    public bj(int kind) {
    }

    public Object get(Object key) {
        synchronized (instances) {
            if (!instances.containsKey(key)) {
                instances.put(key, create(key));
            }
            return instances.get(key);
        }
    }

    protected Object create(Object key) {
        throw new UnsupportedOperationException("ML Kit's Firelog logger is not served");
    }
}
