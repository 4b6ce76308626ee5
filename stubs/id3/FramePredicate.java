// Stand-in for media3's Id3Decoder.FramePredicate under the R8 name id3.FramePredicate (media3 is not served): whether
// an ID3 frame (major version, frame id characters) is decoded.
package id3;

public interface FramePredicate {
    boolean isMatch(int majorVersion, int id0, int id1, int id2, int id3);
}
