/*
 * Persists and reads visual index version state in the SharedPreferences held by a
 * RecentSearchStore, for the version given at construction.
 */
package app.search;

import android.content.SharedPreferences;

public final class VisualIndexStore {
    public final int indexVersion;
    public final RecentSearchStore store;

    public VisualIndexStore(RecentSearchStore recentSearchStore, int i) {
        this.store = recentSearchStore;
        this.indexVersion = i;
    }

    public final boolean markIndexed(long j) {
        // Sets both attempted and completed to this version, clears the pending flag and stores
        // the time in one synchronous commit. It returns whether the write succeeded.
        return ((SharedPreferences) this.store.storage).edit().putInt("last_visual_index_version_attempted", this.indexVersion).putInt("last_visual_index_version_completed", this.indexVersion).putBoolean("visual_index_refresh_pending", false).putLong("last_successful_index_at", j).commit();
    }

    public final PersistedIndexVersionState readState() {
        SharedPreferences preferences = (SharedPreferences) this.store.storage;
        int i = preferences.getInt("last_visual_index_version_attempted", 0);
        int i2 = preferences.getInt("last_visual_index_version_completed", 0);
        // Missing keys read as 0, but an absent pending flag becomes null, so a flag that was
        // never written is told apart from false.
        return new PersistedIndexVersionState(i, i2, preferences.contains("visual_index_refresh_pending") ? Boolean.valueOf(preferences.getBoolean("visual_index_refresh_pending", false)) : null, preferences.getLong("last_successful_index_at", 0));
    }
}
