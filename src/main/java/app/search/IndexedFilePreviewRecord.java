/*
 * Immutable holder whose constructor copies each argument into the field of the same name, with no
 * checks. Because its sixteen parameters are positional, swapping two Strings or two longs still
 * compiles.
 */
package app.search;

/**
 * One indexed file as stored in the files table (FileIndexDatabase.indexedFile), read by previews,
 * thumbnails, sharing and opening. contentLength is the length of the stored content.
 */
public final class IndexedFilePreviewRecord {
    public final String path;
    public final String name;
    public final String extension;
    public final String mimeType;
    public final long size;
    public final long modifiedAt;
    public final String contentSource;
    public final String semanticContent;
    public final int contentLength;
    public final long capturedAt;
    public final String countryCode;
    public final String countryName;
    public final String countryNameEnglish;
    public final String locationDisplayName;
    /**
     * Latitude and longitude are boxed, so null can mean there is no location; code reading them
     * must check for null before unboxing.
     */
    public final Double latitude;
    public final Double longitude;

    /**
     * Arguments come in field order: path, name, extension and mimeType, then size and modifiedAt,
     * then content fields, capturedAt, location names and coordinates.
     */
    public IndexedFilePreviewRecord(String path, String name, String extension, String mimeType, long size, long modifiedAt, String contentSource, String semanticContent, int contentLength, long capturedAt, String countryCode, String countryName, String countryNameEnglish, String locationDisplayName, Double latitude, Double longitude) {
        this.path = path;
        this.name = name;
        this.extension = extension;
        this.mimeType = mimeType;
        this.size = size;
        this.modifiedAt = modifiedAt;
        this.contentSource = contentSource;
        this.semanticContent = semanticContent;
        this.contentLength = contentLength;
        this.capturedAt = capturedAt;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.countryNameEnglish = countryNameEnglish;
        this.locationDisplayName = locationDisplayName;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
