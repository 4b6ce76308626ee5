/*
 * Keeps a local SQLite index of files on shared storage and serves searches, file previews, photo
 * grouping and person-identity edits from it. startIndex hands one scan to a single indexer
 * thread. That thread walks every storage root depth-first and re-extracts only files whose size,
 * modification time or extraction version changed. It writes the results in transactional batches,
 * then removes rows for paths it did not see. Status goes to eventCallback as the map built by
 * getStatus, on state changes, on throttled progress and on a fixed-rate heartbeat. Searches,
 * previews and people edits count themselves in activeSearches, so after detach the database
 * closes only once the scan and every such caller have finished.
 */
package io.quaveria.offlinefilesearch

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseLockedException
import android.webkit.MimeTypeMap
import app.search.ClipTextEncoder
import app.search.ExtractionResult
import app.search.FaceOption
import app.search.FileFingerprint
import app.search.FileIndexDatabase
import app.search.VisualIndexStore as IndexVersionTracker
import app.search.IndexedFileRecord
import app.search.IndexedPreviewTextChunk
import app.search.PacingMode
import app.search.PeopleOrganizationProgress
import app.search.PhotoOrganizationProgress
import app.search.PhotoGrouper as PhotoSimilarityAnalyzer
import app.search.PowerThrottleMonitor
import app.search.QueryException
import app.search.RecentSearchStore
import app.search.ResolvedIndexedFile
import app.search.ScanScopeProvider as ScanScopeStore
import app.search.SearchException
import app.search.SearchFailure
import app.search.SearchQueryToken
import app.search.SemanticCandidate
import app.search.MediaVersionSource as StorageGenerationTracker
import search.ImageAnalyzer as TextExtractor
import app.search.UpsertCommand
import app.search.VisualAliasEvidence as VisualConcept
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipException

/**
 * Each status map is passed to eventCallback while statusPublishLock is held, on whichever thread
 * emitted it: the indexer, the heartbeat, a similarity worker or a caller of a public method.
 */
