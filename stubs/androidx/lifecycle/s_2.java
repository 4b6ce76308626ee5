// Stand-in under the R8 name androidx.lifecycle.s_2: androidx.lifecycle's LifecycleRegistry (not served); c is the
// current state and b() is addObserver. Observers added in the INITIALIZED state get no events yet, so b() only
// records them.
package androidx.lifecycle;

import java.util.ArrayList;

public final class s_2 {
    public k_2 c = k_2.INITIALIZED;
    private final ArrayList<Object> observers = new ArrayList<>();

    public void b(Object observer) {
        observers.add(observer);
    }
}
