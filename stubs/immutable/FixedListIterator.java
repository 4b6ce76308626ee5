// Stand-in under the R8 name immutable.FixedListIterator: Guava's UnmodifiableListIterator (Guava is not served to
// the app): a list iterator whose add, set and remove throw UnsupportedOperationException.
package immutable;

import java.util.ListIterator;

public final class FixedListIterator implements ListIterator<Object> {
    private final ListIterator<?> delegate;

    public FixedListIterator(ListIterator<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public Object next() {
        return delegate.next();
    }

    @Override
    public boolean hasPrevious() {
        return delegate.hasPrevious();
    }

    @Override
    public Object previous() {
        return delegate.previous();
    }

    @Override
    public int nextIndex() {
        return delegate.nextIndex();
    }

    @Override
    public int previousIndex() {
        return delegate.previousIndex();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(Object o) {
        throw new UnsupportedOperationException();
    }
}
