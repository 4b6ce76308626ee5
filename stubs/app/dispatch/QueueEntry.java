// Stand-in for media3's SampleQueue.SharedSampleMetadata under the R8 name app.dispatch.QueueEntry (media3 is not
// served): the item (DRM session reference) it carries.
package app.dispatch;

public final class QueueEntry {
    public final Object item;

    public QueueEntry(Object item) {
        this.item = item;
    }
}
