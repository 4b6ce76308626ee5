/*
 * Immutable value holding a capture timestamp, optional coordinates and five location strings,
 * with value equality, hashing and a readable string form. The secondary constructor builds an
 * entry with no coordinates and empty strings.
 */
package app.search;

import kotlin.jvm.internal.Intrinsics;

public final class ExifSearchMetadata {
    public final long capturedAt;
    public final Double latitude;
    public final Double longitude;
    public final String countryCode;
    public final String countryName;
    public final String countryNameEnglish;
    public final String locationContent;
    public final String locationDisplayName;

    public ExifSearchMetadata(long capturedAt, Double latitude, Double longitude, String countryCode, String countryName, String countryNameEnglish, String locationContent, String locationDisplayName) {
        this.capturedAt = capturedAt;
        this.latitude = latitude;
        this.longitude = longitude;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.countryNameEnglish = countryNameEnglish;
        this.locationContent = locationContent;
        this.locationDisplayName = locationDisplayName;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ExifSearchMetadata)) {
            return false;
        }
        ExifSearchMetadata exifSearchMetadata = (ExifSearchMetadata)object;
        // capturedAt is compared as a primitive long before any of the object fields.
        if (this.capturedAt != exifSearchMetadata.capturedAt) {
            return false;
        }
        // Intrinsics.areEqual is null-safe: two null coordinates compare equal, and a null against
        // a value compares unequal.
        if (!Intrinsics.areEqual((Object) this.latitude, exifSearchMetadata.latitude)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.longitude, exifSearchMetadata.longitude)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.countryCode, exifSearchMetadata.countryCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.countryName, exifSearchMetadata.countryName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.countryNameEnglish, exifSearchMetadata.countryNameEnglish)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.locationContent, exifSearchMetadata.locationContent)) {
            return false;
        }
        return Intrinsics.areEqual(this.locationDisplayName, exifSearchMetadata.locationDisplayName);
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31. Null coordinates contribute
        // 0, while the five strings are hashed directly, so every field that equals checks also
        // feeds the hash.
        int result = Long.hashCode(this.capturedAt) * 31;
        Double coordinate = this.latitude;
        int partial = (result + (null == coordinate ? 0 : coordinate.hashCode())) * 31;
        coordinate = this.longitude;
        return (((((partial + (null == coordinate ? 0 : coordinate.hashCode())) * 31 + this.countryCode.hashCode()) * 31 + this.countryName.hashCode()) * 31 + this.countryNameEnglish.hashCode()) * 31 + this.locationContent.hashCode()) * 31 + this.locationDisplayName.hashCode();
    }

    @Override
    public final String toString() {
        return "ExifSearchMetadata(capturedAt=" + this.capturedAt + ", latitude=" + this.latitude + ", longitude=" + this.longitude + ", countryCode=" + this.countryCode + ", countryName=" + this.countryName + ", countryNameEnglish=" + this.countryNameEnglish + ", locationContent=" + this.locationContent + ", locationDisplayName=" + this.locationDisplayName + ")";
    }

    public ExifSearchMetadata(int mask, long capturedAt) {
        // Bit 1 of mask replaces capturedAt with 0, so (1, 5000) yields capturedAt 0 and (0, 5000)
        // keeps 5000; other bits are ignored. Coordinates start null and all strings empty.
        this((mask & 1) != 0 ? 0L : capturedAt, null, null, "", "", "", "", "");
    }
}
