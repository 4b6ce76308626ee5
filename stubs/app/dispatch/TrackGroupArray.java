// Stand-in for media3's TrackGroupArray under the R8 name app.dispatch.TrackGroupArray (media3 is not served): the list
// of its track groups.
package app.dispatch;

import java.util.Arrays;
import java.util.List;

import format.FrameGrabber;

public final class TrackGroupArray {
    public final List groups;

    public TrackGroupArray(FrameGrabber... groups) {
        this.groups = Arrays.asList(groups);
    }
}
