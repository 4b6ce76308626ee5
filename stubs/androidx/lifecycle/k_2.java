// Stand-in under the R8 name androidx.lifecycle.k_2: androidx.lifecycle's Lifecycle.State (not served), with the
// one state the callers use.
package androidx.lifecycle;

public enum k_2 {
    INITIALIZED
}
