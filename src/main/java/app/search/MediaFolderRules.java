/*
 * Three fixed lists of lowercase hints: file-name keywords for screen captures, screenshot-like
 * folder fragments, and camera folder fragments. Folder entries start and end with "/", so a
 * substring test matches whole directory names only.
 */
package app.search;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class MediaFolderRules {
    public static final List<String> screenshotKeywords = CollectionsKt.listOf(new String[]{"screenshot", "screen_shot", "screen-shot", "screencap", "screenrecord", "screen_record"});
    public static final List<String> screenshotFolders = CollectionsKt.listOf(new String[]{"/screenshots/", "/screenshot/", "/screen recorder/", "/screenrecord/", "/screenrecords/", "/downloads/", "/download/", "/cache/"});
    public static final List<String> cameraFolders = CollectionsKt.listOf(new String[]{"/dcim/camera/", "/dcim/100apple/", "/dcim/100andro/", "/dcim/100media/"});
}
