// Stand-in under the R8 name k3.e: datatransport's com.google.android.datatransport.Transformer (not served).
package k3;

public interface e {
    Object apply(Object input);
}
