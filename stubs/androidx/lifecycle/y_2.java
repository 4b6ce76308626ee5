// Stand-in under the R8 name androidx.lifecycle.y_2: Guava's Splitter.Strategy, which R8 moved here (Guava is not
// served to the app): gives the pieces of a char sequence for a splitter.
package androidx.lifecycle;

import java.util.Iterator;

public interface y_2 {
    Iterator<String> iterator(Object splitter, CharSequence toSplit);
}
