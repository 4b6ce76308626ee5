/*
 * Checks the place lookups on the application's data: country by point, administrative regions
 * layer by layer, Place equality, and polygon parsing with holes. The country resolver takes
 * latitude then longitude, while RegionLocator.findRegions takes the country code, then longitude,
 * then latitude.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countriesAreFoundByLatitudeThenLongitude() throws Exception {
        RegionResolver resolver = CountryResolverLoader.load(context);

        Place thailand = resolver.lookup(13.75, 100.5);
        assertEquals("THA", thailand.countryCode);
        assertEquals("泰国", thailand.name);
        assertTrue(thailand.searchText.contains("Thailand"));
        // The same point as the Guangzhou region query below, given in the opposite order.
        assertEquals("CHN", resolver.lookup(23.13, 113.26).countryCode);
        // In the Atlantic: no country.
        assertNull(resolver.lookup(0.0, -30.0));
    }

    @Test
    public void regionsComeLayerByLayerWithTheirAliases() {
        RegionLocator locator = new RegionLocator(context);

        // findRegions answers a raw List, so each element is cast; the province comes before the
        // city.
        List guangzhou = locator.findRegions("CHN", 113.26, 23.13);
        assertEquals(2, guangzhou.size());
        assertEquals("广东省", ((ResolvedAdministrativeArea) guangzhou.get(0)).name);
        assertEquals("广州市", ((ResolvedAdministrativeArea) guangzhou.get(1)).name);

        // The lowercase code finds the same data as the uppercase form.
        List bangkok = locator.findRegions("tha", 100.5, 13.75);
        ResolvedAdministrativeArea area = (ResolvedAdministrativeArea) bangkok.get(0);
        assertEquals("曼谷", area.name);
        assertEquals("TH-10", area.code);
        assertTrue(area.searchText.contains("Bangkok"));

        // No region is found for this point, so the answer is an empty list rather than null.
        assertTrue(locator.findRegions("JPN", 139.69, 35.69).isEmpty());
    }

    @Test
    public void placesWithoutSearchTextCompareAndHash() {
        // The last argument is the search text; null must not break equals or hashCode.
        Place place = new Place("CHN", "CN", "中国", "China", null);
        assertEquals(place, new Place("CHN", "CN", "中国", "China", null));
        assertEquals(place.hashCode(), new Place("CHN", "CN", "中国", "China", null).hashCode());
        // The search text takes part in equality: null and "China" differ.
        assertFalse(place.equals(new Place("CHN", "CN", "中国", "China", "China")));
    }

    @Test
    public void polygonsKeepHolesAndRejectBrokenInput() throws Exception {
        // An outer square from 0 to 10 with a square hole from 4 to 6, each a closed ring of five
        // positions.
        GeoShape square = GeoJsonPolygonParser.parse(new JSONArray("[[[0,0],[10,0],[10,10],[0,10],[0,0]],[[4,4],[6,4],[6,6],[4,6],[4,4]]]"));
        assertTrue(square.contains(2.0, 8.0));
        // A point on the outer edge counts as inside.
        assertTrue(square.contains(10.0, 5.0));
        // The centre lies in the hole, so it is outside the shape.
        assertFalse(square.contains(5.0, 5.0));
        assertFalse(square.contains(11.0, 5.0));

        // An empty ring, or a position with a single coordinate, makes parse answer null without
        // throwing.
        assertNull(GeoJsonPolygonParser.parse(new JSONArray("[[]]")));
        assertNull(GeoJsonPolygonParser.parse(new JSONArray("[[[1,2],[3]]]")));
    }
}
