/*
 * Finds faces in indexed photos, stores one embedding per face in the file index database, and
 * groups faces into person identities. groups() re-analyzes only photos whose size, modification
 * time or analysis version changed: decode with EXIF orientation, ML Kit detection, filtering and
 * ranking, alignment to five reference landmarks, then embedding by a lazily created ONNX Runtime
 * session. Stored faces are then clustered by FaceClustering, and new identities that the image
 * labeler reads as non-human are dropped. Summaries are cached until invalidate() bumps a revision
 * counter. Cancellation works by interrupting the calling thread.
 */
package io.quaveria.offlinefilesearch

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import app.exif.ExifReader
import app.search.FileIndexDatabase as ConceptLoaderInput
import app.search.FaceCandidate
import app.search.MediaFolderRules
import app.search.PersonFaceAnalysisRecord
import app.search.PersonPhotoCandidate
import app.search.PeopleOrganizationProgress
import app.search.StoredPersonFace
import app.search.SubjectKind
import app.search.FaceClustering
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.io.File
import java.io.FileInputStream
import java.nio.FloatBuffer
import java.nio.channels.FileChannel
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * groups() blocks on the calling thread through Tasks.await, bitmap decoding and SQL, so it is run
 * off the main thread and cancelled by interrupting that thread.
 */
