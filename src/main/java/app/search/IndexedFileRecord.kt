package app.search

/**
 * One file row to write (LocalFileSearchEngine.flushMutations): the files columns plus the
 * extraction's visual concepts (as extracted, turned into rows by VisualConceptRows.flatten), image embeddings and
 * photo analysis.
 */
data class IndexedFileRecord(
    val path: String,
    val name: String,
    val extension: String,
    val mimeType: String,
    val size: Long,
    val modifiedAt: Long,
    val content: String,
    val semanticContent: String,
    val capturedAt: Long,
    val latitude: Double?,
    val longitude: Double?,
    val countryCode: String,
    val countryName: String,
    val countryNameEn: String,
    val locationContent: String,
    val locationDisplayName: String,
    val visualConcepts: List<*>,
    val imageEmbeddings: List<ImageEmbedding>,
    val analysis: PhotoAnalysisRecord?,
    val contentSource: String,
    val extractionVersion: Int,
    val lastSeenScan: Long,
    val indexedAt: Long,
)
