// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.ah: ML Kit's telemetry
// system-info builder (not served), with only the two option fields the callers set.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class ah {
    public Boolean f;
    public boolean h;
}
