/*
 * Input buffer ordered for BufferQueue's priority queue: flag-4 buffers sort last, the others by
 * timestamp, with ties broken by sequence number.
 */
package media.buffer;

import decoder.DecoderInputBuffer;

public final class TimedInputBuffer extends DecoderInputBuffer implements Comparable {
    public long sequenceNumber;

    @Override
    public final int compareTo(Object o) {
        TimedInputBuffer rhs = (TimedInputBuffer) o;
        if (this.hasFlag(4) != rhs.hasFlag(4)) {
            return this.hasFlag(4) ? 1 : -1;
        }
        long timestampDiff = this.timeUs - rhs.timeUs;
        // Example: two buffers at 1000 µs with sequence numbers 3 and 5 compare as -1, so queue
        // order is kept.
        if (timestampDiff == 0) {
            timestampDiff = this.sequenceNumber - rhs.sequenceNumber;
            if (timestampDiff == 0) {
                return 0;
            }
        }
        return timestampDiff > 0 ? 1 : -1;
    }

    public TimedInputBuffer(final int n) {
        super(n);
    }
}
