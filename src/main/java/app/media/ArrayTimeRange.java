package app.media;

import chunk.ChunkIterator;

import manifest.StreamElement;

import segments.SegmentIndex;

/**
 * A chunk iterator that reads the start and end positions of the current chunk from either a
 * {@link SegmentIndex} or a {@link StreamElement}.
 */
public final class ArrayTimeRange extends ChunkIterator {
    /**
     * 0 reads from a StreamElement, 1 from a SegmentIndex.
     */
    public final int kind;
    public final Object source;

    // Constructor for adapter over SegmentIndex
    public ArrayTimeRange(SegmentIndex source, long firstIndex, long lastIndex) {
        super(firstIndex, lastIndex);
        kind = 1;

        this.source = source;
    }

    // Constructor for adapter over StreamElement
    public ArrayTimeRange(StreamElement streamElement, int index) {
        // Iterates from the given chunk through the last one, at chunkCount - 1.
        super(index, streamElement.chunkCount - 1);
        kind = 0;

        this.source = streamElement;
    }

    /**
     * Returns the start position of the current chunk.
     */
    @Override
    public long getStartPosition() {
        switch(kind) {
            case 0:
                checkInBounds();
                return ((StreamElement)source).chunkStartTimesUs[(int) this.currentIndex];
            default:
                checkInBounds();
                return ((SegmentIndex)source).getStartTimeUs(this.currentIndex);
        }
    }

    /**
     * Returns the end position of the current chunk.
     */
    @Override
    public long getEndPosition() {
        switch(kind) {
            case 0:
                // Bounds are checked inside getStartPosition. Example: a start of 2,000,000 us
                // plus a duration of 500,000 us gives 2,500,000 us.
                return getStartPosition() + ((StreamElement)source).getChunkDurationUs((int) this.currentIndex);
            default:
                checkInBounds();
                return ((SegmentIndex)source).getEndTimeUs(this.currentIndex);
        }
    }
}
