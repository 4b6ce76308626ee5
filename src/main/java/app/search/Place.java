package app.search;

import java.util.Objects;

import ai.onnxruntime.b_2;
import checks.NullChecks;

/**
 * Immutable country record. The constructor throws NullPointerException for a null countryCode,
 * countryCode2, name or englishName; searchText is not checked.
 */
public final class Place {
  public final String countryCode;
  public final String countryCode2;
  public final String name;
  public final String englishName;
  public final String searchText;

  public Place(String countryCode, String countryCode2, String name, String englishName, String searchText) {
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

  /**
   * Equal only when all five fields match.
   */
  @Override
  public final boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof Place))
      return false;
    Place place = (Place) other;
    return NullChecks.areEqual(countryCode, place.countryCode) && NullChecks.areEqual(countryCode2, place.countryCode2)
        && NullChecks.areEqual(name, place.name) && NullChecks.areEqual(englishName, place.englishName)
        && NullChecks.areEqual(searchText, place.searchText);
  }

  /**
   * Hashes the same five fields that equals compares, so equal places hash alike.
   */
  @Override
  public final int hashCode() {
    return Objects.hashCode(searchText)
        + b_2.h(
            b_2.h(b_2.h(countryCode.hashCode() * 31, 31, countryCode2),
                31, name),
            31, englishName);
  }

  @Override
  public final String toString() {
    StringBuilder sb = b_2.u("ResolvedCountry(countryCode=", countryCode, ", countryCode2=", countryCode2,
        ", name=");
    AppHelpers.appendAll(sb, name, ", englishName=", englishName, ", searchText=");
    return b_2.s(sb, searchText, ")");
  }
}
