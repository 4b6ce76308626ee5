// Stand-in under the R8 name y6.BoundMethodReference: kotlin.jvm.internal.FunctionReferenceImpl, the superclass of a
// bound function reference. R8 merged reference classes and added a trailing int that the real constructor lacks;
// it is dropped here.
package y6;

import kotlin.jvm.internal.FunctionReferenceImpl;

public class BoundMethodReference extends FunctionReferenceImpl {
    public BoundMethodReference(int arity, Object receiver, Class owner, String name, String signature, int flags,
                                int merged) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
