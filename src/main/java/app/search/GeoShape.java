/*
 * Holds a polygon as rings of GeoPoints and answers point-in-polygon queries. The constructor
 * derives a bounding box from the first ring, which contains uses to reject far points cheaply
 * before any edge work. A point is inside when it lies within the first ring and within none of
 * the later rings. ringContains does the per-ring test with even-odd ray casting plus a tolerance
 * check for points on an edge.
 */
package app.search;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;

public final class GeoShape {
   public final List rings;
   public final double minX;
   public final double maxX;
   public final double minY;
   public final double maxY;

   /**
    * Requires a non-empty ring list whose first ring has at least one point; otherwise first() or
    * the explicit checks throw NoSuchElementException. The box uses longitude as x and latitude as
    * y, taken from the outline ring alone, since contains requires the point to be inside that
    * ring anyway.
    */
   public GeoShape(List rings) {
      this.rings = rings;
      Iterator iterator = ((Iterable)CollectionsKt.first(rings)).iterator();
      if (!iterator.hasNext()) {
         throw new NoSuchElementException();
      }

      double minimumX = ((GeoPoint)iterator.next()).longitude;
      while(iterator.hasNext()) {
         minimumX = Math.min(minimumX, ((GeoPoint)iterator.next()).longitude);
      }

      this.minX = minimumX;
      iterator = ((Iterable)CollectionsKt.first(this.rings)).iterator();
      if (!iterator.hasNext()) {
         throw new NoSuchElementException();
      }

      double maximumX = ((GeoPoint)iterator.next()).longitude;
      while(iterator.hasNext()) {
         maximumX = Math.max(maximumX, ((GeoPoint)iterator.next()).longitude);
      }

      this.maxX = maximumX;
      iterator = ((Iterable)CollectionsKt.first(this.rings)).iterator();
      if (!iterator.hasNext()) {
         throw new NoSuchElementException();
      }

      double minimumY = ((GeoPoint)iterator.next()).latitude;
      while(iterator.hasNext()) {
         minimumY = Math.min(minimumY, ((GeoPoint)iterator.next()).latitude);
      }

      this.minY = minimumY;
      iterator = ((Iterable)CollectionsKt.first(this.rings)).iterator();
      if (!iterator.hasNext()) {
         throw new NoSuchElementException();
      }

      double maximumY = ((GeoPoint)iterator.next()).latitude;
      while(iterator.hasNext()) {
         maximumY = Math.max(maximumY, ((GeoPoint)iterator.next()).latitude);
      }

      this.maxY = maximumY;
   }

   /**
    * Starts with the ring's last point as the previous vertex, so the closing edge is always
    * tested whether or not the ring repeats its first point; an empty ring makes last() throw.
    */
   public static boolean ringContains(List ring, double longitude, double latitude) {
      GeoPoint lastPoint = (GeoPoint)CollectionsKt.last(ring);
      boolean inside = false;

      for(Object element : ring) {
         GeoPoint nextPoint = (GeoPoint)element;
         double prevLatitude = lastPoint.latitude;
         double prevLongitude = lastPoint.longitude;
         double nextLongitude = nextPoint.longitude;
         double nextLatitude = nextPoint.latitude;
         // Twice the area of the triangle formed by the edge and the point, so near zero means
         // collinear: edge (0,0)-(2,0) with point (1,0) gives 0, and the box test that follows
         // confirms the point lies between the edge's ends.
         double cross = Math.abs((nextLongitude - prevLongitude) * (latitude - prevLatitude) - (nextLatitude - prevLatitude) * (longitude - prevLongitude));
         double epsilon = 1e-09;
         // A point lying on an edge counts as inside.
         if (!(cross > epsilon) && latitude >= Math.min(prevLatitude, nextLatitude) - epsilon && latitude <= Math.max(prevLatitude, nextLatitude) + epsilon && longitude >= Math.min(prevLongitude, nextLongitude) - epsilon && longitude <= Math.max(prevLongitude, nextLongitude) + epsilon) {
            return true;
         }

         // Ray casting: every crossed edge flips the result.
         if (nextLongitude > longitude != prevLongitude > longitude && latitude < (longitude - nextLongitude) * (lastPoint.latitude - nextLatitude) / (prevLongitude - nextLongitude) + nextLatitude) {
            inside ^= true;
         }

         lastPoint = nextPoint;
      }

      return inside;
   }

   // The first ring is the outline, the others are holes.
   public final boolean contains(double longitude, double latitude) {
      // Box rejection first; a point on the box boundary still goes on to the ring tests.
      if (!(longitude < this.minX) && !(longitude > this.maxX) && !(latitude < this.minY) && !(latitude > this.maxY)) {
         if (ringContains((List)CollectionsKt.first(this.rings), longitude, latitude)) {
            // Since edge points count as inside a ring, a point on a hole's edge is reported as
            // outside the shape.
            for(Object hole : (Iterable)CollectionsKt.drop(this.rings, 1)) {
               if (ringContains((List)hole, longitude, latitude)) {
                  return false;
               }
            }

            return true;
         }
      }

      return false;
   }
}
