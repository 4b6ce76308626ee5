// Stand-in under the R8 name c7.m_2: hands on to kotlin.sequences.SequencesKt (mapNotNull, take, toList, toSet).
package c7;

import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class m_2 {
    private m_2() {
    }

    public static g_2 b(Sequence source, Function1 transform) {
        return new g_2(SequencesKt.mapNotNull(source, transform));
    }

    public static Sequence c(Sequence source, int count) {
        return SequencesKt.take(source, count);
    }

    public static List d(Sequence source) {
        return SequencesKt.toList(source);
    }

    public static Set e(Sequence source) {
        return SequencesKt.toSet(source);
    }
}
