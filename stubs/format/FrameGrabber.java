// Stand-in for media3's TrackGroup under the R8 name format.FrameGrabber (media3 is not served): its id.
package format;

public final class FrameGrabber {
    public final String id;

    public FrameGrabber(String id) {
        this.id = id;
    }
}