internal class PersonFaceAnalyzer(
    context: Context,
    private val database: ConceptLoaderInput,
) : AutoCloseable {
    private val applicationContext = context.applicationContext
    /**
     * Holds only the clustering version that last finished. A stored value below
     * CLUSTERING_VERSION, or none (read as 0), makes the next groups() call release unnamed
     * assignments and cluster again.
     */
    private val clusteringPreferences =
        applicationContext.getSharedPreferences(CLUSTERING_PREFERENCES, Context.MODE_PRIVATE)
    /**
     * All landmarks are requested because faceCandidate rejects any face missing one of the five
     * points used for alignment. Faces smaller than MIN_FACE_SIZE relative to the image are not
     * reported at all.
     */
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setMinFaceSize(MIN_FACE_SIZE)
            .build(),
    )
    /**
     * Labels below IDENTITY_LABEL_CONFIDENCE are not returned, so classifyIdentityFace only weighs
     * labels at 0.60 or higher.
     */
    private val identityLabeler = ImageLabeling.getClient(
        ImageLabelerOptions.Builder()
            .setConfidenceThreshold(IDENTITY_LABEL_CONFIDENCE)
            .build(),
    )
    private val environment = OrtEnvironment.getEnvironment()
    /**
     * Synchronized lazy creation builds the session once, on the first embed() call, even if
     * several threads reach it. close() checks isInitialized, so closing never loads the model.
     */
    private val sessionDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createSession()
    }
    private val session: OrtSession
        get() = sessionDelegate.value
    /**
     * Written by groups() and cachedGroupsSnapshot() and cleared by invalidate(), possibly from
     * different threads, hence volatile. Null means summaries must be reloaded.
     */
    @Volatile
    private var cachedGroups: List<Map<String, Any?>>? = null
    /**
     * A load stores its result in cachedGroups only if this counter is unchanged between its start
     * and its end. Data changed during a long run is therefore not cached as current.
     */
    private val revision = AtomicLong()

    /**
     * The counter is bumped before the cache is cleared, so a groups() call still running sees a
     * new revision and does not write its older result back.
     */
    fun invalidate() {
        revision.incrementAndGet()
        cachedGroups = null
    }

    fun groups(
        force: Boolean = false,
        onProgress: (PeopleOrganizationProgress) -> Unit = {},
        onStage: (String) -> Unit = {},
    ): List<Map<String, Any?>> {
        // Each image row comes with its last analysis row, if any. analysisCurrent is true only
        // when that row exists and its size, modification time and analysis version all equal the
        // file's, so a photo edited in place is analyzed again. Rows are ordered by capture time,
        // then by modification time when capture time is 0 or less, then by path.
        val candidates = database.readableDatabase.rawQuery(
            "SELECT f.path, f.name, f.size, f.modified_at, f.captured_at,\n" +
                "       p.size, p.modified_at, p.analysis_version\n" +
                "FROM files f\n" +
                "LEFT JOIN person_photo_analysis p ON p.path = f.path\n" +
                "WHERE f.mime_type LIKE 'image/%'\n" +
                "ORDER BY CASE WHEN f.captured_at > 0 THEN f.captured_at ELSE f.modified_at END,\n" +
                "         f.path",
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val size = cursor.getLong(2)
                    val modifiedAt = cursor.getLong(3)
                    add(
                        PersonPhotoCandidate(
                            cursor.getString(0),
                            cursor.getString(1),
                            size,
                            modifiedAt,
                            cursor.getLong(4),
                            !cursor.isNull(5) &&
                                cursor.getLong(5) == size &&
                                cursor.getLong(6) == modifiedAt &&
                                cursor.getInt(7) == ANALYSIS_VERSION,
                        ),
                    )
                }
            }
        }.filter { photo ->
            // Skip animations, vector images and screenshots; undated photos only count from camera folders.
            val normalizedPath = photo.path.replace('\\', '/').lowercase(Locale.ROOT)
            val lowerName = photo.name.lowercase(Locale.ROOT)
            if (lowerName.endsWith(".gif") || lowerName.endsWith(".svg")) return@filter false
            if (MediaFolderRules.screenshotKeywords.any { lowerName.contains(it) }) return@filter false
            // Folder rules are matched against the lowercased path with backslashes turned into
            // slashes, so case and separator style do not matter. Keyword rules look only at the
            // lowercased file name.
            if (MediaFolderRules.screenshotFolders.any { normalizedPath.contains(it) }) return@filter false
            photo.capturedAt > 0 ||
                MediaFolderRules.cameraFolders.any { normalizedPath.contains(it) }
        }
        val clusteringCurrent =
            clusteringPreferences.getInt(CLUSTERING_VERSION_KEY, 0) >= CLUSTERING_VERSION
        // This stays false while any photo has failed analysis, because a failure writes no
        // analysis row. Such photos are retried on every call and keep the cache from being used.
        val fullyAnalyzed = candidates.all { it.analysisCurrent }
        // The cache is returned only when nothing needs work: the call is not forced, clustering
        // is at the current version, every candidate is current and a cached list exists. The
        // progress report then carries zero counts and just the group total.
        if (!force && clusteringCurrent && fullyAnalyzed) {
            cachedGroups?.let { groups ->
                onProgress(
                    PeopleOrganizationProgress(
                        "completed",
                        0,
                        0,
                        0,
                        0,
                        groups.size,
                    ),
                )
                return groups
            }
        }

        // Captured before any database writes, so the final cache store can tell whether
        // invalidate() ran during this call.
        val startRevision = revision.get()
        var processedPhotos = 0
        var cachedPhotos = 0
        var failedPhotos = 0
        var lastProgressAt = 0L
        // Counts one photo and reports on the last photo, on every PROGRESS_PHOTO_INTERVAL-th
        // photo, or once 500 ms have passed. Because lastProgressAt starts at 0, the first photo
        // always reports. With 30 fast photos, reports fall on photos 1, 12, 24 and 30.
        fun reportAnalysis() {
            processedPhotos += 1
            val now = System.currentTimeMillis()
            if (
                processedPhotos == candidates.size ||
                processedPhotos % PROGRESS_PHOTO_INTERVAL == 0 ||
                now - lastProgressAt >= PROGRESS_TIME_INTERVAL_MS
            ) {
                lastProgressAt = now
                onProgress(
                    PeopleOrganizationProgress(
                        "detecting",
                        candidates.size,
                        processedPhotos,
                        cachedPhotos,
                        failedPhotos,
                        0,
                    ),
                )
            }
        }
        onProgress(
            PeopleOrganizationProgress(
                "detecting",
                candidates.size,
                0,
                0,
                0,
                0,
            ),
        )
        for (candidate in candidates) {
            // The interrupt flag is checked before each photo, so cancelling throws
            // InterruptedException out of groups(). Photos already committed stay in the database.
            ensureActive()
            if (candidate.analysisCurrent) {
                cachedPhotos += 1
                reportAnalysis()
                continue
            }
            onStage("detecting")
            val records = analyze(candidate)
            // No rows are written for a failed photo, so its earlier faces and stale analysis row,
            // if any, stay untouched. It is tried again on the next call.
            if (records == null) {
                failedPhotos += 1
                reportAnalysis()
                continue
            }
            val writable = database.writableDatabase
            // A photo's faces and its analysis row are replaced in one transaction. After a crash,
            // either the old rows remain and the photo is retried, or both new sets are present.
            writable.beginTransaction()
            try {
                writable.delete("person_faces", "path = ?", arrayOf(candidate.path))
                val analyzedAt = System.currentTimeMillis()
                // New faces start without an identity, unlocked and not excluded, so clustering is
                // free to assign them.
                records.forEach { record ->
                    writable.insertOrThrow(
                        "person_faces",
                        null,
                        ContentValues().apply {
                            put("path", candidate.path)
                            put("face_index", record.faceIndex)
                            put("size", candidate.size)
                            put("modified_at", candidate.modifiedAt)
                            put("bound_left", record.left)
                            put("bound_top", record.top)
                            put("bound_right", record.right)
                            put("bound_bottom", record.bottom)
                            put("quality_score", record.qualityScore)
                            put("embedding", ConceptLoaderInput.encodeVector(record.embedding))
                            put("identity_id", "")
                            put("assignment_locked", 0)
                            put("excluded", 0)
                            put("analysis_version", ANALYSIS_VERSION)
                            put("analyzed_at", analyzedAt)
                        },
                    )
                }
                // A photo with no usable face writes no face rows but still gets an analysis row
                // with face_count 0, so it is not analyzed again until it changes.
                writable.insertWithOnConflict(
                    "person_photo_analysis",
                    null,
                    ContentValues().apply {
                        put("path", candidate.path)
                        put("size", candidate.size)
                        put("modified_at", candidate.modifiedAt)
                        put("face_count", records.size)
                        put("analysis_version", ANALYSIS_VERSION)
                        put("analyzed_at", analyzedAt)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                writable.setTransactionSuccessful()
            } finally {
                writable.endTransaction()
            }
            reportAnalysis()
        }
        onStage("clustering")
        onProgress(
            PeopleOrganizationProgress(
                "clustering",
                candidates.size,
                processedPhotos,
                cachedPhotos,
                failedPhotos,
                0,
            ),
        )

        if (force || !clusteringCurrent) {
            // Release automatic assignments of unnamed identities so they are clustered again.
            val writable = database.writableDatabase
            writable.beginTransaction()
            try {
                // The three statements run in order. The first unlocks non-excluded faces of
                // unnamed identities. The second clears the identity of every unlocked,
                // non-excluded face that is not in a named identity. The third deletes identities
                // left with no faces. Locked faces of named identities keep their assignment.
                writable.execSQL(
                    "UPDATE person_faces SET assignment_locked = 0 " +
                        "WHERE excluded = 0 AND identity_id IN " +
                        "(SELECT identity_id FROM person_identities WHERE name = '')",
                )
                writable.execSQL(
                    "UPDATE person_faces SET identity_id = '' " +
                        "WHERE assignment_locked = 0 AND excluded = 0 AND identity_id NOT IN " +
                        "(SELECT identity_id FROM person_identities WHERE name != '')",
                )
                writable.execSQL(
                    "DELETE FROM person_identities WHERE identity_id NOT IN " +
                        "(SELECT DISTINCT identity_id FROM person_faces WHERE identity_id != '')",
                )
                writable.setTransactionSuccessful()
            } finally {
                writable.endTransaction()
            }
        }
        // Only faces from photos in this call's candidate list are clustered. Stored faces of
        // photos that were filtered out or are no longer indexed are read but left out.
        val processedPaths = candidates.mapTo(HashSet(candidates.size)) { it.path }
        val faces = database.readableDatabase.rawQuery(
            "SELECT face_id, path, face_index, quality_score, embedding,\n" +
                "       bound_left, bound_top, bound_right, bound_bottom,\n" +
                "       identity_id, assignment_locked, excluded\n" +
                "FROM person_faces\n" +
                "ORDER BY face_id",
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Rows whose embedding blob does not decode are skipped and take no part in
                    // clustering.
                    val faceEmbedding = ConceptLoaderInput.decodeVector(cursor.getBlob(4))
                        ?: continue
                    add(
                        StoredPersonFace(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getInt(2),
                            cursor.getDouble(3),
                            faceEmbedding,
                            cursor.getDouble(5),
                            cursor.getDouble(6),
                            cursor.getDouble(7),
                            cursor.getDouble(8),
                            cursor.getString(9).orEmpty(),
                            cursor.getInt(10) != 0,
                            cursor.getInt(11) != 0,
                        ),
                    )
                }
            }
        }
        val processedFaces = faces.filter { it.path in processedPaths }
        // assignments maps face id to identity id. Non-human new identities are then removed from
        // it, so this run writes no identity for their faces.
        var assignments = FaceClustering.assignIdentities(processedFaces)
        assignments = retainHumanIdentityAssignments(assignments, processedFaces)
        if (assignments.isNotEmpty()) {
            val writable = database.writableDatabase
            writable.beginTransaction()
            try {
                val updatedAt = System.currentTimeMillis()
                // Each distinct identity gets a row with an empty name. CONFLICT_IGNORE leaves an
                // existing identity's name, hidden flag and timestamps unchanged.
                assignments.values.toSet().forEach { identityId ->
                    writable.insertWithOnConflict(
                        "person_identities",
                        null,
                        ContentValues().apply {
                            put("identity_id", identityId)
                            put("name", "")
                            put("hidden", 0)
                            put("created_at", updatedAt)
                            put("updated_at", updatedAt)
                        },
                        SQLiteDatabase.CONFLICT_IGNORE,
                    )
                }
                // The WHERE clause leaves locked and excluded faces as they are, even when
                // clustering proposed a different identity.
                assignments.forEach { (faceId, identityId) ->
                    writable.update(
                        "person_faces",
                        ContentValues().apply { put("identity_id", identityId) },
                        "face_id = ? AND assignment_locked = 0 AND excluded = 0",
                        arrayOf(faceId.toString()),
                    )
                }
                // Identities that lost all their faces through reassignment are removed in the
                // same transaction.
                writable.execSQL(
                    "DELETE FROM person_identities WHERE identity_id NOT IN " +
                        "(SELECT DISTINCT identity_id FROM person_faces WHERE identity_id != '')",
                )
                writable.setTransactionSuccessful()
            } finally {
                writable.endTransaction()
            }
        }
        val groups = database.loadGroupSummaries()
        // The version is stored only after assignments commit, so a run that throws before this
        // point is clustered again in full next time.
        clusteringPreferences.edit().putInt(CLUSTERING_VERSION_KEY, CLUSTERING_VERSION).apply()
        if (revision.get() == startRevision) cachedGroups = groups
        onProgress(
            PeopleOrganizationProgress(
                "completed",
                candidates.size,
                processedPhotos,
                cachedPhotos,
                failedPhotos,
                groups.size,
            ),
        )
        return groups
    }

    /**
     * Falls back to stored summaries without running analysis, and caches them unless invalidate()
     * was called while they were loading.
     */
    fun cachedGroupsSnapshot(): List<Map<String, Any?>> =
        cachedGroups ?: revision.get().let { startRevision ->
            database.loadGroupSummaries().also { if (revision.get() == startRevision) cachedGroups = it }
        }

    // Drops new identities whose best faces are labelled as animals, toys or drawings rather than people.
    private fun retainHumanIdentityAssignments(
        assignments: Map<Long, String>,
        faces: List<StoredPersonFace>,
    ): Map<Long, String> {
        if (assignments.isEmpty()) return assignments
        val faceById = faces.associateBy { it.id }
        // Any identity already stored on one of these faces is kept without image checks. Only
        // identities new to this run are validated.
        val namedIdentityIds = faces
            .asSequence()
            .filter { it.identityId.isNotBlank() }
            .mapTo(HashSet()) { it.identityId }
        val facesByIdentity = assignments.entries.groupBy { it.value }
        val keptIdentityIds = facesByIdentity.keys.filterTo(HashSet()) { identityId ->
            if (identityId in namedIdentityIds) return@filterTo true
            // Validation looks at up to IDENTITY_VALIDATION_FACES faces, at most one per photo,
            // highest quality first with lower face id on ties. Several crops of one photo
            // therefore cannot outvote the rest.
            val identityFaces = facesByIdentity[identityId].orEmpty()
                .asSequence()
                .mapNotNull { faceById[it.key] }
                .distinctBy { it.path }
                .sortedWith(compareByDescending<StoredPersonFace> { it.qualityScore }.thenBy { it.id })
                .take(IDENTITY_VALIDATION_FACES)
                .toList()
            val kinds = identityFaces.map(::classifyIdentityFace)
            val humanEvidence = kinds.count { it == SubjectKind.HUMAN }
            val nonHumanEvidence = kinds.count { it == SubjectKind.NON_HUMAN }
            // An identity is kept unless non-human evidence exists and at least matches human
            // evidence; UNKNOWN counts for neither side. HUMAN, NON_HUMAN, UNKNOWN ties at 1 and
            // drops the identity. HUMAN, HUMAN, NON_HUMAN keeps it, and three UNKNOWN results keep
            // it.
            nonHumanEvidence == 0 || nonHumanEvidence < humanEvidence
        }
        // A dropped identity loses every one of its face entries here, so none of its faces are
        // assigned.
        return assignments.filterValues { it in keptIdentityIds }
    }

    /**
     * The photo is decoded again at a smaller edge and the stored normalized box is cropped, since
     * analyze() keeps no bitmaps. An unreadable file gives UNKNOWN, which by itself neither keeps
     * nor drops an identity.
     */
    private fun classifyIdentityFace(face: StoredPersonFace): SubjectKind {
        val source = decodeOrientedBitmap(File(face.path), IDENTITY_VALIDATION_EDGE) ?: return SubjectKind.UNKNOWN
        val crop = cropFace(source, face.left, face.top, face.right, face.bottom)
        try {
            // A labeler failure counts as UNKNOWN. An interrupt instead restores the thread's
            // interrupt flag and propagates, so cancellation still stops groups().
            val labels = try {
                Tasks.await(identityLabeler.process(InputImage.fromBitmap(crop, 0)))
            } catch (cancelled: InterruptedException) {
                Thread.currentThread().interrupt()
                throw cancelled
            } catch (ignored: Exception) {
                return SubjectKind.UNKNOWN
            }
            // Labels are matched by substring of their trimmed, lowercase text, and each side
            // keeps only its most confident matching label.
            val humanConfidence = labels
                .asSequence()
                .filter { label ->
                    val text = label.text.trim().lowercase(Locale.ROOT)
                    HUMAN_FACE_LABELS.any { text.contains(it) }
                }
                .maxOfOrNull { it.confidence }
            val nonHumanConfidence = labels
                .asSequence()
                .filter { label ->
                    val text = label.text.trim().lowercase(Locale.ROOT)
                    NON_HUMAN_FACE_LABELS.any { text.contains(it) }
                }
                .maxOfOrNull { it.confidence }
            // A non-human label beats a human one only by NON_HUMAN_LABEL_MARGIN. With human at
            // 0.66, non-human 0.70 gives HUMAN because 0.70 < 0.71, while non-human 0.75 gives
            // NON_HUMAN. With no human label, any non-human label decides.
            return when {
                nonHumanConfidence != null &&
                    (humanConfidence == null || nonHumanConfidence >= humanConfidence + NON_HUMAN_LABEL_MARGIN) ->
                    SubjectKind.NON_HUMAN
                humanConfidence != null -> SubjectKind.HUMAN
                nonHumanConfidence != null -> SubjectKind.NON_HUMAN
                else -> SubjectKind.UNKNOWN
            }
        } finally {
            // createBitmap may return the source itself when the crop covers all of it, so the
            // crop is recycled only when it is a separate bitmap.
            if (crop !== source && !crop.isRecycled) crop.recycle()
            if (!source.isRecycled) source.recycle()
        }
    }

    /**
     * Pads the box by 18% of its size left, right and below and by 22% above, then clamps it
     * inside the bitmap with at least one pixel each way. On a 900x600 bitmap with a box of 0.4 to
     * 0.6 by 0.2 to 0.5, the face is 180x180 px. Left 360-32.4 becomes 327, right 540+32.4 becomes
     * 572, top 120-39.6 becomes 80 and bottom 300+32.4 becomes 332, giving a 245x252 crop.
     */
    private fun cropFace(
        source: Bitmap,
        normalizedLeft: Double,
        normalizedTop: Double,
        normalizedRight: Double,
        normalizedBottom: Double,
    ): Bitmap {
        val faceWidth = ((normalizedRight - normalizedLeft) * source.width).coerceAtLeast(1.0)
        val faceHeight = ((normalizedBottom - normalizedTop) * source.height).coerceAtLeast(1.0)
        val horizontalPadding = faceWidth * 0.18
        val verticalPadding = faceHeight * 0.18
        val left = (normalizedLeft * source.width - horizontalPadding)
            .toInt()
            .coerceIn(0, source.width - 1)
        val top = (normalizedTop * source.height - faceHeight * 0.22)
            .toInt()
            .coerceIn(0, source.height - 1)
        val right = (normalizedRight * source.width + horizontalPadding)
            .toInt()
            .coerceIn(left + 1, source.width)
        val bottom = (normalizedBottom * source.height + verticalPadding)
            .toInt()
            .coerceIn(top + 1, source.height)
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top)
    }

    /**
     * Memory-maps the model straight from the packaged asset, and openFd only works when that
     * asset is stored uncompressed. Inside this class it is called only through sessionDelegate; a
     * direct call builds a separate session that the caller must close.
     */
    fun createSession(): OrtSession {
        val options = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2)
            setInterOpNumThreads(1)
            setOptimizationLevel(
                OrtSession.SessionOptions.OptLevel.ALL_OPT,
            )
        }
        try {
            return applicationContext.assets.openFd(MODEL_ASSET).use { descriptor ->
                FileInputStream(descriptor.fileDescriptor).channel.use { channel ->
                    val modelBuffer = channel.map(
                        FileChannel.MapMode.READ_ONLY,
                        descriptor.startOffset,
                        descriptor.length,
                    )
                    environment.createSession(modelBuffer, options)
                }
            }
        } finally {
            options.close()
        }
    }

    /**
     * Returns null when the photo cannot be used now: it is missing, unreadable, changed since its
     * row was read, undecodable, or the detector failed. Returns an empty list when the photo was
     * read but holds no usable face. groups() records only the latter.
     */
    private fun analyze(candidate: PersonPhotoCandidate): List<PersonFaceAnalysisRecord>? {
        val file = File(candidate.path)
        if (
            !file.isFile || !file.canRead() ||
            file.length() != candidate.size || file.lastModified() != candidate.modifiedAt
        ) return null
        val bitmap = decodeOrientedBitmap(file, ANALYSIS_EDGE) ?: return null
        try {
            val detectedFaces = try {
                Tasks.await(detector.process(InputImage.fromBitmap(bitmap, 0)))
            } catch (cancelled: InterruptedException) {
                Thread.currentThread().interrupt()
                throw cancelled
            } catch (ignored: Exception) {
                return null
            }
            // Faces are ranked by quality and capped at MAX_FACES_PER_PHOTO before the costly
            // align and embed steps. The index is the rank among those kept, taken before
            // alignment or embedding can drop a face, so stored face_index values may have gaps.
            return detectedFaces
                .asSequence()
                .mapNotNull { face -> faceCandidate(face, bitmap.width, bitmap.height) }
                .sortedByDescending(FaceCandidate::quality)
                .take(MAX_FACES_PER_PHOTO)
                .mapIndexedNotNull { index, selected ->
                    ensureActive()
                    val aligned = alignFace(bitmap, selected.landmarks) ?: return@mapIndexedNotNull null
                    try {
                        embed(aligned)?.let { embedding ->
                            val face = selected.face
                            // Boxes are stored as fractions of the decoded, oriented bitmap, so
                            // they stay valid for any later decode size, such as the smaller one
                            // used for labeling. Values above 1.0 are clamped.
                            PersonFaceAnalysisRecord(
                                index,
                                (face.boundingBox.left.toDouble() / bitmap.width).coerceAtMost(1.0),
                                (face.boundingBox.top.toDouble() / bitmap.height).coerceAtMost(1.0),
                                (face.boundingBox.right.toDouble() / bitmap.width).coerceAtMost(1.0),
                                (face.boundingBox.bottom.toDouble() / bitmap.height).coerceAtMost(1.0),
                                selected.quality,
                                embedding,
                            )
                        }
                    } finally {
                        if (!aligned.isRecycled) aligned.recycle()
                    }
                }
                .toList()
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * The check reads the flag without clearing it, so later blocking calls on this thread still
     * see the interrupt.
     */
    private fun ensureActive() {
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedException("People analysis cancelled")
        }
    }

    /**
     * Rejects faces under 48 px a side, turned more than 45°, tilted more than 35°, covering under
     * 0.09% of the image, or missing any of the five landmarks. Quality weighs size at 60%, yaw at
     * 25% and roll at 15%. Size counts fully once the square root of the area fraction reaches
     * 0.22. Example: area fraction 0.0484, yaw 9° and roll 7° give 1.0·0.60 + 0.8·0.25 + 0.8·0.15
     * = 0.92.
     */
    private fun faceCandidate(face: Face, width: Int, height: Int): FaceCandidate? {
        if (
            face.boundingBox.width() < MIN_FACE_EDGE ||
            face.boundingBox.height() < MIN_FACE_EDGE ||
            abs(face.headEulerAngleY) > MAX_FACE_YAW ||
            abs(face.headEulerAngleZ) > MAX_FACE_ROLL
        ) return null
        val relativeArea =
            face.boundingBox.width().toDouble() * face.boundingBox.height() /
                (width.toDouble() * height)
        if (relativeArea < MIN_FACE_AREA_RATIO) return null
        val leftEye = face.getLandmark(FaceLandmark.LEFT_EYE)?.position ?: return null
        val rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position ?: return null
        val nose = face.getLandmark(FaceLandmark.NOSE_BASE)?.position ?: return null
        val mouthLeft = face.getLandmark(FaceLandmark.MOUTH_LEFT)?.position ?: return null
        val mouthRight = face.getLandmark(FaceLandmark.MOUTH_RIGHT)?.position ?: return null
        // Eyes and mouth corners are ordered by image x, so the point order matches
        // DESTINATION_POINTS from left to right whichever landmark the detector calls left.
        val orderedEyes = listOf(leftEye, rightEye).sortedBy { it.x }
        val orderedMouth = listOf(mouthLeft, mouthRight).sortedBy { it.x }
        val poseQuality = (1.0 - abs(face.headEulerAngleY) / MAX_FACE_YAW).coerceAtMost(1.0)
        val rollQuality = (1.0 - abs(face.headEulerAngleZ) / MAX_FACE_ROLL).coerceAtMost(1.0)
        val areaQuality = (sqrt(relativeArea) / FACE_SIZE_REFERENCE).coerceAtMost(1.0)
        return FaceCandidate(
            face,
            listOf(orderedEyes[0], orderedEyes[1], nose, orderedMouth[0], orderedMouth[1]),
            areaQuality * 0.60 + poseQuality * 0.25 + rollQuality * 0.15,
        )
    }

    // Warps the face onto the model's reference landmarks with a least-squares similarity transform.
    private fun alignFace(source: Bitmap, landmarks: List<PointF>): Bitmap? {
        if (landmarks.size != DESTINATION_POINTS.size) return null
        val sourceMeanX = landmarks.sumOf { it.x.toDouble() } / landmarks.size
        val sourceMeanY = landmarks.sumOf { it.y.toDouble() } / landmarks.size
        val destinationMeanX = DESTINATION_POINTS.sumOf { it.x.toDouble() } / DESTINATION_POINTS.size
        val destinationMeanY = DESTINATION_POINTS.sumOf { it.y.toDouble() } / DESTINATION_POINTS.size
        var dotProduct = 0.0
        var crossProduct = 0.0
        var sourceVariance = 0.0
        repeat(landmarks.size) { index ->
            val sourceX = landmarks[index].x - sourceMeanX
            val sourceY = landmarks[index].y - sourceMeanY
            val targetX = DESTINATION_POINTS[index].x - destinationMeanX
            val targetY = DESTINATION_POINTS[index].y - destinationMeanY
            // Summing dot and cross products of the centred points gives the rotation and scale
            // that best map source onto destination in the least-squares sense. Dividing by the
            // source spread turns these sums into scale·cos and scale·sin.
            dotProduct += sourceX * targetX + sourceY * targetY
            crossProduct += sourceX * targetY - sourceY * targetX
            sourceVariance += sourceX * sourceX + sourceY * sourceY
        }
        // Landmarks that nearly coincide give no usable spread, so alignment returns null instead
        // of dividing by almost zero.
        if (sourceVariance <= 1e-6) return null
        val scaleCosine = (dotProduct / sourceVariance).toFloat()
        val scaleSine = (crossProduct / sourceVariance).toFloat()
        // The matrix rotates and scales about the origin, then translates so the source centroid
        // lands on the destination centroid. It has no reflection term.
        val transform = Matrix().apply {
            setValues(
                floatArrayOf(
                    scaleCosine,
                    -scaleSine,
                    (destinationMeanX - scaleCosine * sourceMeanX + scaleSine * sourceMeanY).toFloat(),
                    scaleSine,
                    scaleCosine,
                    (destinationMeanY - scaleSine * sourceMeanX - scaleCosine * sourceMeanY).toFloat(),
                    0f,
                    0f,
                    1f,
                ),
            )
        }
        // Parts of the 112x112 output not covered by the warped photo stay black.
        val aligned = Bitmap.createBitmap(INPUT_SIZE, INPUT_SIZE, Bitmap.Config.ARGB_8888)
        Canvas(aligned).apply {
            drawColor(Color.BLACK)
            drawBitmap(source, transform, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }
        return aligned
    }

    /**
     * Picks the largest power-of-two sample size that still leaves the longer edge at or above
     * maximumEdge, so the result can be up to twice that edge. A 4000x3000 photo gets sample 2
     * (2000x1500) for 1600, and sample 4 (1000x750) for 900.
     */
    private fun decodeOrientedBitmap(file: File, maximumEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maximumEdge) {
            sampleSize *= 2
        }
        val source = BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: return null
        // Mirroring is applied before rotation. If reading EXIF fails, the unrotated decode is
        // returned rather than null. The unoriented bitmap is recycled only when a new one was
        // made.
        return try {
            val exif = ExifReader(file)
            val rotation = exif.rotationDegrees()
            val mirrored = exif.isMirrored()
            if (rotation == 0f && !mirrored) return source
            val matrix = Matrix().apply {
                if (mirrored) postScale(-1f, 1f)
                if (rotation != 0f) postRotate(rotation)
            }
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
                .also { oriented ->
                    if (oriented !== source && !source.isRecycled) source.recycle()
                }
        } catch (ignored: Exception) {
            source
        }
    }

    /**
     * The bitmap must be at least INPUT_SIZE on each side, as alignFace produces. Raw 0 to 255
     * channel values go in planar order, shape 1x3x112x112, to the session's first input. The
     * first row of the first output is returned at unit length, or null when that output is not a
     * float matrix.
     */
    private fun embed(bitmap: Bitmap): FloatArray? {
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        bitmap.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        val channelSize = INPUT_SIZE * INPUT_SIZE
        val input = FloatArray(CHANNELS * channelSize)
        // Planar RGB layout expected by the model.
        pixels.forEachIndexed { index, color ->
            input[index] = (color shr 16 and 0xff).toFloat()
            input[channelSize + index] = (color shr 8 and 0xff).toFloat()
            input[channelSize * 2 + index] = (color and 0xff).toFloat()
        }
        val tensor = OnnxTensor.createTensor(
            environment,
            FloatBuffer.wrap(input),
            longArrayOf(1, CHANNELS.toLong(), INPUT_SIZE.toLong(), INPUT_SIZE.toLong()),
        )
        return tensor.use {
            session.run(mapOf(session.inputNames.first() to tensor)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val raw = result[session.outputNames.first()].get().value as? Array<FloatArray>
                // The row is copied before in-place normalizing, so the result's own array is left
                // unmodified while the result is closed.
                raw?.firstOrNull()?.let { normalize(it.copyOf()) }
            }
        }
    }

    /**
     * Scales in place to unit length; for example, [3, 4] becomes [0.6, 0.8]. An all-zero vector
     * is returned unchanged.
     */
    private fun normalize(values: FloatArray): FloatArray {
        var magnitude = 0.0
        values.forEach { value -> magnitude += value * value }
        val norm = sqrt(magnitude).toFloat()
        if (norm > 0f) values.indices.forEach { index -> values[index] /= norm }
        return values
    }

    override fun close() {
        detector.close()
        identityLabeler.close()
        if (sessionDelegate.isInitialized()) session.close()
    }

    companion object {
        /**
         * The face of one assignment entry, as the compiled copy of the lookup lambda in
         * retainHumanIdentityAssignments (PreviewBuilder kind 3) calls it.
         */
        @JvmStatic
        fun faceForEntry(faceById: LinkedHashMap<Long, StoredPersonFace>, entry: Map.Entry<Long, String>): StoredPersonFace? =
            faceById[entry.key]

        /**
         * The candidate step of analyze() for one detected face, as the compiled copy of its lambda
         * (SearchMapper kind 1) calls it.
         */
        @JvmStatic
        fun toFaceCandidate(analyzer: PersonFaceAnalyzer, bitmap: Bitmap, face: Face): FaceCandidate? =
            analyzer.faceCandidate(face, bitmap.width, bitmap.height)

        /**
         * The embedding step of analyze() for the index-th selected face, as the compiled copy of its
         * lambda (AnalyzerDispatch) calls it: aligned, embedded and boxed, or null when alignment or
         * embedding gives nothing.
         */
        @JvmStatic
        fun processFaceCandidate(
            analyzer: PersonFaceAnalyzer,
            bitmap: Bitmap,
            index: Int,
            selected: FaceCandidate,
        ): PersonFaceAnalysisRecord? {
            analyzer.ensureActive()
            // A failed alignment returns null before any bitmap is allocated, so nothing needs
            // recycling on that path.
            val aligned = analyzer.alignFace(bitmap, selected.landmarks) ?: return null
            try {
                val embedding = analyzer.embed(aligned) ?: return null
                val box = selected.face.boundingBox
                return PersonFaceAnalysisRecord(
                    index,
                    (box.left.toDouble() / bitmap.width).coerceAtMost(1.0),
                    (box.top.toDouble() / bitmap.height).coerceAtMost(1.0),
                    (box.right.toDouble() / bitmap.width).coerceAtMost(1.0),
                    (box.bottom.toDouble() / bitmap.height).coerceAtMost(1.0),
                    selected.quality,
                    embedding,
                )
            } finally {
                // The aligned bitmap is recycled on every path, including when embed() returns
                // null or throws.
                if (!aligned.isRecycled) aligned.recycle()
            }
        }

        /**
         * Stored with every face and analysis row. Raising it makes analysisCurrent false for all
         * photos, so every photo is analyzed again on the next groups() call.
         */
        const val ANALYSIS_VERSION = 2
        private const val MODEL_ASSET = "models/face_recognition_sface_2021dec.onnx"
        private const val INPUT_SIZE = 112
        private const val MIN_FACE_EDGE = 48
        /**
         * A fraction of the image size given to the detector, separate from the 48-pixel
         * MIN_FACE_EDGE and the area ratio that faceCandidate checks.
         */
        private const val MIN_FACE_SIZE = 0.025f
        private const val MIN_FACE_AREA_RATIO = 0.0009
        private const val MAX_FACE_YAW = 45f
        private const val MAX_FACE_ROLL = 35f
        private const val FACE_SIZE_REFERENCE = 0.22
        private const val MAX_FACES_PER_PHOTO = 20
        private const val PROGRESS_PHOTO_INTERVAL = 12
        private const val PROGRESS_TIME_INTERVAL_MS = 500L
        private const val ANALYSIS_EDGE = 1600
        private const val CLUSTERING_PREFERENCES = "person_clustering_state"
        private const val CLUSTERING_VERSION_KEY = "clustering_version"
        /**
         * Raising it triggers one reset and a full re-clustering of unnamed assignments on the
         * next groups() call; the new value is then stored in preferences.
         */
        private const val CLUSTERING_VERSION = 14
        private const val CHANNELS = 3
        private const val IDENTITY_VALIDATION_EDGE = 900
        private const val IDENTITY_VALIDATION_FACES = 3
        private const val IDENTITY_LABEL_CONFIDENCE = 0.60f
        private const val NON_HUMAN_LABEL_MARGIN = 0.05f
        /**
         * Matched as substrings of the label text, so a longer label that contains one of these
         * words also counts.
         */
        private val HUMAN_FACE_LABELS = listOf("human face", "person", "selfie", "portrait")
        private val NON_HUMAN_FACE_LABELS = listOf(
            "cat", "kitten", "feline", "whiskers", "dog", "puppy", "canine",
            "animal", "pet", "toy", "doll", "cartoon", "anime", "animation",
            "comic", "illustration", "drawing", "fictional character",
        )
        // Reference landmark positions for the 112x112 model input.
        private val DESTINATION_POINTS = listOf(
            PointF(38.2946f, 51.6963f),
            PointF(73.5318f, 51.5014f),
            PointF(56.0252f, 71.7366f),
            PointF(41.5493f, 92.3655f),
            PointF(70.7299f, 92.2041f),
        )
    }
}
