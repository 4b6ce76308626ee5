// Stand-in under the name mediacommon.ParsableBuffer: media3's ParsableByteArray (media3 is not served), with only
// the members its callers (TaggedRecord's PCR seeker and vkp.je) use. wrap and resize are its two reset overloads.
package mediacommon;

public final class ParsableBuffer {
    public byte[] data = new byte[0];
    public int position;
    public int limit;

    public void wrap(byte[] data, int limit) {
        this.data = data;
        this.position = 0;
        this.limit = limit;
    }

    public void resize(int limit) {
        wrap(data.length < limit ? new byte[limit] : data, limit);
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
