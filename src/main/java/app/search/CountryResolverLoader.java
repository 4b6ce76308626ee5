/*
 * Reads the bundled boundary asset and turns each usable feature into a CountryBoundary that pairs
 * a Place with its parsed shapes, then wraps them all in a RegionResolver. shapes hands each
 * Polygon, or each polygon of a MultiPolygon, to GeoJsonPolygonParser and keeps the ones it
 * accepts. Nothing is cached here: every call to load reads and parses the whole asset again.
 */
package app.search;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.collections.builders.ListBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the country resolver from the bundled boundary asset, a GeoJSON FeatureCollection whose
 * features carry iso_a3, iso_a2, name_zh, name_en and optional aliases, with Polygon or
 * MultiPolygon geometry. Features without an alpha-3 code or without a usable shape are left out.
 * A missing or broken asset throws; the caller then has no resolver.
 */
public final class CountryResolverLoader {
    private static final String COUNTRY_ASSET = "geo/countries.geojson";

    private CountryResolverLoader() {
    }

    public static RegionResolver load(Context context) throws Exception {
        String json;
        // try-with-resources closes the asset stream even when reading fails. The whole file is
        // held in memory as one string.
        try (InputStream stream = context.getAssets().open(COUNTRY_ASSET)) {
            json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        // getJSONArray throws when features is missing, and load passes that exception on.
        JSONArray features = new JSONObject(json).getJSONArray("features");
        List boundaries = CollectionsKt.createListBuilder();
        for (int i = 0; i < features.length(); i++) {
            // optJSONObject gives null for entries that are not objects, so those entries are
            // skipped instead of failing the load.
            JSONObject feature = features.optJSONObject(i);
            JSONObject properties = feature != null ? feature.optJSONObject("properties") : null;
            JSONObject geometry = feature != null ? feature.optJSONObject("geometry") : null;
            if (properties == null || geometry == null) {
                continue;
            }
            // Locale.ROOT keeps upper-casing independent of the device language. For example, "
            // abc " becomes "ABC", while a missing code becomes "" and fails the length test
            // below.
            String alpha3 = properties.optString("iso_a3", "").trim().toUpperCase(Locale.ROOT);
            List shapes = shapes(geometry);
            if (alpha3.length() != 3 || shapes.isEmpty()) {
                continue;
            }
            String alpha2 = properties.optString("iso_a2", "").trim().toUpperCase(Locale.ROOT);
            String name = properties.optString("name_zh", "").trim();
            String englishName = properties.optString("name_en", "").trim();
            // The set keeps first-seen order and drops repeats. An alias equal to a name appears
            // only once, and all blank fields collapse to one "", which is removed below.
            LinkedHashSet<String> terms = new LinkedHashSet<>();
            terms.add(name);
            terms.add(englishName);
            terms.add(alpha3);
            terms.add(alpha2);
            JSONArray aliases = properties.optJSONArray("aliases");
            for (int a = 0; aliases != null && a < aliases.length(); a++) {
                terms.add(aliases.optString(a, "").trim());
            }
            terms.remove("");
            // The last argument is the space-joined terms. For example, names X and Y with codes
            // ABC and AB give "X Y ABC AB".
            Place place = new Place(alpha3, alpha2, name, englishName, String.join(" ", terms));
            boundaries.add(new CountryBoundary(alpha3, place, shapes));
        }
        return new RegionResolver((ListBuilder) CollectionsKt.build(boundaries));
    }

    private static List shapes(JSONObject geometry) {
        List shapes = CollectionsKt.createListBuilder();
        JSONArray coordinates = geometry.optJSONArray("coordinates");
        // Missing coordinates, or any geometry type other than the two handled, give an empty
        // list, which load treats as no usable shape.
        if (coordinates != null) {
            String type = geometry.optString("type");
            if (type.equals("Polygon")) {
                GeoShape shape = GeoJsonPolygonParser.parse(coordinates);
                if (shape != null) {
                    shapes.add(shape);
                }
            } else if (type.equals("MultiPolygon")) {
                for (int p = 0; p < coordinates.length(); p++) {
                    JSONArray polygon = coordinates.optJSONArray(p);
                    GeoShape shape = polygon != null ? GeoJsonPolygonParser.parse(polygon) : null;
                    if (shape != null) {
                        shapes.add(shape);
                    }
                }
            }
        }
        return CollectionsKt.build(shapes);
    }
}
