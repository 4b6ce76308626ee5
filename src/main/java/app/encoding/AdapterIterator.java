/*
 * Adapts either an Iterator over Map.Entry objects or an Enumeration to a single Iterator,
 * choosing the behaviour of every call by kind. Kinds 0 and 1 return each entry's value and pass
 * remove to the wrapped iterator. Kind 2 returns the Enumeration's elements as they are and
 * refuses remove.
 */
package app.encoding;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public final class AdapterIterator implements Iterator {
    public final int kind;
    public final Object delegate;

    /**
     * Any int is stored as kind, but only 0 and 1 suit an Iterator delegate, because other values
     * route hasNext and next to the Enumeration cast. The getClass calls make a null iterator fail
     * here with a NullPointerException.
     */
    public AdapterIterator(Iterator it, int i) {
        this.kind = i;
        switch (i) {
            case 1:
                it.getClass();
                this.delegate = it;
                break;
            default:
                it.getClass();
                this.delegate = it;
                break;
        }
    }

    @Override 
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                Iterator it = (Iterator) this.delegate;
                return it.hasNext();
            case 1:
                Iterator it2 = (Iterator) this.delegate;
                return it2.hasNext();
            default:
                Enumeration enumeration = (Enumeration) this.delegate;
                return enumeration.hasMoreElements();
        }
    }

    @Override 
    public final Object next() {
        switch (this.kind) {
            case 0:
                Iterator it = (Iterator) this.delegate;
                // Each element must be a Map.Entry, or this cast throws a ClassCastException; the
                // entry's value is returned as is, including null.
                return ((Map.Entry) it.next()).getValue();
            case 1:
                Iterator it2 = (Iterator) this.delegate;
                return ((Map.Entry) it2.next()).getValue();
            default:
                Enumeration enumeration = (Enumeration) this.delegate;
                return enumeration.nextElement();
        }
    }

    @Override 
    public final void remove() {
        switch (this.kind) {
            case 0:
                Iterator it = (Iterator) this.delegate;
                it.remove();
                return;
            case 1:
                Iterator it2 = (Iterator) this.delegate;
                it2.remove();
                return;
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    public AdapterIterator(Enumeration enumeration) {
        this.kind = 2;
        this.delegate = enumeration;
    }
}
