/*
 * Maps a latitude and longitude to a place by testing the point against each country boundary's
 * polygons, in list order. The region list is fixed at construction. lookup collects every
 * matching boundary, reduces the matches to country codes, and answers only when one distinct code
 * remains.
 */
package app.search;

import kotlin.collections.builders.ListBuilder;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class RegionResolver {
    public final List regions;

    public RegionResolver(ListBuilder list) {
        this.regions = list;
    }

    // Resolves a place only when the point lies in regions of a single country.
    public final Place lookup(double d, double d2) {
        // The abs checks reject NaN and infinities, since every comparison with NaN is false.
        // Coordinates outside the latitude and longitude ranges also return null.
        if (Math.abs(d) <= Double.MAX_VALUE && Math.abs(d2) <= Double.MAX_VALUE && -90.0d <= d && d <= 90.0d && -180.0d <= d2 && d2 <= 180.0d) {
            List<CountryBoundary> list = this.regions;
            ArrayList arrayList = new ArrayList();
            for (CountryBoundary countryBoundary : list) {
                Iterable iterable = (Iterable) countryBoundary.polygons;
                if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                    Iterator it = iterable.iterator();
                    while (it.hasNext()) {
                        // Polygons take longitude first. The break adds each boundary at most
                        // once, even when several of its polygons contain the point.
                        if (((GeoShape) it.next()).contains(d2, d)) {
                            arrayList.add(countryBoundary);
                            break;
                        }
                    }
                }
            }
            if (!arrayList.isEmpty()) {
                ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
                int size = arrayList.size();
                for (int i = 0; i < size; i = i + 1) {
                    arrayList2.add(((CountryBoundary) arrayList.get(i)).countryCode);
                }
                // Example: two matches both coded X return the first match's resolved place, while
                // matches coded X and Y return null.
                if (CollectionsKt.toList(CollectionsKt.toSet(arrayList2)).size() == 1) {
                    return ((CountryBoundary) CollectionsKt.first(arrayList)).resolved;
                }
            }
        }
        return null;
    }
}