class LocalFileSearchEngine(
    private val context: Context,
    private val eventCallback: (Map<String, Any?>) -> Unit,
) {
    /**
     * Shared by the indexer, the search thread, the similarity thread and callers of the preview
     * and person methods; it is closed once, by maybeCloseDatabase.
     */
    private val database = FileIndexDatabase(context)
    private val statusPreferences = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Built over the same status preferences that startIndex writes the attempted index version
     * into directly, through tracker.store.storage.
     */
    private val versionTracker = IndexVersionTracker(
        RecentSearchStore(statusPreferences),
        CURRENT_INDEX_SCHEMA_VERSION,
    )
    private val scanScopeStore = ScanScopeStore(context)
    /**
     * Holds the scan_scope_dirty flag and the indexed_storage_generation string that getStatus
     * compares against a freshly computed generation to decide changesDetected.
     */
    private val storageChangeDetector = StorageGenerationTracker(context, statusPreferences)
    /**
     * A single thread, so one engine never runs two scans at once; PROCESS_INDEX_RUNNING extends
     * that limit to every engine in the process.
     */
    private val indexExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-file-indexer").apply { priority = 5 }
    }
    /**
     * One thread serves every search and overview request, so queries run one at a time in the
     * order they were submitted.
     */
    private val searchExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-file-search")
    }
    /**
     * Photo organization and people organization share this one thread, so the two analyses never
     * run at the same time.
     */
    private val similarityExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-photo-similarity").apply { priority = 4 }
    }
    /**
     * Asked for a PacingMode before each extraction and at each analyzer stage; PAUSE blocks the
     * worker and SLOW adds a short sleep.
     */
    private val workloadController = PowerThrottleMonitor(context)
    private val photoSimilarityAnalyzer = PhotoSimilarityAnalyzer(database)
    private val personFaceAnalyzer = PersonFaceAnalyzer(context, database)
    /**
     * Runs only the periodic status emission started by startHeartbeat.
     */
    private val heartbeatExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "local-file-index-heartbeat").apply { priority = 1 }
    }
    /**
     * True from a successful startIndex until runIndex's finally block clears it under
     * completionLock.
     */
    private val running = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)
    /**
     * Starts true and becomes false only once, in detach; after that, callbacks are suppressed and
     * new work is refused.
     */
    private val attached = AtomicBoolean(true)
    /**
     * Per-scan counters reset by resetStatus. scanned counts every file handed to processFile.
     * Each file then adds to at most one of indexed or unchanged, and may also add to skipped or
     * failed.
     */
    private val scanned = AtomicLong(0L)
    private val indexed = AtomicLong(0L)
    private val unchanged = AtomicLong(0L)
    private val skipped = AtomicLong(0L)
    private val failed = AtomicLong(0L)
    private val removed = AtomicLong(0L)
    /**
     * -1 means the count has not been read yet. During a scan it is kept current by processFile
     * and the final deletion instead of being re-queried.
     */
    private val storedFiles = AtomicLong(-1L)
    /**
     * Counts every in-flight user of the database, including analyses, previews and person edits
     * as well as searches. The database may close only when this is zero.
     */
    private val activeSearches = AtomicInteger(0)
    private val photoOrganizationRunning = AtomicBoolean(false)
    /**
     * Records that a photo pass was requested while indexing ran, or that a rebuild was requested
     * while a pass was already running. Whoever finishes next starts one more pass.
     */
    private val photoRefreshPending = AtomicBoolean(false)
    private val peopleOrganizationRunning = AtomicBoolean(false)
    /**
     * Guards the close in maybeCloseDatabase so that concurrent finishers cannot close it twice.
     */
    private val databaseClosed = AtomicBoolean(false)
    /**
     * Set when any file must be retried; a scan that ends with it set reports "error" even if
     * every directory was read.
     */
    private val retryPending = AtomicBoolean(false)
    /**
     * Incremented on each emission, so a receiver can order status maps and drop older ones.
     */
    private val statusSequence = AtomicLong(0L)
    /**
     * cancelIndex and the end of runIndex both hold this lock. A cancel either lands before the
     * final phase decision, which then becomes "cancelled", or finds running already false and
     * reports nothing.
     */
    private val completionLock = Any()
    private val statusPublishLock = Any()
    /**
     * Values written here: idle, preparing, scanning, thermal_paused, finalizing,
     * cancel_requested, cancelled, completed and error.
     */
    @Volatile private var phase = "idle"
    @Volatile private var currentName = ""
    @Volatile private var startedAt = 0L
    /**
     * Seeded from the last persisted completion time, so status shows the previous finish after
     * the engine is recreated.
     */
    @Volatile private var finishedAt = versionTracker.readState().completedAt
    @Volatile private var enumerationComplete = false
    @Volatile private var lastError = ""
    @Volatile private var heartbeatAt = 0L
    @Volatile private var heartbeatFuture: ScheduledFuture<*>? = null
    @Volatile private var lastProgressEmit = 0L
    @Volatile private var photoPhase = "idle"
    @Volatile private var photoTotal = 0
    @Volatile private var photoAnalyzed = 0
    @Volatile private var photoCached = 0
    @Volatile private var photoFailed = 0
    @Volatile private var photoGroupCount = 0
    @Volatile private var photoStartedAt = 0L
    @Volatile private var photoFinishedAt = 0L
    @Volatile private var photoError = ""
    @Volatile private var peoplePhase = "idle"
    @Volatile private var peopleTotal = 0
    @Volatile private var peopleAnalyzed = 0
    @Volatile private var peopleCached = 0
    @Volatile private var peopleFailed = 0
    @Volatile private var peopleGroupCount = 0
    @Volatile private var peopleStartedAt = 0L
    @Volatile private var peopleFinishedAt = 0L
    @Volatile private var peopleError = ""
    /**
     * Created lazily on the search thread at the first visual query and dropped after any encoding
     * failure, so the next search builds a new one.
     */
    @Volatile private var textEncoder: ClipTextEncoder? = null

    /**
     * Emits status every 2000 ms while a scan runs and the engine is attached. Each tick swallows
     * its own exceptions because a scheduleAtFixedRate task that throws is never run again. A
     * rejection after detach has shut the executor down is ignored.
     */
    private fun startHeartbeat() {
        if (!running.get() || !attached.get()) return
        // Any previous heartbeat is cancelled first so that two periodic tasks never emit side by
        // side.
        heartbeatFuture?.cancel(false)
        try {
            heartbeatFuture = heartbeatExecutor.scheduleAtFixedRate(
                { if (running.get() && attached.get()) try { emitStatus() } catch (_: Exception) {} },
                HEARTBEAT_INTERVAL_MS,
                HEARTBEAT_INTERVAL_MS,
                TimeUnit.MILLISECONDS,
            )
        } catch (_: RejectedExecutionException) {
        }
    }

    private fun stopHeartbeat() {
        heartbeatFuture?.cancel(false)
        heartbeatFuture = null
    }

    /**
     * Returns false when detached, when any engine in the process is already indexing, or when
     * this engine is. The process-wide flag is taken first and released again if the instance flag
     * cannot be taken, so a refused call leaves neither flag set.
     */
    fun startIndex(): Boolean {
        if (!attached.get() || !PROCESS_INDEX_RUNNING.compareAndSet(false, true)) return false
        if (!running.compareAndSet(false, true)) {
            PROCESS_INDEX_RUNNING.set(false)
            return false
        }
        // Counters and messages are cleared before the first emission, so listeners never see the
        // previous scan's numbers under the new "preparing" phase.
        cancelled.set(false)
        resetStatus()
        phase = "preparing"
        startedAt = System.currentTimeMillis()
        heartbeatAt = startedAt
        val tracker = versionTracker
        // The attempted version and a pending-refresh flag are committed synchronously before any
        // work starts. If the commit fails, the scan is refused, both running flags are released
        // and the failure is reported as an error.
        if (!(tracker.store.storage as android.content.SharedPreferences).edit()
                .putInt("last_visual_index_version_attempted", tracker.indexVersion)
                .putBoolean("visual_index_refresh_pending", true)
                .commit()
        ) {
            running.set(false)
            PROCESS_INDEX_RUNNING.set(false)
            phase = "error"
            lastError = "The index refresh state could not be saved."
            finishedAt = System.currentTimeMillis()
            emitStatus()
            return false
        }
        emitStatus()
        // The heartbeat starts before the task is queued. If the executor rejects the task (it has
        // been shut down by detach), the heartbeat and both running flags are undone so a later
        // call is not blocked.
        return try {
            startHeartbeat()
            indexExecutor.execute { runIndex() }
            true
        } catch (_: RejectedExecutionException) {
            stopHeartbeat()
            running.set(false)
            PROCESS_INDEX_RUNNING.set(false)
            phase = "error"
            lastError = "The local index worker is unavailable."
            finishedAt = System.currentTimeMillis()
            emitStatus()
            false
        }
    }

    /**
     * Only directories listed by collectScanFiles, matched by canonical path, can be toggled; any
     * other path returns false. The return value is true when the selection already matched or the
     * new excluded set was committed. Only a committed change sets scan_scope_dirty, which makes
     * getStatus report changesDetected until the next scan.
     */
    fun setScanDirectoryIncluded(path: String, included: Boolean): Boolean {
        val store = scanScopeStore
        val preferences = store.prefs
        val canonical = runCatching {
            File(path).canonicalPath
        }.getOrNull()
        var changed = false
        var unchangedSelection = false
        if (canonical != null && store.collectScanFiles().any { it.path == canonical }) {
            // The stored set is copied into a new mutable set because the set returned by
            // getStringSet must not be modified in place. For example, included=true removes the
            // path; if it was not excluded, remove returns false and the call succeeds without
            // writing.
            val excluded = preferences
                .getStringSet("excluded_top_level_directories", emptySet())
                .orEmpty()
                .toMutableSet()
            // An unchanged selection counts as success; only a real change is committed.
            changed = if (if (included) !excluded.remove(canonical) else !excluded.add(canonical)) {
                unchangedSelection = true
                true
            } else {
                preferences.edit()
                    .putStringSet("excluded_top_level_directories", excluded)
                    .commit()
            }
        }
        // scan_scope_dirty is written with apply, so the emission just below already sees the new
        // value through the in-memory preferences.
        if (changed && !unchangedSelection) {
            storageChangeDetector.preferences.edit()
                .putBoolean("scan_scope_dirty", true)
                .apply()
            emitStatus()
        }
        return changed
    }

    /**
     * One map per candidate top-level directory, with the inclusion flag read from the stored
     * excluded set and whether the directory is readable.
     */
    fun scanScope(): List<Map<String, Any>> {
        return scanScopeStore.collectScanFiles().map { directory ->
            mapOf(
                "path" to directory.path,
                "name" to directory.name,
                "storageName" to directory.storageName,
                "included" to directory.included,
                "readable" to directory.readable,
            )
        }
    }

    /**
     * Only raises the flag; the indexer stops at its next ensureActive check. Returns whether a
     * scan was running at that moment.
     */
    fun cancelIndex(): Boolean {
        val wasRunning = synchronized(completionLock) {
            running.get().also { isRunning ->
                if (isRunning) {
                    cancelled.set(true)
                    phase = "cancel_requested"
                }
            }
        }
        if (wasRunning) emitStatus()
        return wasRunning
    }

    /**
     * While a scan runs, the request is only recorded as pending with photoPhase "waiting", and
     * runIndex starts it after a completed scan. If a pass is already running, a rebuild request
     * is remembered as pending and any other request is dropped. A pending rerun always starts
     * with rebuild=false.
     */
    fun startPhotoOrganization(rebuild: Boolean = false): Boolean {
        if (!attached.get()) return false
        if (running.get()) {
            photoRefreshPending.set(true)
            photoPhase = "waiting"
            photoError = ""
            emitStatus()
            return false
        }
        // The running flag is taken after the indexing check, so only one caller can move on to
        // reset the photo counters and queue the analysis.
        if (!photoOrganizationRunning.compareAndSet(false, true)) {
            if (rebuild) photoRefreshPending.set(true)
            return false
        }
        photoPhase = "preparing"
        photoTotal = 0
        photoAnalyzed = 0
        photoCached = 0
        photoFailed = 0
        photoGroupCount = 0
        photoStartedAt = System.currentTimeMillis()
        photoFinishedAt = 0L
        photoError = ""
        // Counting the analysis as an active user keeps the database open until it ends, even if
        // detach happens meanwhile. Each exit path decrements the count exactly once.
        activeSearches.incrementAndGet()
        emitStatus()
        return try {
            similarityExecutor.execute {
                try {
                    photoSimilarityAnalyzer.load(rebuild, ::updatePhotoProgress, ::awaitPhotoWorkload)
                } catch (_: InterruptedException) {
                    // Interruption comes from detach calling shutdownNow. The interrupt flag is
                    // restored and the pass is marked cancelled with a fixed message, while other
                    // failures and memory exhaustion end it as "error".
                    Thread.currentThread().interrupt()
                    photoPhase = "cancelled"
                    photoError = "\u7167\u7247\u6574\u7406\u5df2\u53d6\u6d88\u3002"
                } catch (_: Exception) {
                    photoPhase = "error"
                    photoError = "\u7167\u7247\u6574\u7406\u9047\u5230\u95ee\u9898\uff0c\u53ef\u4ee5\u7a0d\u540e\u7ee7\u7eed\u3002"
                } catch (_: OutOfMemoryError) {
                    photoPhase = "error"
                    photoError = "\u8bbe\u5907\u5185\u5b58\u4e0d\u8db3\uff0c\u7167\u7247\u6574\u7406\u5df2\u6682\u505c\u3002"
                } finally {
                    // The running flag is cleared before emitting so the final status shows the
                    // pass as finished. The count is decremented before maybeCloseDatabase so that
                    // a detached engine can close here.
                    photoFinishedAt = System.currentTimeMillis()
                    photoOrganizationRunning.set(false)
                    emitStatus()
                    activeSearches.decrementAndGet()
                    maybeCloseDatabase()
                    // A request recorded during this pass or during indexing starts one fresh
                    // pass, but only when no scan is running and the engine is still attached.
                    if (photoRefreshPending.get() && !running.get() && attached.get()) {
                        photoRefreshPending.set(false)
                        startPhotoOrganization()
                    }
                }
            }
            true
        } catch (_: RejectedExecutionException) {
            // The queue was rejected after shutdown: the count and flag are released and the
            // failure is reported so the next request is not blocked.
            activeSearches.decrementAndGet()
            photoOrganizationRunning.set(false)
            photoPhase = "error"
            photoError = "\u672c\u5730\u7167\u7247\u6574\u7406\u670d\u52a1\u6682\u4e0d\u53ef\u7528\u3002"
            photoFinishedAt = System.currentTimeMillis()
            emitStatus()
            maybeCloseDatabase()
            false
        }
    }

    /**
     * Bumping the generation and clearing both caches makes the next grouping request recompute.
     * The same sequence runs after every flushed batch and every path removal.
     */
    fun invalidatePhotoGroups() {
        photoSimilarityAnalyzer.generation.incrementAndGet()
        photoSimilarityAnalyzer.cachedGroups = null
        photoSimilarityAnalyzer.cachedIndex = null
        personFaceAnalyzer.invalidate()
        if (!peopleOrganizationRunning.get()) peoplePhase = "waiting"
    }

    /**
     * Empty until a photo pass has filled the cache, and empty again after any invalidation.
     */
    fun photoGroupsSnapshot(): List<Map<String, Any>> = photoSimilarityAnalyzer.cachedGroups ?: emptyList()

    fun peopleGroupsSnapshot(): List<Map<String, Any?>> = personFaceAnalyzer.cachedGroupsSnapshot()

    fun isPhotoOrganizationRunning(): Boolean = photoOrganizationRunning.get()
    fun isPeopleOrganizationRunning(): Boolean = peopleOrganizationRunning.get()

    fun isRunning(): Boolean = running.get()

    /**
     * Unlike photo organization, this is refused outright while indexing runs or a pass is active;
     * nothing is queued for later.
     */
    fun startPeopleOrganization(rebuild: Boolean = false): Boolean {
        if (!attached.get() || running.get() || !peopleOrganizationRunning.compareAndSet(false, true)) return false
        peoplePhase = "preparing"
        peopleTotal = 0
        peopleAnalyzed = 0
        peopleCached = 0
        peopleFailed = 0
        peopleGroupCount = 0
        peopleStartedAt = System.currentTimeMillis()
        peopleFinishedAt = 0L
        peopleError = ""
        activeSearches.incrementAndGet()
        emitStatus()
        return try {
            // Shares the similarity thread with photo organization, so a people pass queued behind
            // a photo pass waits for it to finish.
            similarityExecutor.execute {
                try {
                    personFaceAnalyzer.groups(
                        force = rebuild,
                        onProgress = ::updatePeopleProgress,
                        onStage = ::awaitPeopleWorkload,
                    )
                } catch (_: InterruptedException) {
                    // Cancellation here comes only from thread interruption, that is, from detach;
                    // the cancelled flag used by the indexer is never checked.
                    Thread.currentThread().interrupt()
                    peoplePhase = "cancelled"
                    peopleError = "People analysis was cancelled."
                } catch (_: Exception) {
                    peoplePhase = "error"
                    peopleError = "People analysis could not be completed."
                } catch (_: OutOfMemoryError) {
                    peoplePhase = "error"
                    peopleError = "People analysis paused because the device is low on memory."
                } finally {
                    // Same ordering as the photo pass: the flag is cleared, status is emitted, the
                    // count is released, and then the database may close.
                    peopleFinishedAt = System.currentTimeMillis()
                    peopleOrganizationRunning.set(false)
                    emitStatus()
                    activeSearches.decrementAndGet()
                    maybeCloseDatabase()
                }
            }
            true
        } catch (_: RejectedExecutionException) {
            activeSearches.decrementAndGet()
            peopleOrganizationRunning.set(false)
            peoplePhase = "error"
            peopleError = "The local people-analysis service is unavailable."
            peopleFinishedAt = System.currentTimeMillis()
            emitStatus()
            maybeCloseDatabase()
            false
        }
    }

    /**
     * Runs the whole scan on the indexer thread. Files whose extraction finished are flushed even
     * on cancel or error, except after memory exhaustion. Rows for vanished files are deleted only
     * when every directory was read, because an unreadable directory would otherwise make its
     * files look deleted. The final phase is decided under completionLock.
     */
    private fun runIndex() {
        val scanId = nextScanId()
        val batch = ArrayList<UpsertCommand>(MUTATION_BATCH_SIZE)
        var extractor: TextExtractor? = null
        var stable = true
        var outOfMemory = false
        try {
            // This map starts with every indexed path; processFile removes each path it finds, so
            // whatever remains after all roots have been walked is what no longer exists.
            val existingIndex = database.indexedFingerprints()
            // Paths that have an index_failures row; processFile refreshes or clears those rows as
            // it meets the paths again.
            val pending = database.pendingFailurePaths().toMutableSet()
            storedFiles.set(existingIndex.size.toLong())
            phase = "scanning"
            emitStatus()
            // The extractor receives a cancel check, so a long extraction can stop on a cancel
            // request or an interrupt without waiting for the next file.
            val textExtractor = TextExtractor(context) { cancelled.get() || Thread.currentThread().isInterrupted }
            extractor = textExtractor
            val roots = storageRoots()
            // Having no readable root ends the scan as "error" through the generic exception
            // handler.
            if (roots.isEmpty()) {
                throw IllegalStateException("No readable shared storage volume")
            }
            for (root in roots) {
                ensureActive()
                // scanRoot is called before the && so that every root is still walked after an
                // earlier one came back incomplete.
                stable = scanRoot(root, scanId, batch, textExtractor, existingIndex, pending) && stable
            }
            // The last partial batch is written before deletion, so rows for files just indexed
            // exist before the removal of unseen paths.
            flushMutations(batch)
            ensureActive()
            if (stable) {
                phase = "finalizing"
                emitStatus()
                // Example: 1000 fingerprints were loaded and 990 paths were seen, so 10 are
                // removed, removed becomes 10 and storedFiles drops by 10. The cancel check lets a
                // long deletion stop part-way.
                val deleted = database.removePaths(existingIndex.keys, ::ensureActive)
                if (deleted > 0) {
                    photoSimilarityAnalyzer.generation.incrementAndGet()
                    photoSimilarityAnalyzer.cachedGroups = null
                    photoSimilarityAnalyzer.cachedIndex = null
                    personFaceAnalyzer.invalidate()
                    if (!peopleOrganizationRunning.get()) peoplePhase = "waiting"
                }
                removed.set(deleted.toLong())
                storedFiles.addAndGet(-deleted.toLong())
                database.completeScan(scanId)
                ensureActive()
            }
            // enumerationComplete means every directory was read. An incomplete walk reports
            // "error", and a complete walk with retryable failures also reports "error" with a
            // retry message.
            enumerationComplete = stable
            if (!stable) {
                phase = "error"
                lastError = "Indexing could not read every shared-storage directory."
            } else if (retryPending.get()) {
                phase = "error"
                lastError = "Some files could not be indexed and will be retried."
            } else {
                phase = "completed"
            }
        } catch (_: QueryException) {
            // QueryException is what ensureActive and the extraction wrapper throw on cancel.
            // Extracted files already in the batch are still saved, and any failure while saving
            // them is ignored.
            enumerationComplete = false
            phase = "cancelled"
            flushMutationsSafely(batch)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            enumerationComplete = false
            phase = "cancelled"
            flushMutationsSafely(batch)
        } catch (_: Exception) {
            enumerationComplete = false
            phase = "error"
            lastError = "Indexing stopped because a local file or database operation failed."
            flushMutationsSafely(batch)
        } catch (_: OutOfMemoryError) {
            // After memory exhaustion the batch is discarded rather than written. The stored-file
            // recount is skipped later for the same reason.
            outOfMemory = true
            enumerationComplete = false
            phase = "error"
            lastError = "Indexing stopped because the device did not have enough free memory."
            batch.clear()
        } finally {
            // The extractor is always closed, even on cancel or memory exhaustion, and a failure
            // while closing is ignored.
            try {
                extractor?.close()
            } catch (_: Exception) {
            }
            currentName = ""
            finishedAt = System.currentTimeMillis()
            // A cancel that arrived at any point overrides the phase. "completed" stands only if
            // the walk was complete, no retry is pending and the completed version was stored;
            // only then is the current storage generation persisted for later change detection.
            synchronized(completionLock) {
                if (cancelled.get()) {
                    phase = "cancelled"
                    enumerationComplete = false
                }
                if (phase == "completed") {
                    if (enumerationComplete && !retryPending.get() && !cancelled.get()) {
                        if (!versionTracker.markIndexed(finishedAt)) {
                            phase = "error"
                            lastError = "The completed index version could not be saved."
                        } else {
                            storageChangeDetector.persistGeneration()
                        }
                    } else {
                        phase = "error"
                        lastError = "The index did not reach a complete terminal state."
                    }
                }
                // running is cleared inside the lock, so a concurrent cancelIndex either affected
                // this decision or sees the scan as already finished.
                running.set(false)
            }
            // The process-wide flag is released only after this engine's flag, so another engine's
            // startIndex cannot begin while this scan is still deciding its outcome.
            PROCESS_INDEX_RUNNING.set(false)
            stopHeartbeat()
            if (!outOfMemory) refreshStoredFileCount()
            // A completed scan starts photo organization. If that is refused because a pass is
            // already running, the pending flag makes that pass rerun over the new index when it
            // ends.
            if (phase == "completed" && !startPhotoOrganization() && photoOrganizationRunning.get()) {
                photoRefreshPending.set(true)
            }
            try {
                emitStatus()
            } catch (_: OutOfMemoryError) {
            }
            // If detach happened during the scan, this is where the database finally closes,
            // provided no search or analysis is still active.
            maybeCloseDatabase()
        }
    }

    /**
     * Walks one root without recursion, using the deque as a stack. Canonical paths, the two
     * visited sets and isInside stop symlink loops, duplicates and escapes out of the root.
     * Returns false if any directory could not be resolved or listed, or any file could not be
     * read, and records each such failure as retryable.
     */
    private fun scanRoot(
        root: File,
        scanId: Long,
        batch: MutableList<UpsertCommand>,
        extractor: TextExtractor,
        existingIndex: MutableMap<String, FileFingerprint>,
        pending: MutableSet<String>,
    ): Boolean {
        // A root that cannot be canonicalized, or is not a readable directory, is counted as
        // failed and makes the whole root incomplete.
        val safeRoot = try {
            root.canonicalFile
        } catch (_: Exception) {
            failed.incrementAndGet()
            recordIndexFailure(root.path, "directory_unreadable", "directory", true, scanId)
            return false
        }
        if (!safeRoot.isDirectory || !safeRoot.canRead()) {
            failed.incrementAndGet()
            recordIndexFailure(safeRoot.path, "directory_unreadable", "directory", true, scanId)
            return false
        }

        var complete = true
        // Directories are queued as found and canonicalized only when taken, so a failure to
        // resolve one marks the walk incomplete without stopping it.
        val directories = ArrayDeque<File>()
        val visitedDirectories = HashSet<String>()
        val visitedFiles = HashSet<String>()
        directories.add(safeRoot)

        while (!directories.isEmpty()) {
            ensureActive()
            // Taking from the end makes the walk depth-first, which keeps the deque small on wide
            // folders.
            val directory = directories.removeLast()
            val safeDirectory = try {
                directory.canonicalFile
            } catch (_: Exception) {
                failed.incrementAndGet()
                recordIndexFailure(directory.path, "directory_unreadable", "directory", true, scanId)
                complete = false
                continue
            }
            // Skipped directories include those resolving outside the root (for example through a
            // symlink), those already visited and those excluded on purpose. These skips do not
            // make the walk incomplete.
            if (!isInside(safeRoot, safeDirectory) ||
                !visitedDirectories.add(safeDirectory.path) ||
                isIntentionallyRestrictedDirectory(safeRoot, safeDirectory)
            ) {
                continue
            }
            // listFiles returns null for an unreadable directory. A SecurityException is treated
            // the same way, recorded as permission_denied and retryable.
            val children = try {
                safeDirectory.listFiles()
            } catch (_: SecurityException) {
                null
            }
            // Any unlisted directory clears complete, which blocks the deletion of unseen paths at
            // the end of the scan.
            if (children == null) {
                failed.incrementAndGet()
                recordIndexFailure(safeDirectory.path, "permission_denied", "directory", true, scanId)
                complete = false
                continue
            }
            for (child in children) {
                ensureActive()
                try {
                    // Subdirectories are only queued here; they are checked for restrictions and
                    // loops when taken from the stack.
                    if (child.isDirectory) {
                        directories.add(child)
                    } else if (child.isFile) {
                        // Files are deduplicated by canonical path, so a file reached through two
                        // links is processed once.
                        val canonical = child.canonicalFile
                        if (isInside(safeRoot, canonical) &&
                            visitedFiles.add(canonical.path)
                        ) {
                            processFile(canonical, scanId, batch, extractor, existingIndex, pending)
                        }
                    }
                } catch (_: SecurityException) {
                    // A per-child failure is recorded with the child's lowercased extension and
                    // marks the root incomplete, but the remaining children are still processed.
                    failed.incrementAndGet()
                    recordIndexFailure(child.path, "permission_denied", child.extension.lowercase(Locale.ROOT), true, scanId)
                    complete = false
                } catch (_: IOException) {
                    failed.incrementAndGet()
                    recordIndexFailure(child.path, "io_error", child.extension.lowercase(Locale.ROOT), true, scanId)
                    complete = false
                }
            }
        }
        return complete
    }

    /**
     * Skips extraction for a file whose size, modification time and extraction version all match
     * its indexed fingerprint. Otherwise it throttles, extracts and re-checks the file, records or
     * clears failures, and queues an upsert.
     */
    private fun processFile(
        file: File,
        scanId: Long,
        batch: MutableList<UpsertCommand>,
        extractor: TextExtractor,
        existingIndex: MutableMap<String, FileFingerprint>,
        pending: MutableSet<String>,
    ) {
        ensureActive()
        scanned.incrementAndGet()
        currentName = file.name.take(MAX_CURRENT_NAME_LENGTH)
        val size = file.length()
        val modifiedAt = file.lastModified()
        val extension = file.extension
        val normalizedExtension = extension.lowercase(Locale.ROOT)
        // Image extensions, video extensions and all others each get their own version value. A
        // change to any of these values makes every stored file of that kind fail the fingerprint
        // check and be extracted again.
        var fileType = when (normalizedExtension.lowercase(Locale.ROOT)) {
            in TextExtractor.imageExtensions -> 15
            in TextExtractor.videoExtensions -> 16
            else -> 5
        }

        // Removing the path marks the file as seen, so finalization will not delete its row.
        // Example: stored size 2048, the same modification time and a matching version give
        // "unchanged" with no extraction.
        val known = existingIndex.remove(file.path)
        if (known != null &&
            known.fileSize == size &&
            known.modifiedAt == modifiedAt &&
            known.extractionVersion == fileType
        ) {
            // An unchanged file that still has a failure row gets that row marked as seen in this
            // scan.
            if (pending.contains(file.path)) {
                val values = ContentValues()
                values.put("last_seen_scan", scanId)
                database.writableDatabase.update("index_failures", values, "path = ?", arrayOf(file.path))
            }
            unchanged.incrementAndGet()
            emitProgressIfNeeded()
            return
        }

        // Pacing applies only to files that will be extracted; unchanged files pass without delay.
        awaitIndexWorkload()
        var failureReason: String? = null
        var retryableFailure = false
        // Cancellation is rethrown, and an interrupt becomes QueryException so that runIndex
        // treats it as a cancel. Memory exhaustion and unknown errors yield an empty, retryable
        // result. Malformed office packages yield a non-retryable one.
        val result = try {
            extractor.extractFile(file, normalizedExtension)
        } catch (error: QueryException) {
            throw error
        } catch (_: InterruptedException) {
            // The interrupt arrives through a blocking call inside extraction, so converting it
            // here keeps one cancellation path in runIndex.
            throw QueryException()
        } catch (_: OutOfMemoryError) {
            failureReason = "memory_pressure"
            retryableFailure = true
            ExtractionResult(
                "",
                "extraction_failed",
                null, null, null, true, 28,
            )
        } catch (error: Exception) {
            // Only office files whose cause chain holds a zip or XML parse error count as
            // malformed. They are counted as failed and stored with a source that will not be
            // retried.
            val deterministicSource = deterministicFailureSource(normalizedExtension, error)
            if (deterministicSource != null) {
                failed.incrementAndGet()
                failureReason = "malformed_document"
                ExtractionResult(
                    "",
                    deterministicSource,
                    null, null, null, false, 28,
                )
            } else {
                failureReason = "extraction_failed"
                retryableFailure = true
                ExtractionResult(
                    "",
                    "extraction_failed",
                    null, null, null, true, 28,
                )
            }
        }
        ensureActive()

        // The file is checked again after extraction. If it vanished, became unreadable, or
        // changed size or time while being read, the result is dropped, counted as skipped,
        // recorded as a retryable file_changed failure, and the scan will end with a retry
        // pending.
        val stableRead = file.isFile &&
            file.canRead() &&
            file.length() == size &&
            file.lastModified() == modifiedAt
        if (!stableRead) {
            skipped.incrementAndGet()
            retryPending.set(true)
            recordIndexFailure(file.path, "file_changed", normalizedExtension, true, scanId)
            known?.let { existingIndex[file.path] = it }
            emitProgressIfNeeded()
            return
        }
        // A failure that needs a retry is always recorded. When only the extraction version
        // differs from the stored fingerprint, the existing row is kept as it is rather than
        // replaced by empty content.
        if (result.retryRequired) {
            failed.incrementAndGet()
            retryPending.set(true)
            recordIndexFailure(
                file.path,
                failureReason ?: failureReasonForSource(result.source),
                normalizedExtension,
                true,
                scanId,
            )
            if (known != null && known.fileSize == size && known.modifiedAt == modifiedAt) {
                skipped.incrementAndGet()
                emitProgressIfNeeded()
                return
            }
            // Storing the retry version, which differs from the three values chosen from the
            // extension, makes the next scan's fingerprint check fail and extract the file again.
            fileType = RETRY_EXTRACTION_VERSION
        } else if (failureReason == null &&
            !result.source.contains("failed")
        ) {
            // A clean extraction removes any earlier failure row, both in the database and in the
            // in-memory pending set.
            database.writableDatabase.delete("index_failures", "path = ?", arrayOf(file.path))
            pending.remove(file.path)
        } else {
            recordIndexFailure(
                file.path,
                failureReason ?: failureReasonForSource(result.source),
                normalizedExtension,
                retryableFailure,
                scanId,
            )
        }
        // Results sourced only from metadata, or marked skipped, are stored but also counted as
        // skipped, so they show in both indexed and skipped.
        if (result.source == "metadata" || result.source.contains("skipped")) {
            skipped.incrementAndGet()
        }

        // The record is only queued here; nothing is written until the batch reaches its size
        // limit or the scan ends.
        batch += UpsertCommand(
            IndexedFileRecord(
                path = requireNotNull(file.path),
                name = requireNotNull(file.name),
                extension = normalizedExtension,
                mimeType = mimeTypeFor(normalizedExtension),
                size = size,
                modifiedAt = modifiedAt,
                content = result.content,
                semanticContent = result.semanticContent,
                capturedAt = result.capturedAt,
                latitude = result.latitude,
                longitude = result.longitude,
                countryCode = result.countryCode,
                countryName = result.countryName,
                countryNameEn = result.countryNameEnglish,
                locationContent = result.locationContent,
                locationDisplayName = result.locationDisplayName,
                visualConcepts = result.visualConcepts,
                imageEmbeddings = result.imageEmbeddings,
                analysis = result.photoAnalysis,
                contentSource = result.source,
                extractionVersion = fileType,
                lastSeenScan = scanId,
                indexedAt = System.currentTimeMillis(),
            ),
        )
        // storedFiles grows only for paths that had no row; re-indexed files replace their own
        // row.
        if (known == null) storedFiles.incrementAndGet()
        indexed.incrementAndGet()
        // Writes after every 256 queued records, which bounds memory use and the size of each
        // transaction.
        flushIfNeeded(batch)
        emitProgressIfNeeded()
    }

    /**
     * Walks the whole cause chain, so a wrapped failure still counts. Example: a docx failing with
     * an IOException caused by a ZipException gives the malformed source; the same failure for a
     * pdf gives null and is retried.
     */
    private fun deterministicFailureSource(extension: String, error: Throwable): String? {
        if (extension !in TextExtractor.officeExtensions) return null
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is ZipException || cause is XmlPullParserException) {
                return "office_xml_failed_malformed"
            }
            cause = cause.cause
        }
        return null
    }

    /**
     * Failure bookkeeping must never end a scan, so every Throwable from the write is ignored. A
     * blank extension is stored as "other".
     */
    private fun recordIndexFailure(
        path: String,
        reason: String,
        extension: String,
        retryable: Boolean,
        scanId: Long,
    ) {
        try {
            database.recordFailure(path, reason, if (extension.isBlank()) "other" else extension, retryable, scanId)
        } catch (_: Throwable) {
        }
    }

    private fun flushIfNeeded(batch: MutableList<UpsertCommand>) {
        if (batch.size >= MUTATION_BATCH_SIZE) flushMutations(batch)
    }

    /**
     * The whole batch commits in one transaction. If any row throws, endTransaction runs without
     * success and rolls back every row, and the exception propagates with the batch left intact.
     * Each record replaces its files row and rebuilds its child rows, so a re-indexed file keeps
     * no stale concepts, embeddings or analysis.
     */
    private fun flushMutations(batch: MutableList<UpsertCommand>) {
        if (batch.isEmpty()) return
        val database = database
        if (batch.isNotEmpty()) {
            val writable = database.writableDatabase
            // Clearing the batch only after the commit means a failed write leaves the records
            // queued for flushMutationsSafely to attempt again on the error path.
            writable.beginTransaction()
            try {
                for (command in batch) {
                    val record = command.record
                    val path = record.path
                    val values = ContentValues()
                    values.put("path", path)
                    values.put("name", record.name)
                    values.put("extension", record.extension)
                    values.put("mime_type", record.mimeType)
                    values.put("size", record.size)
                    values.put("modified_at", record.modifiedAt)
                    values.put("content", record.content)
                    values.put("semantic_content", record.semanticContent)
                    values.put("captured_at", record.capturedAt)
                    val latitude = record.latitude
                    if (latitude == null) {
                        values.putNull("latitude")
                    } else {
                        values.put("latitude", latitude)
                    }
                    val longitude = record.longitude
                    if (longitude == null) {
                        values.putNull("longitude")
                    } else {
                        values.put("longitude", longitude)
                    }
                    values.put("country_code", record.countryCode)
                    values.put("country_name", record.countryName)
                    values.put("country_name_en", record.countryNameEn)
                    values.put("location_content", record.locationContent)
                    values.put("location_display_name", record.locationDisplayName)
                    values.put("content_source", record.contentSource)
                    values.put("extraction_version", record.extractionVersion)
                    values.put("last_seen_scan", record.lastSeenScan)
                    values.put("indexed_at", record.indexedAt)
                    // Replace-on-conflict turns the insert into an upsert for a path that was
                    // already indexed.
                    writable.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                    // Child rows for the path are deleted before the new ones are inserted, so a
                    // file that lost its concepts or embeddings ends with none.
                    writable.delete("visual_concepts", "path = ?", arrayOf(path))
                    writable.delete("image_embeddings", "path = ?", arrayOf(path))
                    writable.delete("photo_analysis", "path = ?", arrayOf(path))
                    writable.delete("photo_best_shot", "path = ?", arrayOf(path))
                    @Suppress("UNCHECKED_CAST")
                    val concepts = VisualConceptRows.flatten(record.visualConcepts) as List<VisualConcept>
                    for (concept in concepts) {
                        val conceptValues = ContentValues()
                        conceptValues.put("path", path)
                        conceptValues.put("concept_id", concept.conceptId)
                        conceptValues.put("alias", concept.alias)
                        conceptValues.put("score", concept.score)
                        writable.insertWithOnConflict("visual_concepts", null, conceptValues, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                    // Each embedding is stored under its own view_index, so one file can hold
                    // several image vectors.
                    for (embedding in record.imageEmbeddings) {
                        val embeddingValues = ContentValues()
                        embeddingValues.put("path", path)
                        embeddingValues.put("view_index", embedding.viewIndex)
                        embeddingValues.put("vector", FileIndexDatabase.encodeVector(embedding.vector))
                        writable.insertWithOnConflict("image_embeddings", null, embeddingValues, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                    val analysis = record.analysis
                    if (analysis != null) {
                        FileIndexDatabase.writePhotoAnalysis(writable, analysis)
                    }
                }
                writable.setTransactionSuccessful()
            } finally {
                writable.endTransaction()
            }
        }
        // Cached photo groups and people results are invalidated after each committed batch,
        // because grouping reads the rows just written.
        photoSimilarityAnalyzer.generation.incrementAndGet()
        photoSimilarityAnalyzer.cachedGroups = null
        photoSimilarityAnalyzer.cachedIndex = null
        personFaceAnalyzer.invalidate()
        if (!peopleOrganizationRunning.get()) peoplePhase = "waiting"
        batch.clear()
    }

    /**
     * Used on the cancel and error paths, so that records already extracted are kept without
     * letting a second failure replace the original outcome.
     */
    private fun flushMutationsSafely(batch: MutableList<UpsertCommand>) {
        try {
            flushMutations(batch)
        } catch (_: Exception) {
        } catch (_: OutOfMemoryError) {
        }
    }

    /**
     * The separator is appended before comparing so that a sibling with a shared prefix does not
     * count. Example: root /storage/emulated/0 does not contain /storage/emulated/01.
     */
    private fun isInside(root: File, candidate: File): Boolean {
        return candidate.path == root.path ||
            candidate.path.startsWith(root.path + File.separator)
    }

    /**
     * The root itself is never restricted. Restricted directories are user-excluded top-level
     * folders and everything under them, hidden folders, folders holding a .nomedia file, and the
     * Android/data and Android/obb trees relative to the root.
     */
    private fun isIntentionallyRestrictedDirectory(root: File, directory: File): Boolean {
        if (directory == root) return false
        val safeDirectory = runCatching { directory.canonicalPath }.getOrDefault(directory.path)
        val excluded = scanScopeStore.prefs
            .getStringSet("excluded_top_level_directories", emptySet())
            .orEmpty()
        // Matching on the separator-suffixed prefix excludes the folder's whole subtree without
        // catching a sibling whose name merely starts the same way.
        if (excluded.any { safeDirectory == it || safeDirectory.startsWith(it + File.separator) }) {
            return true
        }
        // A .nomedia check that throws SecurityException counts as not restricted, so the
        // directory is still walked.
        if (directory.name.startsWith(".") ||
            try {
                File(directory, ".nomedia").isFile
            } catch (_: SecurityException) {
                false
            }
        ) {
            return true
        }
        // Example: with root /storage/emulated/0, the directory /storage/emulated/0/Android/data/x
        // gives "Android/data/x", which starts with "Android/data/" and is skipped.
        val relative = directory.path.removePrefix(root.path).trimStart(File.separatorChar)
        val documentsSegment = "Android" + File.separator + "data"
        val obbSegment = "Android" + File.separator + "obb"
        return relative.equals(documentsSegment, ignoreCase = false) ||
            relative.startsWith(documentsSegment + File.separator) ||
            relative.equals(obbSegment, ignoreCase = false) ||
            relative.startsWith(obbSegment + File.separator)
    }

    /**
     * Emits on every 100th scanned file or after 750 ms since the last progress emission. Example:
     * at scanned=200 it emits even if the last emission was a moment ago.
     */
    private fun emitProgressIfNeeded() {
        val now = System.currentTimeMillis()
        if (scanned.get() % PROGRESS_FILE_INTERVAL == 0L ||
            now - lastProgressEmit >= PROGRESS_TIME_INTERVAL_MS
        ) {
            lastProgressEmit = now
            emitStatus()
        }
    }

    /**
     * PAUSE blocks the indexer in 2000 ms sleeps with phase "thermal_paused" until pacing changes,
     * then restores "scanning". SLOW adds 180 ms before each extraction. The cancel checks around
     * each sleep let a cancel end the wait, and an interrupt during a sleep reaches runIndex as a
     * cancel.
     */
    private fun awaitIndexWorkload() {
        val monitor = workloadController
        ensureActive()
        var pace = monitor.pacing(false)
        // The first query passes false and the queries inside the pause loop pass true.
        if (pace == PacingMode.PAUSE) {
            phase = "thermal_paused"
            emitStatus()
            do {
                ensureActive()
                Thread.sleep(HEARTBEAT_INTERVAL_MS)
                ensureActive()
                pace = monitor.pacing(true)
            } while (pace == PacingMode.PAUSE)
            phase = "scanning"
            emitStatus()
        }
        if (pace == PacingMode.SLOW) {
            Thread.sleep(180L)
            ensureActive()
        }
    }

    /**
     * Progress callback from the people analyzer: copies its counters into the volatile fields and
     * emits. Reaching "completed" clears any earlier error message.
     */
    fun updatePeopleProgress(progress: PeopleOrganizationProgress) {
        peoplePhase = progress.phase
        peopleTotal = progress.total
        peopleAnalyzed = progress.analyzed
        peopleCached = progress.cached
        peopleFailed = progress.failed
        peopleGroupCount = progress.groupCount
        if (progress.phase == "completed") peopleError = ""
        emitStatus()
    }

    /**
     * The photo analyzer's progress callback, mirroring updatePeopleProgress for the photo fields.
     */
    fun updatePhotoProgress(progress: PhotoOrganizationProgress) {
        photoPhase = progress.phase
        photoTotal = progress.total
        photoAnalyzed = progress.analyzed
        photoCached = progress.cached
        photoFailed = progress.failed
        photoGroupCount = progress.groupCount
        if (progress.phase == "completed") photoError = ""
        emitStatus()
    }

    /**
     * Same pacing as the indexer, but cancellation is only thread interruption, and after a pause
     * the stage name passed in by the analyzer is restored instead of a fixed phase.
     */
    fun awaitPeopleWorkload(phase: String) {
        val monitor = workloadController
        throwIfCancelledPeople()
        var pace = monitor.pacing(false)
        if (pace == PacingMode.PAUSE) {
            peoplePhase = "thermal_paused"
            emitStatus()
            do {
                throwIfCancelledPeople()
                Thread.sleep(HEARTBEAT_INTERVAL_MS)
                throwIfCancelledPeople()
                pace = monitor.pacing(true)
            } while (pace == PacingMode.PAUSE)
            peoplePhase = phase
            emitStatus()
        }
        if (pace == PacingMode.SLOW) {
            Thread.sleep(180L)
            throwIfCancelledPeople()
        }
    }

    /**
     * Pacing hook for the photo analyzer. A thermal pause shows "thermal_paused" and then returns
     * to the analyzer's current stage.
     */
    fun awaitPhotoWorkload(phase: String) {
        val monitor = workloadController
        throwIfCancelledPhoto()
        var pace = monitor.pacing(false)
        if (pace == PacingMode.PAUSE) {
            photoPhase = "thermal_paused"
            emitStatus()
            do {
                throwIfCancelledPhoto()
                Thread.sleep(HEARTBEAT_INTERVAL_MS)
                throwIfCancelledPhoto()
                pace = monitor.pacing(true)
            } while (pace == PacingMode.PAUSE)
            photoPhase = phase
            emitStatus()
        }
        if (pace == PacingMode.SLOW) {
            Thread.sleep(180L)
            throwIfCancelledPhoto()
        }
    }

    private fun throwIfCancelledPhoto() {
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
    }

    private fun throwIfCancelledPeople() {
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
    }

    /**
     * Public so that long database work, such as path removal during finalization, can be
     * cancelled. It throws the same QueryException that runIndex treats as a cancel.
     */
    fun ensureActive() {
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw QueryException()
    }

    /**
     * Office, text-like and data formats map to fixed types. Anything else asks the platform
     * MimeTypeMap and falls back to application/octet-stream.
     */
    private fun mimeTypeFor(extension: String): String = when (extension) {
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        "md", "log", "yaml", "yml" -> "text/plain"
        "json" -> "application/json"
        "csv" -> "text/csv"
        "xml" -> "application/xml"
        else -> MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    /**
     * Checks run in order and the first match wins. Example: a source containing both "clip" and
     * "ocr" gives visual_model_failed.
     */
    private fun failureReasonForSource(source: String): String = when {
        source.contains("model", ignoreCase = true) ||
            source.contains("clip", ignoreCase = true) -> "visual_model_failed"
        source.contains("ocr", ignoreCase = true) -> "ocr_failed"
        source.contains("pdf", ignoreCase = true) -> "pdf_failed"
        source.contains("office", ignoreCase = true) -> "document_failed"
        else -> "extraction_failed"
    }

    private fun storageRoots(): List<File> {
        return scanScopeStore.getStorageRoots()
    }

    /**
     * The callback runs on the search thread and is skipped once detached, and it is never called
     * if the engine was already detached at entry. Visual candidates are looked up only when the
     * lowercased type filter is all, image or video.
     */
    fun searchAsync(
        query: String,
        page: Int,
        pageSize: Int,
        typeFilter: String,
        dateFilter: String,
        locationFilter: String,
        includeLivePhotoVideos: Boolean,
        callback: (Map<String, Any>?, SearchFailure?) -> Unit,
    ) {
        if (!attached.get()) return
        // The count is raised before submitting, so a detach in between cannot close the database
        // under the queued task.
        activeSearches.incrementAndGet()
        try {
            searchExecutor.execute {
                try {
                    val semanticCandidates = semanticCandidates(
                        query,
                        typeFilter.lowercase(Locale.ROOT) in VISUAL_SEARCH_FILTERS,
                        includeLivePhotoVideos,
                    )
                    val result = database.search(
                        query,
                        page,
                        pageSize,
                        typeFilter,
                        dateFilter,
                        locationFilter,
                        includeLivePhotoVideos,
                        semanticCandidates,
                    )
                    // Both the visual candidate lookup and the database query run on the same
                    // worker, so a slow text encoding delays later searches too.
                    if (attached.get()) callback(result, null)
                } catch (error: Exception) {
                    if (attached.get()) callback(null, searchFailure(error))
                } finally {
                    activeSearches.decrementAndGet()
                    maybeCloseDatabase()
                }
            }
        } catch (_: RejectedExecutionException) {
            // The search thread was shut down by detach; the caller gets INDEX_UNAVAILABLE if
            // still attached, and the count is released.
            activeSearches.decrementAndGet()
            if (attached.get()) {
                callback(null, SearchFailure("INDEX_UNAVAILABLE", "The local search worker is unavailable."))
            }
            maybeCloseDatabase()
        }
    }

    /**
     * Same lifecycle as searchAsync. Visual candidates are used when any requested type is in the
     * visual filter set, compared without lowercasing.
     */
    fun searchGroupedAsync(
        query: String,
        sort: String,
        types: List<String>,
        locationFilter: String,
        includeLivePhotoVideos: Boolean,
        callback: (Map<String, Any>?, SearchFailure?) -> Unit,
    ) {
        if (!attached.get()) return
        activeSearches.incrementAndGet()
        try {
            searchExecutor.execute {
                try {
                    val semanticCandidates = semanticCandidates(
                        query,
                        types.any { it in VISUAL_SEARCH_FILTERS },
                        includeLivePhotoVideos,
                    )
                    val groups = database.searchGrouped(
                        query,
                        sort,
                        types,
                        locationFilter,
                        includeLivePhotoVideos,
                        semanticCandidates,
                    )
                    if (attached.get()) callback(groups, null)
                } catch (error: Exception) {
                    if (attached.get()) callback(null, searchFailure(error))
                } finally {
                    activeSearches.decrementAndGet()
                    maybeCloseDatabase()
                }
            }
        } catch (_: RejectedExecutionException) {
            activeSearches.decrementAndGet()
            if (attached.get()) {
                callback(null, SearchFailure("INDEX_UNAVAILABLE", "The local search worker is unavailable."))
            }
            maybeCloseDatabase()
        }
    }

    /**
     * Runs the overview query on the search thread with the same count, callback and rejection
     * handling as the other searches.
     */
    fun quickSearchOverviewAsync(callback: (Map<String, Any>?, SearchFailure?) -> Unit) {
        if (!attached.get()) return
        activeSearches.incrementAndGet()
        try {
            searchExecutor.execute {
                try {
                    val result = database.quickSearchOverview()
                    if (attached.get()) callback(result, null)
                } catch (error: Exception) {
                    if (attached.get()) callback(null, searchFailure(error))
                } finally {
                    activeSearches.decrementAndGet()
                    maybeCloseDatabase()
                }
            }
        } catch (_: RejectedExecutionException) {
            activeSearches.decrementAndGet()
            if (attached.get()) {
                callback(null, SearchFailure("INDEX_UNAVAILABLE", "The local search worker is unavailable."))
            }
            maybeCloseDatabase()
        }
    }

    /**
     * Returns no candidates when images were not requested or no embedding is stored. Otherwise
     * the parsed non-concept terms are joined and encoded only if: the query is not location-only,
     * no term matches any stored location text, and every letter is Latin. Example: a query in
     * Cyrillic letters only gives no candidates.
     */
    private fun semanticCandidates(
        query: String,
        searchImages: Boolean,
        includeLivePhotoVideos: Boolean = true,
    ): List<SemanticCandidate> {
        // The embedding probe avoids parsing and encoding when no image has an embedding.
        if (!searchImages ||
            database.readableDatabase.rawQuery("SELECT 1 FROM image_embeddings LIMIT 1", null).use { !it.moveToFirst() }
        ) {
            return emptyList()
        }
        // visualQueryTranslator is created on first access and then reused.
        val translation = database.visualQueryTranslator.value.parse(query, includeLivePhotoVideos)
        val terms = translation.tokens as List<SearchQueryToken>
        // Only free-text terms that are not place names are encoded for image similarity.
        val translatedQuery = terms
            .takeIf { !translation.locationOnly && it.isNotEmpty() && it.any { term -> !term.isConcept } }
            ?.takeIf { evidence ->
                evidence.none { term ->
                    !term.isConcept && !term.value.isBlank() &&
                        database.readableDatabase.rawQuery(
                            "SELECT 1 FROM files WHERE location_content LIKE ? ESCAPE '\\' COLLATE NOCASE LIMIT 1",
                            arrayOf("%" + FileIndexDatabase.escapeLike(term.value) + "%"),
                        ).use { it.moveToFirst() }
                }
            }
            ?.joinToString(" ") { it.value }
            ?.takeIf { text ->
                text.any { it.isLetter() } &&
                    text.all { !it.isLetter() || Character.UnicodeScript.of(it.code) == Character.UnicodeScript.LATIN }
            }
        // Any failed condition leaves translatedQuery null, and the search proceeds without visual
        // candidates.
        val encodedQuery = translatedQuery ?: return emptyList()
        try {
            // The encoder is created once and reused across searches.
            val encoder = textEncoder ?: ClipTextEncoder(requireNotNull(context.applicationContext))
                .also { textEncoder = it }
            val vector = encoder.encodeText(encodedQuery)
            if (vector != null) {
                return database.imageMatches(vector)
            }
        } catch (_: Exception) {
            // LinkageError is caught as well as Exception, so a missing native library only
            // disables visual matching. The encoder is closed and dropped so that the next search
            // tries a new one.
            textEncoder?.close()
            textEncoder = null
        } catch (_: LinkageError) {
            textEncoder?.close()
            textEncoder = null
        }
        return emptyList()
    }

    /**
     * Maps a locked database to DB_BUSY, a database that cannot be opened to INDEX_UNAVAILABLE,
     * and any other error to SEARCH_FAILED.
     */
    private fun searchFailure(error: Exception): SearchFailure {
        return when (error) {
            is SQLiteDatabaseLockedException -> SearchFailure("DB_BUSY", "The local search index is busy updating. Please retry shortly.")
            is SQLiteCantOpenDatabaseException -> SearchFailure("INDEX_UNAVAILABLE", "The local search index is temporarily unavailable.")
            else -> SearchFailure("SEARCH_FAILED", "The local search index could not be queried.")
        }
    }

    /**
     * Checks, in order: attached, a non-blank path, canonicalization, inside a storage root, an
     * indexed row, and that the file exists, is readable and still matches the indexed size and
     * time. Each failure throws its own SearchException code. The action runs while counted as
     * active, so the database stays open through it.
     */
    fun <T> withResolvedIndexedFile(logicalPath: String, action: (ResolvedIndexedFile) -> T): T {
        activeSearches.incrementAndGet()
        try {
            if (!attached.get()) {
                throw SearchException("PREVIEW_UNAVAILABLE", "The preview service is unavailable.")
            }
            if (logicalPath.isBlank()) {
                throw SearchException("INVALID_PATH", "A non-empty indexed file path is required.")
            }
            // Canonicalizing first means "..", symlinks and duplicate separators cannot reach a
            // file outside the roots or dodge the index lookup.
            val requested = try {
                File(logicalPath).canonicalFile
            } catch (_: Exception) {
                throw SearchException("INVALID_PATH", "The file path is invalid.")
            }
            // The root check runs before the database is touched, so paths outside shared storage
            // never reach a query.
            if (!isPathInSharedStorage(requested.path)) {
                throw SearchException("OUTSIDE_STORAGE", "The file is outside the indexed shared storage.")
            }
            val indexed = try {
                database.indexedFile(requested.path)
            } catch (_: Exception) {
                throw SearchException("PREVIEW_UNAVAILABLE", "The local index could not be read.")
            } ?: throw SearchException("NOT_INDEXED", "The file is no longer present in the local index.")
            // The file checks come after the index lookup, so a vanished file still in the index
            // gives FILE_MISSING rather than NOT_INDEXED.
            if (!requested.isFile) throw SearchException("FILE_MISSING", "The file has been moved or deleted.")
            if (!requested.canRead()) throw SearchException("FILE_UNREADABLE", "The file cannot be read.")
            // The size or time must match exactly; any change since indexing gives INDEX_STALE
            // rather than a preview built from outdated text.
            if (requested.length() != indexed.size || requested.lastModified() != indexed.modifiedAt) {
                throw SearchException("INDEX_STALE", "The file changed after it was indexed.")
            }
            // Any exception from the action propagates unchanged, and the active count is still
            // released.
            return action(ResolvedIndexedFile(requested, indexed))
        } finally {
            activeSearches.decrementAndGet()
            maybeCloseDatabase()
        }
    }

    fun <T> withResolvedIndexedTextChunk(
        logicalPath: String,
        textStart: Int,
        maxCodePoints: Int,
        action: (ResolvedIndexedFile, IndexedPreviewTextChunk) -> T,
    ): T = withResolvedIndexedFile(logicalPath) { requested ->
        val safeStart = textStart.coerceAtLeast(0)
        // SQLite substr is 1-based, hence safeStart + 1. Example: textStart 0 and maxCodePoints
        // 500 become substr(content, 1, 500). A negative start becomes 0, and a non-positive
        // maximum becomes 1.
        val safeMaxCodePoints = maxCodePoints.coerceAtLeast(1)
        val chunk = database.readableDatabase.rawQuery(
            "SELECT substr(content, ?, ?), length(content), content_source FROM files WHERE path = ? LIMIT 1",
            arrayOf((safeStart + 1).toString(), safeMaxCodePoints.toString(), requested.record.path),
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                val contentChunk = (cursor.getString(0) ?: "")
                // The returned values are the code point count of the chunk, the total content
                // length reported by SQLite with negatives clamped to 0, the text itself and the
                // content source.
                val contentLength = cursor.getInt(1).takeIf { it >= 0 } ?: 0
                IndexedPreviewTextChunk(
                    contentChunk.codePointCount(0, contentChunk.length),
                    contentLength,
                    contentChunk,
                    cursor.getString(2) ?: "",
                )
            }
        }
        // The row can disappear between resolution and this query, which gives NOT_INDEXED.
        action(requested, chunk ?: throw SearchException("NOT_INDEXED", "The file is no longer indexed."))
    }

    /**
     * Clears per-scan counters and messages only; phase, startedAt and storedFiles are set by the
     * caller or carried over.
     */
    private fun resetStatus() {
        scanned.set(0L)
        indexed.set(0L)
        unchanged.set(0L)
        skipped.set(0L)
        failed.set(0L)
        removed.set(0L)
        retryPending.set(false)
        currentName = ""
        finishedAt = 0L
        enumerationComplete = false
        lastError = ""
        lastProgressEmit = 0L
        heartbeatAt = 0L
    }

    /**
     * The lock serializes emissions from the indexer, the heartbeat and the analyzer threads, so
     * the sequence number and the callback order agree.
     */
    private fun emitStatus() {
        synchronized(statusPublishLock) {
            heartbeatAt = System.currentTimeMillis()
            statusSequence.incrementAndGet()
            if (attached.get()) eventCallback(getStatus())
        }
    }

    /**
     * Builds a fresh snapshot on each call and may query the database and preferences. Example:
     * started 10_000, finished 25_000, so the duration is 15_000 ms. A clock moving backwards
     * gives 0, not a negative duration.
     */
    fun getStatus(): Map<String, Any> {
        val elapsed = when {
            startedAt == 0L -> 0L
            finishedAt > 0L -> finishedAt - startedAt
            else -> System.currentTimeMillis() - startedAt
        }.coerceAtLeast(0L)
        val stored = storedFileCount()
        val indexVersion = versionTracker.readState()
        // Computed only while idle and with files stored. A dirty scan scope, or no recorded
        // generation, means true. Otherwise the current generation is compared with the recorded
        // one, and a generation that cannot be computed counts as no change.
        val changesDetected = if (!running.get()) {
            val preferences = storageChangeDetector.preferences
            if (stored > 0L) {
                if (!preferences.getBoolean("scan_scope_dirty", false)) {
                    val indexedGeneration = preferences.getString("indexed_storage_generation", null)
                    if (indexedGeneration != null) {
                        val currentGeneration = storageChangeDetector.computeGeneration(false)
                        currentGeneration != null && currentGeneration != indexedGeneration
                    } else {
                        true
                    }
                } else {
                    true
                }
            } else {
                false
            }
        } else {
            false
        }
        // The index needs a refresh when a refresh is pending, when the attempted version is above
        // the completed one, or when stored files were built under an older version than the
        // current one.
        val versionOutdated = indexVersion.refreshPending == true ||
            indexVersion.attemptedVersion > indexVersion.completedVersion ||
            (stored > 0L && indexVersion.completedVersion < versionTracker.indexVersion)
        val needsRefresh = versionOutdated || changesDetected
        // If this engine has not finished a scan, the newest indexed_at in the database stands in
        // for the finish time. An empty index or a query error gives 0.
        val effectiveFinishedAt = when {
            finishedAt > 0L -> finishedAt
            stored > 0L -> {
                try {
                    database.readableDatabase.rawQuery("SELECT MAX(indexed_at) FROM files", null).use { maxAt ->
                        if (maxAt.moveToFirst() && !maxAt.isNull(0)) maxAt.getLong(0) else 0L
                    }
                } catch (_: Exception) {
                    0L
                }
            }
            else -> 0L
        }
        // The photo and people fields appear both at the top level and inside summaryData, with
        // identical values from the same reads.
        val status = mapOf(
            "phase" to phase,
            "running" to running.get(),
            "scanned" to scanned.get(),
            "indexed" to indexed.get(),
            "unchanged" to unchanged.get(),
            "skipped" to skipped.get(),
            "failed" to failed.get(),
            "removed" to removed.get(),
            "storedFiles" to stored,
            "needsRefresh" to needsRefresh,
            "changesDetected" to changesDetected,
            "currentName" to currentName,
            "startedAt" to startedAt,
            "finishedAt" to effectiveFinishedAt,
            "enumerationComplete" to enumerationComplete,
            "message" to lastError,
            "summary" to summaryText(elapsed),
            "summaryData" to mapOf(
                "scanned" to scanned.get(),
                "indexed" to indexed.get(),
                "unchanged" to unchanged.get(),
                "skipped" to skipped.get(),
                "failed" to failed.get(),
                "removed" to removed.get(),
                "storedFiles" to stored,
                "needsRefresh" to needsRefresh,
                "changesDetected" to changesDetected,
                "durationMs" to elapsed,
                "enumerationComplete" to enumerationComplete,
                "attemptedVersion" to indexVersion.attemptedVersion,
                "completedVersion" to indexVersion.completedVersion,
                "photoPhase" to photoPhase,
                "photoRunning" to photoOrganizationRunning.get(),
                "photoTotal" to photoTotal,
                "photoAnalyzed" to photoAnalyzed,
                "photoCached" to photoCached,
                "photoFailed" to photoFailed,
                "photoGroupCount" to photoGroupCount,
                "photoStartedAt" to photoStartedAt,
                "photoFinishedAt" to photoFinishedAt,
                "photoError" to photoError,
                "peoplePhase" to peoplePhase,
                "peopleRunning" to peopleOrganizationRunning.get(),
                "peopleTotal" to peopleTotal,
                "peopleAnalyzed" to peopleAnalyzed,
                "peopleCached" to peopleCached,
                "peopleFailed" to peopleFailed,
                "peopleGroupCount" to peopleGroupCount,
                "peopleStartedAt" to peopleStartedAt,
                "peopleFinishedAt" to peopleFinishedAt,
                "peopleError" to peopleError,
            ),
            "heartbeatAt" to heartbeatAt,
            "sequence" to statusSequence.get(),
            "attemptedVersion" to indexVersion.attemptedVersion,
            "completedVersion" to indexVersion.completedVersion,
            "photoPhase" to photoPhase,
            "photoRunning" to photoOrganizationRunning.get(),
            "photoTotal" to photoTotal,
            "photoAnalyzed" to photoAnalyzed,
            "photoCached" to photoCached,
            "photoFailed" to photoFailed,
            "photoGroupCount" to photoGroupCount,
            "photoStartedAt" to photoStartedAt,
            "photoFinishedAt" to photoFinishedAt,
            "photoError" to photoError,
            "peoplePhase" to peoplePhase,
            "peopleRunning" to peopleOrganizationRunning.get(),
            "peopleTotal" to peopleTotal,
            "peopleAnalyzed" to peopleAnalyzed,
            "peopleCached" to peopleCached,
            "peopleFailed" to peopleFailed,
            "peopleGroupCount" to peopleGroupCount,
            "peopleStartedAt" to peopleStartedAt,
            "peopleFinishedAt" to peopleFinishedAt,
            "peopleError" to peopleError,
        )
        return status
    }

    /**
     * Combines the current status with directory inclusion counts and failure summaries. An error
     * reading failures is treated as no failures.
     */
    fun indexDiagnostics(): Map<String, Any?> {
        val status = getStatus()
        val directories = scanScopeStore.collectScanFiles()
        val failures = runCatching { database.failureSummaries() }
            .getOrDefault(emptyList())
        val summary = mapOf(
            "storedFiles" to status["storedFiles"],
            "needsRefresh" to status["needsRefresh"],
            "changesDetected" to status["changesDetected"],
            "lastScanFailed" to status["failed"],
            "lastScanSkipped" to status["skipped"],
            "lastScanRemoved" to status["removed"],
            "finishedAt" to status["finishedAt"],
            "includedDirectoryCount" to directories.count { it.included },
            "excludedDirectoryCount" to directories.count { !it.included },
            "failureCount" to failures.sumOf { it.count },
            "retryableFailureCount" to failures.sumOf { it.retryableCount },
            "failures" to failures.map { failure ->
                mapOf(
                    "reason" to failure.reason,
                    "fileType" to failure.fileType,
                    "count" to failure.count,
                    "retryableCount" to failure.retryableCount,
                )
            },
        )
        return summary
    }

    /**
     * Returns the stored MIME type for an indexed path, or null when the path is not indexed or
     * the query fails.
     */
    fun mimeTypeForPath(path: String): String? {
        return try {
            database.readableDatabase.query(
                "files",
                arrayOf("mime_type"),
                "path = ?",
                arrayOf(path),
                null,
                null,
                null,
                "1",
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Any query failure counts as not indexed.
     */
    fun isIndexedPath(path: String): Boolean {
        return try {
            database.readableDatabase.rawQuery(
                "SELECT 1 FROM files WHERE path = ? LIMIT 1",
                arrayOf(path),
            ).use { it.moveToFirst() }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The path is canonicalized before the root check, so a symlink or ".." inside a root that
     * leads outside it is rejected. Any exception counts as outside.
     */
    fun isPathInSharedStorage(path: String): Boolean {
        return try {
            val target = File(path).canonicalFile
            storageRoots().any { root -> isInside(root, target) }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Runs on the caller's thread and may be stopped by interrupting it. Cached groups are
     * invalidated and the stored count refreshed even when nothing was removed. Returns the count
     * reported by removePaths.
     */
    fun removeIndexedPaths(paths: Collection<String>): Int {
        if (paths.isEmpty()) return 0
        activeSearches.incrementAndGet()
        try {
            val changed = database.removePaths(paths) {
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
            }
            photoSimilarityAnalyzer.generation.incrementAndGet()
            photoSimilarityAnalyzer.cachedGroups = null
            photoSimilarityAnalyzer.cachedIndex = null
            personFaceAnalyzer.invalidate()
            if (!peopleOrganizationRunning.get()) peoplePhase = "waiting"
            refreshStoredFileCount()
            emitStatus()
            return changed
        } finally {
            activeSearches.decrementAndGet()
            maybeCloseDatabase()
        }
    }

    /**
     * Suggests unassigned faces for an identity and lists the faces excluded from it. Each
     * candidate face from a photo the identity does not already hold is scored by dot products
     * against the identity's faces. Only the best face per photo is kept, and at most 120
     * suggestions are returned. A blank id gives empty lists.
     */
    fun personPhotoManagement(identityId: String): Map<String, Any> =
        withPersonDatabaseChange {
            val database = database
            if (identityId.isBlank()) {
                mapOf("suggestions" to emptyList<Any>(), "removed" to emptyList<Any>())
            } else {
                // Faces are read in descending quality order, and ownPaths collects every photo
                // already assigned, so faces from those photos are never suggested.
                val embeddings = mutableListOf<FloatArray>()
                val ownPaths = mutableSetOf<String>()
                database.readableDatabase.rawQuery(
                    "SELECT path, embedding FROM person_faces WHERE identity_id = ? AND excluded = 0 ORDER BY quality_score DESC",
                    arrayOf(identityId),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        FileIndexDatabase.decodeVector(cursor.getBlob(1))?.let(embeddings::add)
                        ownPaths += cursor.getString(0)
                    }
                }
                val best = linkedMapOf<String, FaceOption>()
                if (embeddings.isNotEmpty()) {
                    database.readableDatabase.rawQuery(
                        """
                        SELECT pf.face_id, pf.path, f.name, f.size, f.modified_at, f.captured_at,
                               pf.quality_score, pf.bound_left, pf.bound_top,
                               pf.bound_right, pf.bound_bottom, pf.embedding
                        FROM person_faces pf
                        JOIN files f ON f.path = pf.path
                        WHERE pf.identity_id = '' AND pf.excluded = 0
                        ORDER BY pf.quality_score DESC, pf.face_id
                        """.trimIndent(),
                        null,
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            if (cursor.getString(1) in ownPaths) continue
                            val embedding = FileIndexDatabase.decodeVector(cursor.getBlob(11)) ?: continue
                            // Compare against the identity's faces and keep the three closest matches.
                            val scores = embeddings.asSequence()
                                .map { known ->
                                    var dot = 0f
                                    // When two vectors differ in length, only their shared leading
                                    // elements are multiplied.
                                    for (index in 0 until minOf(known.size, embedding.size)) {
                                        dot += known[index] * embedding[index]
                                    }
                                    dot
                                }
                                .sortedDescending()
                                .take(3)
                                .toList()
                            val top = scores.firstOrNull() ?: continue
                            val average = scores.average().toFloat()
                            // A candidate needs its best match at 0.47 or more and the average of
                            // up to three best matches at 0.36 or more.
                            if (top < 0.47f || average < 0.36f) continue
                            // Example: matches 0.6, 0.5 and 0.4 give an average of 0.5 and a top
                            // of 0.6, so the score is 0.15 + 0.42 = 0.57.
                            val score = average * 0.3f + top * 0.7f
                            val candidate = FaceOption(
                                cursor.getLong(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getLong(3),
                                cursor.getLong(4),
                                cursor.getLong(5),
                                cursor.getDouble(6),
                                cursor.getDouble(7),
                                cursor.getDouble(8),
                                cursor.getDouble(9),
                                cursor.getDouble(10),
                                score,
                            )
                            // When a photo has several candidate faces, only the highest-scoring
                            // one is kept, and its place in the map is set by the first face seen
                            // from that photo.
                            val current = best[candidate.path]
                            if (current == null || candidate.matchScore > current.matchScore) {
                                best[candidate.path] = candidate
                            }
                        }
                    }
                }
                val suggestions = best.values
                    .sortedByDescending { it.matchScore }
                    .take(120)
                // Excluded faces are listed with a fixed match score of 1 and reduced to one face
                // per photo, keeping the highest-quality face because rows arrive ordered by
                // quality.
                val removed = mutableListOf<FaceOption>()
                database.readableDatabase.rawQuery(
                    """
                    SELECT pf.face_id, pf.path, f.name, f.size, f.modified_at, f.captured_at,
                           pf.quality_score, pf.bound_left, pf.bound_top,
                           pf.bound_right, pf.bound_bottom
                    FROM person_faces pf
                    JOIN files f ON f.path = pf.path
                    WHERE pf.identity_id = ? AND pf.excluded = 1
                    ORDER BY pf.quality_score DESC, pf.face_id
                    """.trimIndent(),
                    arrayOf(identityId),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        removed += FaceOption(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getLong(3),
                            cursor.getLong(4),
                            cursor.getLong(5),
                            cursor.getDouble(6),
                            cursor.getDouble(7),
                            cursor.getDouble(8),
                            cursor.getDouble(9),
                            cursor.getDouble(10),
                            1f,
                        )
                    }
                }
                mapOf(
                    "suggestions" to suggestions.map(FaceOption::toMap),
                    "removed" to removed
                        .distinctBy(FaceOption::path)
                        .map(FaceOption::toMap),
                )
            }
        }

    /**
     * Un-excludes the identity's faces in the given photos and locks their assignment. Only rows
     * currently excluded for this identity change, so faces from other identities are untouched.
     * Returns the number of rows updated; a blank id or no paths gives 0.
     */
    fun restorePhotosToPersonIdentity(identityId: String, paths: Collection<String>): Int =
        withPersonDatabaseChange {
            val database = database
            if (identityId.isBlank() || paths.isEmpty()) return@withPersonDatabaseChange 0
            val writable = database.writableDatabase
            var restored = 0
            writable.beginTransaction()
            try {
                // Chunks of 500 paths keep each statement's bound parameters bounded: 500
                // placeholders plus the identity id.
                paths.distinct().chunked(500).forEach { entry ->
                    @Suppress("UNCHECKED_CAST")
                    val chunk = entry as List<String>
                    val placeholders = chunk.joinToString(",") { "?" }
                    val values = ContentValues().apply {
                        put("excluded", 0)
                        put("assignment_locked", 1)
                    }
                    restored += writable.update(
                        "person_faces",
                        values,
                        "identity_id = ? AND excluded = 1 AND path IN ($placeholders)",
                        (listOf(identityId) + chunk).toTypedArray(),
                    )
                }
                writable.setTransactionSuccessful()
            } finally {
                writable.endTransaction()
            }
            restored
        }

    /**
     * Runs only once. The cancel flag stops a running scan at its next check. The index executor
     * is only shut down, so runIndex still completes its finally block, while search and analysis
     * threads are interrupted. The database closes now if nothing is active, and otherwise when
     * the last active caller finishes.
     */
    fun detach() {
        if (!attached.compareAndSet(true, false)) return
        cancelled.set(true)
        // shutdown lets the running scan finish its final bookkeeping; shutdownNow would interrupt
        // it part-way through.
        indexExecutor.shutdown()
        searchExecutor.shutdownNow()
        similarityExecutor.shutdownNow()
        heartbeatFuture?.cancel(false)
        heartbeatExecutor.shutdownNow()
        maybeCloseDatabase()
    }

    /**
     * Called at the end of every counted activity. Whichever caller first sees the engine
     * detached, no scan running and no active users closes the encoder, both analyzers and the
     * database; the compareAndSet makes this happen once.
     */
    private fun maybeCloseDatabase() {
        if (!attached.get() &&
            !running.get() &&
            activeSearches.get() == 0 &&
            databaseClosed.compareAndSet(false, true)
        ) {
            textEncoder?.close()
            textEncoder = null
            photoSimilarityAnalyzer.close()
            personFaceAnalyzer.close()
            database.close()
        }
    }

    /**
     * Multiplying milliseconds by 1000 leaves room for a per-process sequence. Example: time 5_000
     * and sequence 7 give 5_000_007, so scans started in the same millisecond still get different
     * ids.
     */
    private fun nextScanId(): Long {
        return System.currentTimeMillis() * 1_000L +
            (SCAN_SEQUENCE.incrementAndGet() % 1_000L)
    }

    /**
     * Failures are ignored and the last known count is kept.
     */
    private fun refreshStoredFileCount() {
        try {
            storedFiles.set(database.fileCount())
        } catch (_: Exception) {
        } catch (_: OutOfMemoryError) {
        }
    }

    /**
     * While idle, each call re-reads the count from the database and caches it, falling back to
     * the cached value on error. While a scan runs, the counter kept by the indexer is used, and
     * the database is read only if the count is still unknown. The compareAndSet then never
     * overwrites a value the indexer has set.
     */
    private fun storedFileCount(): Long {
        if (!running.get()) {
            return try {
                database.fileCount().also(storedFiles::set)
            } catch (_: Exception) {
                storedFiles.get().coerceAtLeast(0L)
            } catch (_: OutOfMemoryError) {
                storedFiles.get().coerceAtLeast(0L)
            }
        }
        val cached = storedFiles.get()
        if (cached >= 0L) return cached
        return try {
            database.fileCount().also { storedFiles.compareAndSet(-1L, it) }
        } catch (_: Exception) {
            0L
        } catch (_: OutOfMemoryError) {
            0L
        }
    }

    /**
     * Counts the action as an active user and invalidates the people analyzer only after the
     * action returns normally. An exception skips the invalidation but still releases the count.
     */
    private fun <T> withPersonDatabaseChange(action: () -> T): T {
        activeSearches.incrementAndGet()
        try {
            val result = action()
            personFaceAnalyzer.invalidate()
            return result
        } finally {
            activeSearches.decrementAndGet()
            maybeCloseDatabase()
        }
    }

    /**
     * The name is trimmed and cut to 40 characters, and an empty name is accepted. Returns true
     * only when an identity row with that id existed.
     */
    fun renamePersonIdentity(identityId: String, name: String): Boolean = withPersonDatabaseChange {
        val database = database
        val trimmedName = name.trim().take(40)
        if (identityId.isBlank()) return@withPersonDatabaseChange false
        val writable = database.writableDatabase
        var changed = false
        writable.beginTransaction()
        try {
            val values = ContentValues().apply {
                put("name", trimmedName)
                put("updated_at", System.currentTimeMillis())
            }
            changed = writable.update("person_identities", values, "identity_id = ?", arrayOf(identityId)) > 0
            // Lock the identity's current faces once it has been renamed.
            if (changed) {
                val locked = ContentValues().apply { put("assignment_locked", 1) }
                writable.update("person_faces", locked, "identity_id = ? AND excluded = 0", arrayOf(identityId))
            }
            writable.setTransactionSuccessful()
        } finally {
            writable.endTransaction()
        }
        changed
    }

    /**
     * Moves both identities' visible faces to the target and locks them. The target takes the
     * source's name only if it has none. Excluded source faces move too and stay excluded, and the
     * source identity is deleted. Returns whether any visible face moved, while the source row is
     * deleted either way.
     */
    fun mergePersonIdentities(targetIdentityId: String, sourceIdentityId: String): Boolean =
        withPersonDatabaseChange {
            val database = database
            if (targetIdentityId.isBlank() || sourceIdentityId.isBlank() || targetIdentityId == sourceIdentityId) {
                return@withPersonDatabaseChange false
            }
            val writable = database.writableDatabase
            var merged = false
            writable.beginTransaction()
            try {
                // A missing source returns false before anything is written; the transaction then
                // ends without success and changes nothing.
                val sourceName = writable.rawQuery(
                    "SELECT name FROM person_identities WHERE identity_id = ?",
                    arrayOf(sourceIdentityId),
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) ?: "" else return@use null }
                    ?: return@withPersonDatabaseChange false
                val targetName = writable.rawQuery(
                    "SELECT name FROM person_identities WHERE identity_id = ?",
                    arrayOf(targetIdentityId),
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) ?: "" else "" }
                val values = ContentValues().apply {
                    put("identity_id", targetIdentityId)
                    put("assignment_locked", 1)
                }
                // Faces already on the target are included in the update, so they are locked as
                // well.
                merged = writable.update(
                    "person_faces",
                    values,
                    "identity_id IN (?, ?) AND excluded = 0",
                    arrayOf(targetIdentityId, sourceIdentityId),
                ) > 0
                if (merged && targetName.isBlank() && sourceName.isNotBlank()) {
                    val renamed = ContentValues().apply {
                        put("name", sourceName)
                        put("updated_at", System.currentTimeMillis())
                    }
                    writable.update("person_identities", renamed, "identity_id = ?", arrayOf(targetIdentityId))
                }
                // Moving the source's excluded faces keeps them hidden from the target rather than
                // leaving them tied to a deleted identity.
                val preservedVisibilityDecisions = ContentValues().apply {
                    put("identity_id", targetIdentityId)
                    put("assignment_locked", 1)
                }
                writable.update(
                    "person_faces",
                    preservedVisibilityDecisions,
                    "identity_id = ? AND excluded = 1",
                    arrayOf(sourceIdentityId),
                )
                writable.delete("person_identities", "identity_id = ?", arrayOf(sourceIdentityId))
                writable.setTransactionSuccessful()
            } finally {
                writable.endTransaction()
            }
            merged
        }

    /**
     * Marks the identity's faces in the given photos as excluded and locked, then deletes every
     * identity no face row references any longer. Returns the number of face rows updated.
     */
    fun excludePhotosFromPersonIdentity(identityId: String, paths: Collection<String>): Int =
        withPersonDatabaseChange {
            val database = database
            if (identityId.isBlank() || paths.isEmpty()) return@withPersonDatabaseChange 0
            val writable = database.writableDatabase
            var removed = 0
            writable.beginTransaction()
            try {
                paths.distinct().chunked(500).forEach { entry ->
                    @Suppress("UNCHECKED_CAST")
                    val chunk = entry as List<String>
                    val placeholders = chunk.joinToString(",") { "?" }
                    val values = ContentValues().apply {
                        put("assignment_locked", 1)
                        put("excluded", 1)
                    }
                    removed += writable.update(
                        "person_faces",
                        values,
                        "identity_id = ? AND path IN ($placeholders)",
                        (listOf(identityId) + chunk).toTypedArray(),
                    )
                }
                // The cleanup runs across all identities, not only the given one, within the same
                // transaction.
                writable.execSQL(
                    "DELETE FROM person_identities WHERE identity_id NOT IN " +
                        "(SELECT DISTINCT identity_id FROM person_faces WHERE identity_id != '')",
                )
                writable.setTransactionSuccessful()
            } finally {
                writable.endTransaction()
            }
            removed
        }

    /**
     * Adds faces to an existing identity and returns how many face rows were assigned. A blank id,
     * an empty list or a missing identity gives 0.
     */
    fun addFacesToPersonIdentity(identityId: String, faceIds: Collection<Long>): Int =
        withPersonDatabaseChange {
            val database = database
            if (identityId.isBlank() || faceIds.isEmpty()) return@withPersonDatabaseChange 0
            val writable = database.writableDatabase
            // The target's existence is checked before the transaction opens.
            val targetExists = writable.rawQuery(
                "SELECT 1 FROM person_identities WHERE identity_id = ? LIMIT 1",
                arrayOf(identityId),
            ).use(Cursor::moveToFirst)
            if (!targetExists) return@withPersonDatabaseChange 0
            var added = 0
            writable.beginTransaction()
            try {
                // Only unassigned faces from photos not yet in the identity are added.
                faceIds.distinct().forEach { faceId ->
                    val path = writable.rawQuery(
                        "SELECT path FROM person_faces WHERE face_id = ? AND identity_id = '' AND excluded = 0",
                        arrayOf(faceId.toString()),
                    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                        ?: return@forEach
                    // Checked inside the loop after earlier updates, so when two given faces come
                    // from the same photo, only the first is added.
                    val alreadyInTarget = writable.rawQuery(
                        "SELECT 1 FROM person_faces WHERE identity_id = ? AND path = ? AND excluded = 0 LIMIT 1",
                        arrayOf(identityId, path),
                    ).use(Cursor::moveToFirst)
                    if (alreadyInTarget) return@forEach
                    val values = ContentValues().apply {
                        put("identity_id", identityId)
                        put("assignment_locked", 1)
                    }
                    added += writable.update(
                        "person_faces",
                        values,
                        "face_id = ? AND identity_id = '' AND excluded = 0",
                        arrayOf(faceId.toString()),
                    )
                }
                // The identity's updated_at changes only when at least one face was added.
                if (added > 0) {
                    val target = ContentValues().apply { put("updated_at", System.currentTimeMillis()) }
                    writable.update("person_identities", target, "identity_id = ?", arrayOf(identityId))
                }
                writable.setTransactionSuccessful()
            } finally {
                writable.endTransaction()
            }
            added
        }

    /**
     * Returns an empty string unless the phase is completed, cancelled or error. Otherwise it
     * formats the scanned, updated, unchanged and failed counts and the duration into a fixed
     * message.
     */
    private fun summaryText(elapsed: Long): String {
        if (phase !in setOf("completed", "cancelled", "error")) return ""
        val scannedCount = scanned.get()
        val indexedCount = indexed.get()
        val unchangedCount = unchanged.get()
        val failedCount = failed.get()
        // Integer division truncates, so 15_999 ms shows as 15 seconds.
        val elapsedSeconds = elapsed / 1_000L
        return "\u5df2\u626b\u63cf $scannedCount \u4e2a\u6587\u4ef6\uff0c\u66f4\u65b0 $indexedCount \u4e2a\uff0c\u672a\u53d8\u5316 $unchangedCount \u4e2a\uff0c\u5931\u8d25 $failedCount \u4e2a\uff0c\u8017\u65f6 $elapsedSeconds \u79d2"
    }

    /**
     * SCAN_SEQUENCE and PROCESS_INDEX_RUNNING live in the companion, so they are shared by every
     * engine in the process rather than held per instance.
     */
    companion object {
        private const val MUTATION_BATCH_SIZE = 256
        private const val HEARTBEAT_INTERVAL_MS = 2_000L
        private const val PROGRESS_FILE_INTERVAL = 100L
        private const val PROGRESS_TIME_INTERVAL_MS = 750L
        private const val MAX_CURRENT_NAME_LENGTH = 180
        private const val RETRY_EXTRACTION_VERSION = 0
        private const val STATUS_PREFERENCES = "offline_file_search_status"
        private const val CURRENT_INDEX_SCHEMA_VERSION = 16_015_005
        private val SCAN_SEQUENCE = AtomicLong(0L)
        private val PROCESS_INDEX_RUNNING = AtomicBoolean(false)
        private val VISUAL_SEARCH_FILTERS = setOf("all", "image", "video")
        private const val UNKNOWN_STORED_FILES = -1L
    }
}
