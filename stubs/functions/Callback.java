// Stand-in under the R8 name functions.Callback: kotlin.jvm.functions.Function2 (the action of the engine's
// withResolvedIndexedTextChunk).
package functions;

import kotlin.jvm.functions.Function2;

public interface Callback<P1, P2, R> extends Function2<P1, P2, R> {
}
