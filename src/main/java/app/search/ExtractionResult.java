/*
 * Holds the extracted text and media data for one item: content, its source, semantic text, visual
 * concepts, image embeddings, an optional photo analysis, a retry flag, a capture time,
 * coordinates and several location strings. Instances are immutable. New values come from the
 * short constructor, which fills defaults for the later fields, or from copy, which builds a
 * changed record from an existing one. In both, bit 2^i of mask stands for the field at zero-based
 * position i in the full constructor, so 4 is semanticContent and 16384 is locationDisplayName.
 * equals, hashCode and toString cover all fifteen fields.
 */
package app.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class ExtractionResult {
    public final String content;
    public final String source;
    public final String semanticContent;
    /**
     * Declared as a raw List, so element types are not checked here; equals and hashCode rely on
     * the list's own equality.
     */
    public final List visualConcepts;
    public final List<ImageEmbedding> imageEmbeddings;
    public final PhotoAnalysisRecord photoAnalysis;
    public final boolean retryRequired;
    public final long capturedAt;
    public final Double latitude;
    public final Double longitude;
    public final String countryCode;
    public final String countryName;
    public final String countryNameEnglish;
    public final String locationContent;
    public final String locationDisplayName;

    /**
     * Builds a record where only text, concepts, embeddings and the retry flag are known. A set
     * bit replaces its argument with a default: 4 gives an empty semanticContent, 8 and 16 give
     * empty lists, and 64 gives false. The remaining fields always start as a null photoAnalysis,
     * capturedAt 0, null coordinates and empty location strings. Example: mask 28 (4+8+16) yields
     * empty semantic text and empty lists while keeping the given retryRequired.
     */
    public ExtractionResult(String content, String source, String semanticContent, ArrayList visualConcepts, List imageEmbeddings, boolean retryRequired, int mask) {
        this(content, source, (mask & 4) != 0 ? "" : semanticContent, (mask & 8) != 0 ? EmptyList.INSTANCE : visualConcepts, (mask & 16) != 0 ? EmptyList.INSTANCE : imageEmbeddings, null, (mask & 64) != 0 ? false : retryRequired, 0L, null, null, "", "", "", "", "");
    }

    /**
     * Returns a new record where each set bit keeps the field from extractionResult and each clear
     * bit takes the matching argument. content, source, the two lists and retryRequired are always
     * taken from extractionResult. Example: mask 160 (32+128) keeps the old photoAnalysis and
     * capturedAt and uses the passed values for everything else. A clear bit with a null argument
     * really stores null.
     */
    public static ExtractionResult copy(ExtractionResult extractionResult, String semanticContent, PhotoAnalysisRecord photoAnalysis, long capturedAt, Double latitude, Double longitude, String countryCode, String countryName, String countryNameEnglish, String locationContent, String locationDisplayName, int mask) {
        if ((mask & 4) != 0) {
            semanticContent = extractionResult.semanticContent;
        }
        if ((mask & 32) != 0) {
            photoAnalysis = extractionResult.photoAnalysis;
        }
        if ((mask & 128) != 0) {
            capturedAt = extractionResult.capturedAt;
        }
        if ((mask & 256) != 0) {
            latitude = extractionResult.latitude;
        }
        if ((mask & 512) != 0) {
            longitude = extractionResult.longitude;
        }
        if ((mask & 1024) != 0) {
            countryCode = extractionResult.countryCode;
        }
        if ((mask & 2048) != 0) {
            countryName = extractionResult.countryName;
        }
        if ((mask & 4096) != 0) {
            countryNameEnglish = extractionResult.countryNameEnglish;
        }
        if ((mask & 8192) != 0) {
            locationContent = extractionResult.locationContent;
        }
        if ((mask & 16384) != 0) {
            locationDisplayName = extractionResult.locationDisplayName;
        }
        return new ExtractionResult(extractionResult.content, extractionResult.source, semanticContent, extractionResult.visualConcepts, extractionResult.imageEmbeddings, photoAnalysis, extractionResult.retryRequired, capturedAt, latitude, longitude, countryCode, countryName, countryNameEnglish, locationContent, locationDisplayName);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExtractionResult)) {
            return false;
        }
        ExtractionResult extractionResult = (ExtractionResult) obj;
        // Intrinsics.areEqual treats two nulls as equal, so absent analyses or coordinates match
        // each other; capturedAt and retryRequired compare as primitives.
        return Intrinsics.areEqual(this.content, extractionResult.content) && Intrinsics.areEqual(this.source, extractionResult.source) && Intrinsics.areEqual(this.semanticContent, extractionResult.semanticContent) && Intrinsics.areEqual(this.visualConcepts, extractionResult.visualConcepts) && Intrinsics.areEqual(this.imageEmbeddings, extractionResult.imageEmbeddings) && Intrinsics.areEqual(this.photoAnalysis, extractionResult.photoAnalysis) && this.retryRequired == extractionResult.retryRequired && this.capturedAt == extractionResult.capturedAt && Intrinsics.areEqual(this.latitude, extractionResult.latitude) && Intrinsics.areEqual(this.longitude, extractionResult.longitude) && Intrinsics.areEqual(this.countryCode, extractionResult.countryCode) && Intrinsics.areEqual(this.countryName, extractionResult.countryName) && Intrinsics.areEqual(this.countryNameEnglish, extractionResult.countryNameEnglish) && Intrinsics.areEqual(this.locationContent, extractionResult.locationContent) && Intrinsics.areEqual(this.locationDisplayName, extractionResult.locationDisplayName);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Folds each field into a running value with multiplier 31 in field order, so equal
        // records always give equal hashes. content is dereferenced directly and must not be null,
        // while source and semanticContent go through the null-safe Objects.hashCode.
        int textHash = ((this.content.hashCode() * 31 + Objects.hashCode(this.source)) * 31 + Objects.hashCode(this.semanticContent)) * 31;
        int conceptsHash = (this.visualConcepts.hashCode() + textHash) * 31;
        int embeddingsHash = (this.imageEmbeddings.hashCode() + conceptsHash) * 31;
        PhotoAnalysisRecord photoAnalysis = this.photoAnalysis;
        int analysisHash = (embeddingsHash + (photoAnalysis == null ? 0 : photoAnalysis.hashCode())) * 31;
        int retryHash = (Boolean.hashCode(this.retryRequired) + analysisHash) * 31;
        int capturedHash = AppHelpers.mixHash(this.capturedAt, retryHash, 31);
        Double latitude = this.latitude;
        int latitudeHash = (capturedHash + (latitude == null ? 0 : latitude.hashCode())) * 31;
        Double longitude = this.longitude;
        int locationHash = (((((latitudeHash
                + (longitude != null ? longitude.hashCode() : 0)) * 31 + Objects.hashCode(this.countryCode)) * 31 + Objects.hashCode(this.countryName)) * 31 + Objects.hashCode(this.countryNameEnglish)) * 31 + Objects.hashCode(this.locationContent)) * 31;
        // locationDisplayName is dereferenced here, so a record with a null value for it throws on
        // hashCode, though equals still works.
        return this.locationDisplayName.hashCode() + locationHash;
    }

    @Override // java.lang.Object
    public final String toString() {
        String content = this.content;
        String source = this.source;
        String semanticContent = this.semanticContent;
        List visualConcepts = this.visualConcepts;
        List imageEmbeddings = this.imageEmbeddings;
        PhotoAnalysisRecord photoAnalysis = this.photoAnalysis;
        boolean retryRequired = this.retryRequired;
        long capturedAt = this.capturedAt;
        Double latitude = this.latitude;
        Double longitude = this.longitude;
        return "ExtractionResult(content=" + content + ", source=" + source + ", semanticContent=" + semanticContent + ", visualConcepts=" + visualConcepts + ", imageEmbeddings=" + imageEmbeddings + ", photoAnalysis=" + photoAnalysis + ", retryRequired=" + retryRequired + ", capturedAt=" + capturedAt + ", latitude=" + latitude + ", longitude=" + longitude + ", countryCode=" + this.countryCode + ", countryName=" + this.countryName + ", countryNameEnglish=" + this.countryNameEnglish + ", locationContent=" + this.locationContent + ", locationDisplayName=" + this.locationDisplayName + ")";
    }

    /**
     * The getClass calls make a null semanticContent, visualConcepts or imageEmbeddings throw
     * NullPointerException before any field is set. The lists are stored as passed, so later
     * changes made through another reference show up in this record, its equality and its hash.
     */
    public ExtractionResult(String content, String source, String semanticContent, List visualConcepts, List imageEmbeddings, PhotoAnalysisRecord photoAnalysis, boolean retryRequired, long capturedAt, Double latitude, Double longitude, String countryCode, String countryName, String countryNameEnglish, String locationContent, String locationDisplayName) {
        semanticContent.getClass();
        visualConcepts.getClass();
        imageEmbeddings.getClass();
        this.content = content;
        this.source = source;
        this.semanticContent = semanticContent;
        this.visualConcepts = visualConcepts;
        this.imageEmbeddings = imageEmbeddings;
        this.photoAnalysis = photoAnalysis;
        this.retryRequired = retryRequired;
        this.capturedAt = capturedAt;
        this.latitude = latitude;
        this.longitude = longitude;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.countryNameEnglish = countryNameEnglish;
        this.locationContent = locationContent;
        this.locationDisplayName = locationDisplayName;
    }
}
