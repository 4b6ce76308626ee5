// Stand-in under the R8 name maps.ArrayHashMap: the slot storage of kotlin-stdlib's
// kotlin.collections.builders.MapBuilder, whose members used here are private (length, presenceArray, modCount,
// checkIsMutable, removeEntryAt). A negative presence entry marks a removed slot.
package maps;

public final class ArrayHashMap {
    public int length;
    public int[] presence;
    public int modCount;
    public boolean readOnly;

    public void checkMutable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    public void removeAt(int index) {
        presence[index] = -1;
        modCount++;
    }
}
