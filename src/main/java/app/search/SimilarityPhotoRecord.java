/*
 * Holds one photo's file metadata, capture time, optional coordinates and place name, an optional
 * embedding vector and two optional analyses. copy builds a record with new analyses and every
 * other field shared. equals and hashCode compare the embedding by its contents, so records with
 * equal vectors match. The embedding array is stored and passed on by reference, never cloned
 * here.
 */
package app.search;

import java.util.Arrays;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class SimilarityPhotoRecord {
    public final String path;
    public final String name;
    public final long size;
    public final long modifiedAt;
    public final long capturedAt;
    public final Double latitude;
    public final Double longitude;
    public final String locationDisplayName;
    /**
     * Compared and hashed by content, so changing its values after the record is placed in a hash
     * set or map changes its hash.
     */
    public final float[] embedding;
    public final PhotoAnalysisRecord analysis;
    public final PhotoBestShotAnalysisRecord bestShotAnalysis;

    /**
     * No argument is checked for null. A null embedding, null coordinates or null analyses are
     * handled by hashCode, while a null path makes hashCode throw.
     */
    public SimilarityPhotoRecord(String path, String name, long size, long modifiedAt, long capturedAt, Double latitude, Double longitude, String locationDisplayName, float[] embedding, PhotoAnalysisRecord analysis, PhotoBestShotAnalysisRecord bestShotAnalysis) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.modifiedAt = modifiedAt;
        this.capturedAt = capturedAt;
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationDisplayName = locationDisplayName;
        this.embedding = embedding;
        this.analysis = analysis;
        this.bestShotAnalysis = bestShotAnalysis;
    }

    /**
     * Bit 512 keeps the old analysis and bit 1024 the old bestShotAnalysis; a clear bit stores the
     * passed argument, null included. Example: mask 1024 replaces only analysis. All other fields,
     * including the same embedding array, come from similarityPhotoRecord.
     */
    public static SimilarityPhotoRecord copy(SimilarityPhotoRecord similarityPhotoRecord, PhotoAnalysisRecord analysis, PhotoBestShotAnalysisRecord bestShotAnalysis, int mask) {
        if ((mask & 512) != 0) {
            analysis = similarityPhotoRecord.analysis;
        }
        if ((mask & 1024) != 0) {
            bestShotAnalysis = similarityPhotoRecord.bestShotAnalysis;
        }
        return new SimilarityPhotoRecord(similarityPhotoRecord.path, similarityPhotoRecord.name, similarityPhotoRecord.size, similarityPhotoRecord.modifiedAt, similarityPhotoRecord.capturedAt, similarityPhotoRecord.latitude, similarityPhotoRecord.longitude, similarityPhotoRecord.locationDisplayName, similarityPhotoRecord.embedding, analysis, bestShotAnalysis);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SimilarityPhotoRecord) {
                SimilarityPhotoRecord similarityPhotoRecord = (SimilarityPhotoRecord) obj;
                // path, name and locationDisplayName are dereferenced, so they must be non-null on
                // this record. Embeddings compare by their values, as hashCode hashes them.
                return this.path.equals(similarityPhotoRecord.path) && this.name.equals(similarityPhotoRecord.name) && this.size == similarityPhotoRecord.size && this.modifiedAt == similarityPhotoRecord.modifiedAt && this.capturedAt == similarityPhotoRecord.capturedAt && Intrinsics.areEqual(this.latitude, similarityPhotoRecord.latitude) && Intrinsics.areEqual(this.longitude, similarityPhotoRecord.longitude) && this.locationDisplayName.equals(similarityPhotoRecord.locationDisplayName) && Arrays.equals(this.embedding, similarityPhotoRecord.embedding) && Intrinsics.areEqual(this.analysis, similarityPhotoRecord.analysis) && Intrinsics.areEqual(this.bestShotAnalysis, similarityPhotoRecord.bestShotAnalysis);
            }
            // A different type returns false, and the same reference returns true below without
            // comparing fields.
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Combines fields in the same order as equals, with multiplier 31; the long fields go
        // through AppHelpers.mixHash. Example: with name null, the first step yields
        // path.hashCode() * 961.
        int nameHash = (this.path.hashCode() * 31 + Objects.hashCode(this.name)) * 31;
        int sizeHash = AppHelpers.mixHash(this.size, nameHash, 31);
        int modifiedHash = AppHelpers.mixHash(this.modifiedAt, sizeHash, 31);
        int capturedHash = AppHelpers.mixHash(this.capturedAt, modifiedHash, 31);
        Double latitude = this.latitude;
        int latitudeHash = (capturedHash + (latitude == null ? 0 : latitude.hashCode())) * 31;
        Double longitude = this.longitude;
        int locationHash = ((latitudeHash + (longitude == null ? 0 : longitude.hashCode())) * 31 + Objects.hashCode(this.locationDisplayName)) * 31;
        float[] embedding = this.embedding;
        // Arrays.hashCode matches Arrays.equals in equals, so two records with equal vector values
        // hash the same; a null embedding adds 0.
        int embeddingHash = (locationHash + (embedding == null ? 0 : Arrays.hashCode(embedding))) * 31;
        PhotoAnalysisRecord analysis = this.analysis;
        int analysisHash = (embeddingHash + (analysis == null ? 0 : analysis.hashCode())) * 31;
        PhotoBestShotAnalysisRecord bestShotAnalysis = this.bestShotAnalysis;
        return analysisHash + (bestShotAnalysis != null ? bestShotAnalysis.hashCode() : 0);
    }

    @Override // java.lang.Object
    public final String toString() {
        // Arrays.toString prints the vector's values, or "null" when there is no embedding.
        String embeddingText = Arrays.toString(this.embedding);
        String path = this.path;
        String name = this.name;
        long size = this.size;
        long modifiedAt = this.modifiedAt;
        long capturedAt = this.capturedAt;
        Double latitude = this.latitude;
        Double longitude = this.longitude;
        String locationDisplayName = this.locationDisplayName;
        PhotoAnalysisRecord analysis = this.analysis;
        return "SimilarityPhotoRecord(path=" + path + ", name=" + name + ", size=" + size + ", modifiedAt=" + modifiedAt + ", capturedAt=" + capturedAt + ", latitude=" + latitude + ", longitude=" + longitude + ", locationDisplayName=" + locationDisplayName + ", embedding=" + embeddingText + ", analysis=" + analysis + ", bestShotAnalysis=" + ((Object) this.bestShotAnalysis) + ")";
    }
}
