/*
 * Runnable that acts only on a session that is not yet released and has a settings holder. It
 * re-enables value 2 in the disabled types, applies the options as an override and publishes the
 * new settings, then seeks the player to its current item at startTime. With finish set it also
 * prepares the player and calls setState(1, true).
 */
package search;

import media.LazyFactory;

import playback.PlaybackHandle;
import playback.PlaybackEngine;

import selection.SettingsHolder;
import selection.SelectionSettings;
import selection.SelectionSettingsBuilder;

public final class ReleaseTask implements Runnable {
    public final PlayerSession session;
    public final LazyFactory options;
    public final long startTime;
    public final boolean finish;

    public ReleaseTask(PlayerSession session, LazyFactory options, long startTime, boolean finish) {
        this.session = session;
        this.options = options;
        this.startTime = startTime;
        this.finish = finish;
    }

    @Override public final void run() {
        PlayerSession session = this.session;
        LazyFactory options = this.options;
        long startTime = this.startTime;
        boolean finish = this.finish;
        PlaybackHandle source = session.player;
        if (!session.released) {
            SettingsHolder holder = session.settingsHolder;
            if (holder != null) {
                SelectionSettings current;
                // The settings are read under the holder lock, and the getClass call on the
                // following line throws NullPointerException if they are null.
                synchronized (holder.lock) {
                    current = holder.settings;
                }
                current.getClass();
                SelectionSettingsBuilder builder = new SelectionSettingsBuilder(current);
                Integer key = 2;
                builder.disabledTypes.remove(key);
                builder.addOverride(options);
                holder.setSettings(new SelectionSettings(builder));
                // The cast throws ClassCastException if the session's player is any other kind of
                // PlaybackHandle.
                PlaybackEngine target = (PlaybackEngine) source;
                target.seekTo(target.currentIndex(), startTime);
                if (finish) {
                    target.prepare();
                    target.setState(1, true);
                }
            }
        }
    }
}
