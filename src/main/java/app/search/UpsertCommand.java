/*
 * Immutable command wrapping one IndexedFileRecord; equality, hashing and text all delegate to
 * that record, so two commands match exactly when their records do.
 */
package app.search;

public final class UpsertCommand {
    public final IndexedFileRecord record;

    public UpsertCommand(IndexedFileRecord record) {
        this.record = record;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof UpsertCommand) && this.record.equals(((UpsertCommand) obj).record);
    }

    @Override
    public final int hashCode() {
        return this.record.hashCode();
    }

    @Override
    public final String toString() {
        return "Upsert(record=" + this.record + ")";
    }
}
