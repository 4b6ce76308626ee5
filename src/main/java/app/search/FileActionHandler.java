/*
 * Turns the outcome of a file action in MainActivity into one reply on a Flutter
 * MethodChannel.Result. The object passed to invoke is cast to a type that depends on kind: an
 * ExternalOpenRequest to open, a DeleteResolution to act on, or a list of ExternalOpenRequest to
 * share. Replies are a null or map success, or an error code with a message. The trash path
 * instead stores the result and paths in activity fields and launches a system request.
 */
package app.search;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodChannel;

import io.quaveria.offlinefilesearch.MainActivity;
import io.quaveria.offlinefilesearch.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

/**
 * Callback whose action depends on kind: 0 opens one file, 1 handles a delete resolution, and any
 * other value shares a list of files. Success is reported through listener.success and failure through
 * listener.error with an error code.
 */
public final class FileActionHandler implements Function1 {

    public final int kind;
    public final MethodChannel.Result listener;
    public final MainActivity activity;

    /**
     * Used for delete resolutions, so kind is fixed at 1.
     */
    public FileActionHandler(MethodChannel.Result result, MainActivity activity) {
        this.kind = 1;
        this.listener = result;
        this.activity = activity;
    }

    public FileActionHandler(MainActivity activity, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.listener = result;
    }

    @Override
    public final Object invoke(Object object) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        MethodChannel.Result methodResult = this.listener;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                ExternalOpenRequest req = (ExternalOpenRequest) object;
                int defaultFlags = MainActivity.DEFAULT_FLAGS;
                try {
                    mainActivity.openFile(req, req.mimeType);
                    methodResult.success(null);
                } catch (ActivityNotFoundException unused) {
                    try {
                        mainActivity.openFile(req, "*/*");
                        methodResult.success(null);
                    } catch (Exception fallbackException) {
                        String visibleMessage2 = fallbackException.getMessage();
                        // When the exception has no message, a fixed text is used, so listener.error
                        // never gets a null message.
                        methodResult.error("OPEN_FAILED", visibleMessage2 != null ? visibleMessage2 : "No app can open this file.", null);
                    }
                } catch (Exception exception) {
                    String visibleMessage = exception.getMessage();
                    methodResult.error("OPEN_FAILED", visibleMessage != null ? visibleMessage : "No app can open this file.", null);
                }
                return unit;
            }
            // Checks run in a fixed order, so a resolution that needs permanent confirmation gets
            // that error even if it is also marked permanently deleted. A null mediaUri is only an
            // error once neither flag is set.
            case 1: {
                int defaultFlags = MainActivity.DEFAULT_FLAGS;
                DeleteResolution resolution = (DeleteResolution) object;
                Uri deletionUri = resolution.mediaUri;
                String path = resolution.path;
                if (resolution.requiresPermanentConfirmation) {
                    methodResult.error("PERMANENT_DELETE_CONFIRMATION_REQUIRED", "This file does not support the system Trash.", null);
                } else if (resolution.permanentlyDeleted) {
                    // Reports one item done, not cancelled and removed permanently, with its path,
                    // since no trash request is needed.
                    Pair[] pairArr = {
                            new Pair("trashed", 1),
                            new Pair("cancelled", Boolean.FALSE),
                            new Pair("permanent", Boolean.TRUE),
                            new Pair("paths", CollectionsKt.listOf(path))
                    };
                    methodResult.success(MapsKt.mapOf(pairArr));
                } else if (deletionUri == null) {
                    methodResult.error("DELETE_FAILED", "The file could not be deleted.", null);
                } else {
                    try {
                        // createTrashRequest exists from Android API level 30; its third argument,
                        // true, asks to move the URI to the Trash rather than restore it. The
                        // result and paths are saved before the request is launched with code
                        // 7004, and no reply is sent here on success.
                        PendingIntent trashRequest = MediaStore.createTrashRequest(mainActivity.getContentResolver(), CollectionsKt.listOf(deletionUri), true);
                        trashRequest.getClass();
                        mainActivity.pendingTrashResult = methodResult;
                        mainActivity.pendingTrashPaths = CollectionsKt.listOf(path);
                        mainActivity.startIntentSenderForResult(trashRequest.getIntentSender(), 7004, null, 0, 0, 0);
                    } catch (Exception exception) {
                        // Clears the fields set above so they do not keep a result that is
                        // answered right below with TRASH_UNAVAILABLE, whose detail is the
                        // exception's simple class name.
                        mainActivity.pendingTrashResult = null;
                        mainActivity.pendingTrashPaths = EmptyList.INSTANCE;
                        methodResult.error("TRASH_UNAVAILABLE", "The file could not be moved to the system Trash.", exception.getClass().getSimpleName());
                    }
                }
                return unit;
            }
            default: {
                List list = (List) object;
                int defaultFlags = MainActivity.DEFAULT_FLAGS;
                try {
                    List items = list;
                    // Collects every request's URI for the multi-file stream extra.
                    ArrayList uris = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));
                    for (ExternalOpenRequest request : (Iterable<ExternalOpenRequest>) items) {
                        uris.add(request.uri);
                    }
                    ArrayList<Uri> uris2 = new ArrayList<>(uris);
                    // The clip is seeded with the first request and extended with the rest. An
                    // empty list makes first throw, which ends up as SHARE_FAILED.
                    ClipData clip = ClipData.newUri(
                            mainActivity.getContentResolver(),
                            ((ExternalOpenRequest) CollectionsKt.first(list)).displayName,
                            ((ExternalOpenRequest) CollectionsKt.first(list)).uri
                    );
                    for (ExternalOpenRequest request : (List<ExternalOpenRequest>) CollectionsKt.drop(list, 1)) {
                        clip.addItem(new ClipData.Item(request.uri));
                    }
                    // One file uses ACTION_SEND with a single stream URI; two or more use
                    // ACTION_SEND_MULTIPLE with the whole URI list.
                    Intent intent = new Intent(list.size() == 1 ? "android.intent.action.SEND" : "android.intent.action.SEND_MULTIPLE");
                    intent.setType(MainActivity.Companion.resolveMimeType(list));
                    if (list.size() == 1) {
                        intent.putExtra("android.intent.extra.STREAM", ((ExternalOpenRequest) CollectionsKt.first(list)).uri);
                    } else {
                        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris2);
                    }
                    // The clip data plus the read-grant flag give the receiving app access to the
                    // content URIs. Both are set again on the chooser so the grant is carried by
                    // the intent that is actually started.
                    intent.setClipData(clip);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Set shareValues = LocalePreferences.SUPPORTED_LANGUAGES;
                    Intent chooser = Intent.createChooser(intent, mainActivity.getString(R.string.share_file));
                    chooser.setClipData(clip);
                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mainActivity.startActivity(chooser);
                    // Success only means the chooser was started, not that a file was shared.
                    methodResult.success(null);
                } catch (Exception e) {
                    String message = e.getMessage();
                    methodResult.error("SHARE_FAILED", message == null ? "No app can share these files." : message, null);
                }
                return unit;
            }
        }
    }
}
