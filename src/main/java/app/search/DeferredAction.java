/*
 * Runnable that carries a target, a boolean flag and a kind code. On run, kind 0 starts photo
 * organization, kind 1 starts people organization, and any other kind updates a player's flag. The
 * target's runtime type must match the kind, since each branch casts it.
 */
package app.search;

import common.PlatformInfo;
import io.quaveria.offlinefilesearch.LocalFileSearchEngine;
import playback.PlayerHolder;
import player.FlagChangedEvent;
import player.PlayerController;
import player.PlayerState;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public DeferredAction(Object obj, boolean z, int i) {
        this.kind = i;
        this.target = obj;
        this.flag = z;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((LocalFileSearchEngine) this.target).startPhotoOrganization(this.flag);
                return;
            case 1:
                ((LocalFileSearchEngine) this.target).startPeopleOrganization(this.flag);
                return;
            default:
                PlayerController controller = ((PlayerHolder) this.target).controller;
                String tag = PlatformInfo.TAG;
                // State is changed in place first, then event 23 carrying the new value goes to
                // the state's listeners.
                PlayerState state = controller.state;
                // Only notify listeners when the flag actually changes
                if (state.flagEnabled != this.flag) {
                    state.flagEnabled = this.flag;
                    state.listeners.sendEvent(23, new FlagChangedEvent(this.flag));
                }
                return;
        }
    }
}
