package app.collections;

import factories.SharedFactory;

import java.nio.ByteBuffer;

import logging.Logger;

import maps.ArrayHashMap;

import upstream.ErrorReporter;

/**
 * A base class for iterators over an {@link ArrayHashMap}.
 */
public abstract class MapIterator {

    /** The number of modifications we expect the underlying {@link ArrayHashMap} to have. */
    public int expectedModCount;

    /** The next index to be returned by a call to {@code next()}. */
    public int index;

    /** The index of the last slot returned by a call to {@code next()}. */
    public int lastReturned;

    /** The {@link ArrayHashMap} instance on which the iterator operates. */
    public Object map;

    /**
     * Creates the shared factory with argument 1 on the first construction; later iterators reuse
     * it. The int constructor skips this step.
     */
    public MapIterator() {
        if (SharedFactory.instance == null) {
            SharedFactory.instance = new SharedFactory(1);
        }
    }

    public void advanceToValidIndex() {
        ArrayHashMap hashMap = (ArrayHashMap) map;
        // Skips slots marked as removed (negative presence entries).
        while (index < hashMap.length && hashMap.presence[index] < 0) {
            index++;
        }
    }

    public void checkForComodification() {
        if (((ArrayHashMap) map).modCount != expectedModCount) {
            ErrorReporter.reportConcurrentModification();
        }
    }

    public boolean hasNext() {
        return index < ((ArrayHashMap) map).length;
    }

    /**
     * Removes the entry last returned by next(). A second call without another next() is rejected,
     * because lastReturned is reset to -1 after a removal.
     */
    public void remove() {
        ArrayHashMap hashMap = (ArrayHashMap) map;
        checkForComodification();
        if (lastReturned != -1) {
            hashMap.checkMutable();
            hashMap.removeAt(lastReturned);
            lastReturned = -1;
            // Resync, so this iterator's own removal is not reported as a concurrent modification
            // on the next check.
            expectedModCount = hashMap.modCount;
        } else {
            Logger.illegalState("Call next() before removing element from the iterator.");
        }
    }

    /**
     * Reads a {@code short} value from the {@link ByteBuffer} held in {@link #map}, at
     * {@code lastReturned + offset}.
     *
     * @param offset an offset that must be less than {@link #expectedModCount} to produce a
     *               non-zero result.
     *
     * @return the {@code short} value read, or {@code 0} if {@code offset} is out of range.
     */
    public int readShort(int offset) {
        // Offsets at or above expectedModCount yield 0 without reading the buffer.
        return offset < expectedModCount ? ((ByteBuffer) map).getShort(lastReturned + offset) : 0;
    }

    // Skips the shared factory setup.
    public MapIterator(int unused) {}
}
