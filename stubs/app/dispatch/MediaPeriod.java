// Stand-in for media3's androidx.media3.exoplayer.source.MediaPeriod under the R8 name app.dispatch.MediaPeriod (media3
// is not served): only the track groups that DispatchFunction reads.
package app.dispatch;

public interface MediaPeriod {
    TrackGroupArray getTrackGroups();
}
