// Stand-in under the R8 name m6.a_2: kotlin.collections.AbstractIterator, the declared type of the distinct iterator
// c7.b_2; the code only iterates it.
package m6;

import java.util.Iterator;

public interface a_2 extends Iterator {
}
