/*
 * Finds the administrative areas that contain a coordinate, using GeoJSON boundary layers shipped
 * as app assets. regionsByCountry lists, per upper-case country code, an ordered set of layers,
 * each naming its asset, level, property keys for codes and names, and extra aliases by code.
 * findRegions parses each layer through parseFeatures on first use and caches the result per asset
 * in cache. It then tests every boundary's shapes and reports a layer's area only when all hits
 * share one code, giving at most one area per layer in layer order.
 */
package app.search;

import android.content.Context;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.builders.ListBuilder;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegionLocator {
   /**
    * Holds entries for exactly two codes, CHN and THA, each with a level 1 and a level 2 layer;
    * only the THA level 1 layer configures aliases, keyed by shapeISO-style codes.
    */
   public static final Object regionsByCountry;
   public final Context context;
   public final HashMap cache;

   static {
      regionsByCountry = MapsKt.mapOf(new Pair[]{new Pair("CHN", CollectionsKt.listOf(new LayerConfiguration[]{new LayerConfiguration("geo/admin/CHN_PROVINCES.geojson", 1, CollectionsKt.listOf(new String[]{"id", "区划码"}), CollectionsKt.listOf("地名"), CollectionsKt.listOf("name"), MapsKt.emptyMap()), new LayerConfiguration("geo/admin/CHN_PREFECTURES.geojson", 2, CollectionsKt.listOf(new String[]{"id", "区划码"}), CollectionsKt.listOf("地名"), CollectionsKt.listOf("name"), MapsKt.emptyMap())})), new Pair("THA", CollectionsKt.listOf(new LayerConfiguration[]{new LayerConfiguration("geo/admin/THA_ADM1.geojson", 1, CollectionsKt.listOf(new String[]{"shapeISO", "shapeID"}), CollectionsKt.listOf("shapeName"), CollectionsKt.listOf("shapeName"), MapsKt.mapOf(new Pair[]{new Pair("TH-10", CollectionsKt.listOf(new String[]{"曼谷", "曼谷特别行政区"})), new Pair("TH-50", CollectionsKt.listOf(new String[]{"清迈", "清迈府"})), new Pair("TH-83", CollectionsKt.listOf(new String[]{"普吉", "普吉府"})), new Pair("TH-81", CollectionsKt.listOf(new String[]{"甲米", "甲米府"}))})), new LayerConfiguration("geo/admin/THA_ADM2.geojson", 2, CollectionsKt.listOf("shapeID"), CollectionsKt.listOf("shapeName"), CollectionsKt.listOf("shapeName"), MapsKt.emptyMap())}))});
   }

   public RegionLocator(Context context) {
      // Keeps the application context rather than the one passed in, so the cached locator is not
      // tied to a shorter-lived context.
      this.context = context.getApplicationContext();
      // Maps asset path to parsed layer data, or to null when loading failed.
      this.cache = new HashMap();
   }

   // First non-blank value among the keys, skipping the "-99" and "null" placeholders.
   public static String readFirstValue(JSONObject jo, List keys) {
      Iterator keyIterator = keys.iterator();

      while(keyIterator.hasNext()) {
         CharSequence v = jo.optString((String)keyIterator.next(), "");
         String value = StringsKt.trim(v).toString();
         if (value.length() > 0 && !value.equals("-99") && !value.equals("null")) {
            return value;
         }
      }

      return "";
   }

   /**
    * Throws JSONException only when "features" is missing or not an array; a feature lacking
    * properties, geometry or coordinates, of another geometry type, or with no parseable polygon
    * is skipped.
    */
   public static ResultListHolder parseFeatures(JSONObject root, LayerConfiguration layer) throws JSONException {
      JSONArray features = root.getJSONArray("features");
      List result = CollectionsKt.createListBuilder();
      int length = features.length();

      for(int i = 0; i < length; ++i) {
         JSONObject feature = features.optJSONObject(i);
         if (feature != null) {
            JSONObject properties = feature.optJSONObject("properties");
            if (properties != null) {
               JSONObject geometry = feature.optJSONObject("geometry");
               if (geometry != null) {
                  JSONArray coordinates = geometry.optJSONArray("coordinates");
                  List aliases = CollectionsKt.emptyList();
                  List shapes;
                  if (coordinates != null) {
                     String type = geometry.optString("type");
                     if (Intrinsics.areEqual(type, "Polygon")) {
                        // A null parse leaves shapes empty, so the feature is dropped later.
                        GeoShape single = GeoJsonPolygonParser.parse(coordinates);
                        if (single != null) {
                           shapes = CollectionsKt.listOf(single);
                        } else {
                           shapes = aliases;
                        }
                     } else if (Intrinsics.areEqual(type, "MultiPolygon")) {
                        // Each member polygon is parsed on its own and unparseable members are
                        // dropped; the feature survives if at least one member parses.
                        List polygons = CollectionsKt.createListBuilder();
                        int polygonCount = coordinates.length();

                        for(int index = 0; index < polygonCount; ++index) {
                           JSONArray polygon = coordinates.optJSONArray(index);
                           if (polygon != null) {
                              GeoShape single = GeoJsonPolygonParser.parse(polygon);
                              if (single != null) {
                                 polygons.add(single);
                              }
                           }
                        }

                        shapes = CollectionsKt.build(polygons);
                     } else {
                        shapes = aliases;
                     }
                  } else {
                     shapes = aliases;
                  }

                  if (!shapes.isEmpty()) {
                     String code = readFirstValue(properties, layer.codeKeys);
                     String englishName = readFirstValue(properties, layer.englishNameKeys);
                     String insideAreaName = readFirstValue(properties, layer.localNameKeys);
                     // The local name falls back to the English name when no local key yields a
                     // value.
                     if (insideAreaName.length() == 0) {
                        insideAreaName = englishName;
                     }

                     List configuredAliases = (List)layer.aliases.get(code);
                     if (configuredAliases != null) {
                        aliases = configuredAliases;
                     }

                     // The display name is the first configured alias, else the local name; a CHN
                     // feature has no aliases, so its display name is its local name.
                     String parentAreaName = (String)CollectionsKt.firstOrNull(aliases);
                     if (parentAreaName == null) {
                        parentAreaName = "";
                     }

                     if (parentAreaName.length() == 0) {
                        parentAreaName = insideAreaName;
                     }

                     // The linked set keeps the order display, local, English, code, then aliases,
                     // and drops repeats such as a display name equal to the local name; blank
                     // entries are filtered out next.
                     LinkedHashSet names = SetsKt.linkedSetOf(new String[]{parentAreaName, insideAreaName, englishName, code});
                     names.addAll((Collection)aliases);
                     ArrayList searchNames = new ArrayList();
                     Iterator nameIterator = names.iterator();

                     while(nameIterator.hasNext()) {
                        Object name = nameIterator.next();
                        if (!StringsKt.isBlank((String)name)) {
                           searchNames.add(name);
                        }
                     }

                     if (!searchNames.isEmpty()) {
                        // Without a code the id becomes the level and local name joined by a
                        // colon, for example "2:" followed by the name.
                        String id = code.length() == 0 ? layer.level + ":" + insideAreaName : code;
                        int level = layer.level;
                        if (englishName.length() == 0) {
                           englishName = insideAreaName;
                        }

                        // The limit of -1 means no truncation, so every search name is joined with
                        // single spaces.
                        String searchText = CollectionsKt.joinToString(searchNames, " ", "", "", -1, "...", null);
                        ResolvedAdministrativeArea area = new ResolvedAdministrativeArea(level, code, parentAreaName, englishName, searchText);
                        result.add(new AdministrativeBoundary(id, area, shapes));
                     }
                  }
               }
            }
         }
      }

      ListBuilder built = (ListBuilder) CollectionsKt.build(result);
      return new ResultListHolder(built);
   }

   public final List findRegions(String countryCode, double longitude, double latitude) {
      List emptyList = CollectionsKt.emptyList();
      // Rejects infinite values, and NaN too because comparing NaN with <= is always false.
      if (Math.abs(longitude) <= Double.MAX_VALUE && Math.abs(latitude) <= Double.MAX_VALUE) {
         // Locale.ROOT keeps upper-casing independent of the device locale; an unknown code finds
         // no layers and yields an empty list.
         String upperCode = countryCode.toUpperCase(Locale.ROOT);
         List layers = (List)((Map)regionsByCountry).get(upperCode);
         Iterable layerList = (Iterable)(layers != null ? layers : emptyList);
         ArrayList matches = new ArrayList();

         for(Object element : layerList) {
            LayerConfiguration layer = (LayerConfiguration)element;
            String asset = layer.asset;
            ResolvedAdministrativeArea match = null;
            ResultListHolder layerData;
            // A layer that failed to load stays cached as null.
            if (this.cache.containsKey(asset)) {
               layerData = (ResultListHolder)this.cache.get(asset);
            } else {
               try {
                  // A missing asset or malformed JSON surfaces as an Exception that the outer
                  // catch turns into a cached null; a failure while parsing closes the reader
                  // through closeFinally before rethrowing.
                  InputStream stream = this.context.getAssets().open(asset);
                  BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
                  try {
                     layerData = parseFeatures(new JSONObject(TextStreamsKt.readText(reader)), layer);
                  } catch (Throwable e) {
                     CloseableKt.closeFinally(reader, e);
                     throw e;
                  }

                  // Closes the reader on the success path.
                  reader.close();
               } catch (Exception e) {
                  layerData = null;
               }

               this.cache.put(asset, layerData);
            }

            if (layerData != null) {
               ArrayList hits = new ArrayList();

               for(Object item : (Iterable)layerData.list) {
                  AdministrativeBoundary boundary = (AdministrativeBoundary)item;

                  // A boundary is added once even if several of its polygons contain the point.
                  for(Object shape : (Iterable)boundary.polygons) {
                     if (((GeoShape)shape).contains(longitude, latitude)) {
                        hits.add(boundary);
                        break;
                     }
                  }
               }

               if (!hits.isEmpty()) {
                  ArrayList ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(hits, 10));
                  int size = hits.size();

                  for(int i = 0; i < size; ++i) {
                     ids.add(((AdministrativeBoundary)hits.get(i)).code);
                  }

                  // Only an unambiguous hit within the layer is reported.
                  if (CollectionsKt.toList(CollectionsKt.toMutableSet(ids)).size() == 1) {
                     match = ((AdministrativeBoundary)CollectionsKt.first(hits)).resolved;
                  }
               }
            }

            // Layers without a match are skipped, so the result can be shorter than the layer
            // list.
            if (match != null) {
               matches.add(match);
            }
         }

         return matches;
      } else {
         // Non-finite coordinates give an empty list without touching the assets.
         return emptyList;
      }
   }
}
