/*
 * Keeps preview share grants keyed by a string, in a concurrent in-memory map mirrored as JSON
 * strings in the private preferences file preview_share_grants. Pruning and eviction remove grants
 * from both stores by their expiry time. Grants found only in preferences are parsed back into
 * memory, and an entry that fails to parse is deleted from preferences when read.
 */
package app.search;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PreviewShareGrants {
    public static final PreviewShareGrants INSTANCE = new PreviewShareGrants();
    public static final SecureRandom random = new SecureRandom();
    public static final ConcurrentHashMap<String, PreviewShareGrant> grants = new ConcurrentHashMap<>();

    public static void pruneExpired(Context context) {
        long now = System.currentTimeMillis();
        // One timestamp is used for both stores, and a grant expiring exactly now counts as
        // expired.
        grants.entrySet().removeIf((Map.Entry<String, PreviewShareGrant> entry) -> entry.getValue().expiresAtEpochMs <= now);
        boolean modified = false;
        SharedPreferences.Editor commit = context.getSharedPreferences("preview_share_grants", Context.MODE_PRIVATE).edit();
        // Removals are batched in one editor and applied once at the end, only if something
        // changed.
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("preview_share_grants", Context.MODE_PRIVATE).getAll().entrySet()) {
            String content = entry.getKey();
            PreviewShareGrant grant = grants.get(content);
            if (grant == null) {
                grant = loadGrant(context, content);
            }
            if (grant == null || grant.expiresAtEpochMs <= now) {
                grants.remove(content);
                commit.remove(content);
                modified = true;
            } else {
                // Valid grants read from preferences are put back into the map.
                grants.put(content, grant);
            }
        }
        if (modified) commit.apply();
    }

    public static void evictOldest(Context context) {
        // Each pass removes the grant with the earliest expiry, with ties going to the first in
        // iteration order, until fewer than 128 remain. With 130 entries it removes three.
        while (grants.size() >= 128) {
            Iterator<Map.Entry<String, PreviewShareGrant>> iterator = grants.entrySet().iterator();
            Map.Entry<String, PreviewShareGrant> oldest = null;
            if (iterator.hasNext()) {
                oldest = iterator.next();
                long oldestExpiry = oldest.getValue().expiresAtEpochMs;
                while (iterator.hasNext()) {
                    Map.Entry<String, PreviewShareGrant> candidate = iterator.next();
                    long candidateExpiry = candidate.getValue().expiresAtEpochMs;
                    if (oldestExpiry > candidateExpiry) {
                        oldest = candidate;
                        oldestExpiry = candidateExpiry;
                    }
                }
            }
            if (oldest == null) return;
            removeGrant(context, oldest.getKey(), oldest.getValue());
        }
    }

    public static void removeGrant(Context context, String stringValue, PreviewShareGrant previewShareGrant) {
        // The two-argument remove drops the map entry only if the key still maps to this exact
        // grant, while the preferences entry is removed in every case.
        grants.remove(stringValue, previewShareGrant);
        context.getSharedPreferences("preview_share_grants", Context.MODE_PRIVATE).edit().remove(stringValue).apply();
    }

    public static PreviewShareGrant loadGrant(Context context, String stringValue) {
        String content = context.getSharedPreferences("preview_share_grants", Context.MODE_PRIVATE).getString(stringValue, null);
        if (content == null) return null;
        try {
            JSONObject jSONObject = new JSONObject(content);
            String canonicalPath = jSONObject.getString("canonicalPath");
            Objects.requireNonNull(canonicalPath);
            String displayName = jSONObject.getString("displayName");
            Objects.requireNonNull(displayName);
            String mimeType = jSONObject.getString("mimeType");
            Objects.requireNonNull(mimeType);
            // Missing keys or wrong types throw from the JSON getters and land in the catch below.
            return new PreviewShareGrant(canonicalPath, displayName, mimeType, jSONObject.getLong("size"), jSONObject.getLong("modifiedAt"), jSONObject.getLong("expiresAtEpochMs"));
        } catch (Exception exception) {
            context.getSharedPreferences("preview_share_grants", Context.MODE_PRIVATE).edit().remove(stringValue).apply();
            return null;
        }
    }
}
