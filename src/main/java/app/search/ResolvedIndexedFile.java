/*
 * Pairs a file on disk with the index record it was resolved from, as a value compared and hashed
 * on both parts.
 */
package app.search;

import java.io.File;

public final class ResolvedIndexedFile {
  public final File file;
  public final IndexedFilePreviewRecord record;

  public ResolvedIndexedFile(File file, IndexedFilePreviewRecord record) {
    this.file = file;
    this.record = record;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof ResolvedIndexedFile))
      return false;
    ResolvedIndexedFile that = (ResolvedIndexedFile) other;
    // Both fields are dereferenced, so a null file or record makes equals and hashCode throw.
    return file.equals(that.file) && record.equals(that.record);
  }

  @Override
  public final int hashCode() {
    return record.hashCode() + (file.hashCode() * 31);
  }

  @Override
  public final String toString() {
    return "ResolvedIndexedFile(file=" + file + ", record=" + record + ")";
  }
}
