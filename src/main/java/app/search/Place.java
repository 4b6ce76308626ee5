/*
 * Holds a resolved country: two codes, a local and an English name, and optional search text. It
 * is a value type, with equality and hashing over all five fields, and the constructor rejects
 * null for every field but searchText.
 */
package app.search;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class Place {
  public final String countryCode;
  public final String countryCode2;
  public final String name;
  public final String englishName;
  public final String searchText;

  public Place(String countryCode, String countryCode2, String name, String englishName, String searchText) {
    // Each getClass call throws NullPointerException on a null argument before any field is set;
    // searchText is left unchecked and may be null.
    countryCode.getClass();
    countryCode2.getClass();
    name.getClass();
    englishName.getClass();
    this.countryCode = countryCode;
    this.countryCode2 = countryCode2;
    this.name = name;
    this.englishName = englishName;
    this.searchText = searchText;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof Place))
      return false;
    Place place = (Place) other;
    // Intrinsics.areEqual is null-safe, so a null searchText on both sides still compares equal.
    return Intrinsics.areEqual(countryCode, place.countryCode) && Intrinsics.areEqual(countryCode2, place.countryCode2)
        && Intrinsics.areEqual(name, place.name) && Intrinsics.areEqual(englishName, place.englishName)
        && Intrinsics.areEqual(searchText, place.searchText);
  }

  @Override
  public final int hashCode() {
    // countryCode is hashed directly because the constructor guarantees it is non-null;
    // Objects.hashCode gives 0 for a null searchText.
    return Objects.hashCode(searchText)
        + ((
            (countryCode.hashCode() * 31 + Objects.hashCode(countryCode2)) * 31
                + Objects.hashCode(name)) * 31
            + Objects.hashCode(englishName)) * 31;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder("ResolvedCountry(countryCode=").append(countryCode).append(", countryCode2=").append(countryCode2)
        .append(", name=");
    AppHelpers.appendAll(sb, name, ", englishName=", englishName, ", searchText=");
    return sb.append(searchText).append(")").toString();
  }
}
