// Stand-in under the R8 name y6.g_2: kotlin.jvm.internal.FunctionReferenceImpl, the superclass of an unbound function
// reference (same constructor).
package y6;

import kotlin.jvm.internal.FunctionReferenceImpl;

public class g_2 extends FunctionReferenceImpl {
    public g_2(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
