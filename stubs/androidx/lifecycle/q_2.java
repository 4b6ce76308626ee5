// Stand-in under the R8 name androidx.lifecycle.q_2: androidx.lifecycle's LifecycleOwner (not served); b() is
// getLifecycle().
package androidx.lifecycle;

public interface q_2 {
    s_2 b();
}
