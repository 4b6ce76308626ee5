/*
 * Reads rings in order and turns each [longitude, latitude] position into a GeoPoint. Any
 * malformed ring or position makes the whole call return null, so a partial shape is never
 * produced.
 */
package app.search;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;

/**
 * Turns one GeoJSON Polygon coordinate array into a GeoShape. Positions are [longitude, latitude];
 * ring 0 is the outline and the others are holes. Empty holes are left out. An empty outline or a
 * position that is not two numbers gives null instead of a shape.
 */
public final class GeoJsonPolygonParser {
    private GeoJsonPolygonParser() {
    }

    public static GeoShape parse(JSONArray polygon) {
        List rings = CollectionsKt.createListBuilder();
        for (int r = 0; r < polygon.length(); r++) {
            // A ring entry that is not an array rejects the whole polygon.
            JSONArray ring = polygon.optJSONArray(r);
            if (ring == null) {
                return null;
            }
            List points = CollectionsKt.createListBuilder();
            for (int p = 0; p < ring.length(); p++) {
                JSONArray position = ring.optJSONArray(p);
                // Elements after the first two, such as an altitude, are ignored.
                if (position == null || position.length() < 2) {
                    return null;
                }
                double longitude = position.optDouble(0);
                double latitude = position.optDouble(1);
                // optDouble gives NaN for a missing or non-numeric value, so this check rejects
                // both.
                if (Double.isNaN(longitude) || Double.isNaN(latitude)) {
                    return null;
                }
                // GeoPoint takes latitude first, which reverses the GeoJSON order.
                points.add(new GeoPoint(latitude, longitude));
            }
            if (points.isEmpty()) {
                // For example, [[], [[1,2]]] returns null because the outline is empty, while
                // [[[1,2]], []] gives a shape with a single ring.
                if (r == 0) {
                    return null;
                }
                continue;
            }
            rings.add(CollectionsKt.build(points));
        }
        // Only reached for an empty outer array, [].
        if (rings.isEmpty()) {
            return null;
        }
        return new GeoShape(CollectionsKt.build(rings));
    }
}
