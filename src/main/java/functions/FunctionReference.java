/*
 * Subclass with its own name that passes every constructor argument unchanged to
 * UnaryFunctionReference; all behaviour, including the kind switch, is inherited.
 */
package functions;

/**
 * The app's merged one-argument function reference (search.UnaryFunctionReference) under the name QueryParser builds it
 * with; kind 7 is QueryParser::normalizeTerm.
 */
public final class FunctionReference extends search.UnaryFunctionReference {
    public FunctionReference(int arity, Object receiver, Class owner, String name, String signature, int flags,
                             int merged, int kind) {
        super(arity, receiver, owner, name, signature, flags, merged, kind);
    }
}
