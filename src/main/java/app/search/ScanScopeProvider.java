/*
 * Decides which top-level directories of each storage volume are offered for scanning.
 * getStorageRoots lists the volume root directories, canonicalized and deduplicated.
 * collectScanFiles walks each root's direct children and keeps the directories that pass its
 * filters. It maps those to ScanDirectoryScope entries tagged with their volume's label, then
 * deduplicates them by path and sorts them. The excluded-directory set is read from a private
 * SharedPreferences file on every call, so changes to it apply on the next call.
 */
package app.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import app.sequences.FilterPredicate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Result;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public final class ScanScopeProvider {
    public final Context appContext;
    public final SharedPreferences prefs;

    public ScanScopeProvider(Context context) {
        // Keeps the application context rather than the caller's, so a short-lived component
        // passed in is not retained.
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        this.prefs = applicationContext.getSharedPreferences("offline_file_search_scan_scope", Context.MODE_PRIVATE);
    }

    public final List<ScanDirectoryScope> collectScanFiles() {
        List noChildren = CollectionsKt.emptyList();
        Set emptySet = SetsKt.emptySet();
        // A missing key yields the empty set; the stored set is copied before use.
        Set<String> stringSet = this.prefs.getStringSet("excluded_top_level_directories", emptySet);
        Set excluded = CollectionsKt.toSet(stringSet != null ? stringSet : emptySet);
        ArrayList roots = getStorageRoots();
        ArrayList directories = new ArrayList();
        int size = roots.size();
        int index = 0;
        for (int position = 0; position < size; position++) {
            File root = (File) roots.get(position);
            int number = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String label;
            // Only the first root gets the fixed label; the others use their folder name, or
            // "Storage N" with N their 1-based position when that name is blank, so a third root
            // with a blank name becomes "Storage 3".
            if (index == 0) {
                label = "Internal storage";
            } else {
                label = root.getName();
                if (StringsKt.isBlank(label)) {
                    label = "Storage " + number;
                }
            }
            Object children;
            try {
                // listFiles returns null for an unreadable root; that case and any thrown
                // exception both leave the root with no children instead of aborting the scan.
                File[] files = root.listFiles();
                children = files != null ? ArraysKt.toList(files) : null;
                if (children == null) {
                    children = noChildren;
                }
            } catch (Throwable t) {
                children = new Result.Failure(t);
            }
            if (children instanceof Result.Failure) {
                children = noChildren;
            }
            Sequence childSequence = CollectionsKt.asSequence((List) children);
            Sequence kept = SequencesKt.filter(childSequence, IsDirectoryFunction.IS_DIRECTORY);
            Sequence filtered = SequencesKt.filterNot(kept, new FilterPredicate(17));
            Sequence candidates = SequencesKt.mapNotNull(SequencesKt.filterNot(filtered, new FilterPredicate(18)), new FilterPredicate(19));
            // Each surviving child is mapped together with the volume label and the
            // excluded-directory set.
            SearchMapper mapper = new SearchMapper(label, excluded);
            CollectionsKt.addAll(directories, SequencesKt.toList(SequencesKt.map(candidates, mapper)));
            index = number;
        }
        // Drop directories whose path was already collected from another root.
        HashSet seenPaths = new HashSet();
        ArrayList dedupedDirectories = new ArrayList();
        int directoryCount = directories.size();
        for (int i = 0; i < directoryCount; i++) {
            Object item = directories.get(i);
            // add returns false for a path already seen, so the entry from the earlier root is
            // kept.
            if (seenPaths.add(((ScanDirectoryScope) item).path)) {
                dedupedDirectories.add(item);
            }
        }
        return CollectionsKt.sortedWith(dedupedDirectories, new ResultComparator(new search.Mapper(25), 19));
    }

    public final ArrayList<File> getStorageRoots() {
        LinkedHashSet<File> roots = new LinkedHashSet<>();
        Context context = this.appContext;
        // On Android 11 and later, each volume reports its directory directly; getDirectory
        // returns null for unmounted volumes, and those are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager storageManager = (StorageManager) context.getSystemService("storage");
            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            for (StorageVolume volume : storageVolumes) {
                File directory = volume.getDirectory();
                if (directory != null) {
                    roots.add(directory);
                }
            }
        } else {
            // Older releases start with primary external storage and then add the volumes the
            // app-specific directories reveal.
            roots.add(Environment.getExternalStorageDirectory());
            // Derive each volume root from the app-specific directory below <root>/Android/data/.
            for (File file : context.getExternalFilesDirs(null)) {
                if (file != null) {
                    String androidData = File.separator + "Android" + File.separator + "data" + File.separator;
                    String path = file.getPath();
                    int indexOfAndroidData = StringsKt.indexOf(path, androidData, 0, false);
                    // "/storage/sdcard1/Android/data/<package>/files" yields "/storage/sdcard1"; a
                    // match at index 0 would leave an empty root and is skipped.
                    if (indexOfAndroidData > 0) {
                        String substring = file.getPath().substring(0, indexOfAndroidData);
                        roots.add(new File(substring));
                    }
                }
            }
        }
        ArrayList normalized = new ArrayList();
        for (File root : roots) {
            Object safeCanonicalFile;
            try {
                // Canonical paths resolve symbolic links, so two spellings of one volume collapse
                // below; roots that are not directories or fail to resolve are dropped.
                File canonicalFile = root.getCanonicalFile();
                safeCanonicalFile = canonicalFile;
                if (!canonicalFile.isDirectory()) {
                    safeCanonicalFile = null;
                }
            } catch (Throwable t) {
                safeCanonicalFile = new Result.Failure(t);
            }
            if (safeCanonicalFile instanceof Result.Failure) {
                safeCanonicalFile = null;
            }
            File canonical = (File) safeCanonicalFile;
            if (canonical != null) {
                normalized.add(canonical);
            }
        }
        HashSet seenRoots = new HashSet();
        ArrayList distinctRoots = new ArrayList();
        int size = normalized.size();
        for (int i = 0; i < size; i++) {
            Object root = normalized.get(i);
            // Deduplicates by canonical path while keeping the order in which roots were found.
            if (seenRoots.add(((File) root).getPath())) {
                distinctRoots.add(root);
            }
        }
        return distinctRoots;
    }
}
