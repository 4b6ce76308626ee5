// Stand-in for media3's ChunkSampleStream under the R8 name chunk.ChunkSampleStream (media3 is not served): the primary
// track type that DispatchFunction reads.
package chunk;

public final class ChunkSampleStream {
    public final int primaryTrackType;

    public ChunkSampleStream(int primaryTrackType) {
        this.primaryTrackType = primaryTrackType;
    }
}
