/*
 * Replays a script of channel calls against MainActivity under Robolectric and prints what comes
 * back as JSON lines. run handles each line as a wait, a tap or a call. A call is polled until it
 * answers; each poll answers any pending confirmation or settings screen and runs host.step, which
 * idles the looper and then lets runService play the system's part for the foreground service.
 * remember flattens each result into a key map that fromJson reads for later arguments. runService
 * and tap share the static service state, and toJson writes every printed line.
 */
package io.quaveria.offlinefilesearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command: the Flutter side's and the device's part only. It mounts the folder given as
 * -Dstorage as the shared storage volume, starts MainActivity without all-files access, as a fresh
 * install is, sends each line of -Dcalls ({"method": ..., "arguments": ...}) through the
 * method channel, and prints every answer and status event as one JSON line. A line {"wait": true}
 * waits, as the UI would, until the running jobs have ended. An argument written "$key" takes the
 * value of that key in the latest answer that had it ("$key.2" its second value there), as the UI
 * reuses an id it was given; "$storage/..." is a path under the mounted folder. An activity the app starts (share,
 * open) prints as {"startedActivity": ...}, with the content the receiving app reads from its URIs. A system confirmation
 * that a call waits for, and the all-files access settings screen, are answered as the line's "confirm" says
 * (default: confirm). As the system does, it creates the foreground service the app starts, delivers each
 * start intent to it, prints its notification as {"notification": ...} when it changes and {"service": "stopped"}
 * when it stops itself; a line {"tap": "Stop"} sends the intent of the notification's action with that title.
 * Not a test: surefire runs it only when named with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** The id the service shows its notification under. */
    private static final int SERVICE_NOTIFICATION_ID = 20_294;
    /** The service while it runs, the last start id the system gave it, and the notification last printed. */
    private static ServiceController<IndexingForegroundService> service;
    /**
     * Counts up across the whole run and is not reset when the service is destroyed: starts
     * delivered to two service instances in turn get ids 1, 2, then 3.
     */
    private static int startId;
    /**
     * Kept as the printed JSON text, so a notification prints only when its title, text or action
     * titles change. It is null while none shows, so a notification that comes back prints again.
     */
    private static String shownNotification;

    @Test
    public void run() throws Exception {
        // The canonical path is what "$storage" expands to. A missing -Dstorage or -Dcalls makes
        // new File(null) throw NullPointerException.
        File storage = new File(System.getProperty("storage")).getCanonicalFile();
        List<String> lines = Files.readAllLines(new File(System.getProperty("calls")).toPath(), StandardCharsets.UTF_8);
        // Volume and access state are both set before start() creates the activity.
        ChannelHost.mount(storage);
        // A fresh install: all-files access is off until the user switches it on in settings.
        ChannelHost.setAllFilesAccess(false);
        ChannelHost host = ChannelHost.start();
        // Status events print as {"event": ...} whenever the engine delivers them, so they
        // interleave with the answer lines.
        host.activity.getFlutterEngine().getDartExecutor().listen(
            MainActivity.EVENT_CHANNEL, event -> print("event", event));
        // The looper idles before runService, so service starts the app makes while idling are
        // delivered in the same step. The loops below call this step directly after taps and
        // between polls.
        host.step = () -> {
            ChannelHost.idle();
            runService();
        };
        // Values of earlier answers by key, for arguments written "$key" (an id the UI was given).
        Map<String, Object> answers = new LinkedHashMap<>();
        // Seeded before any answer; an answer that has a "storage" key replaces it for later
        // lines.
        answers.put("storage", storage.getPath());
        for (String line : lines) {
            // Only blank lines are skipped. Any other line that is not a JSON object makes the
            // JSONObject constructor throw and ends the run.
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            if (call.optBoolean("wait")) {
                // As the UI does before its next step: wait for the status to say the running jobs ended.
                host.awaitJobs();
                continue;
            }
            if (call.has("tap")) {
                tap(call.getString("tap"));
                // This step is what delivers the action's intent to the service and prints any
                // changed notification.
                host.step.run();
                continue;
            }
            String method = call.getString("method");
            // A line without "arguments" sends null, and "$" strings are resolved against the
            // answers seen so far.
            ChannelHost.Answer answer = host.send(method, fromJson(call.opt("arguments"), answers));
            // Each call gets at most 60 seconds of wall time. After that it prints {"timeout":
            // true} and the run goes on with the next line, with the call still pending.
            long deadline = System.currentTimeMillis() + 60_000L;
            while (!answer.done && System.currentTimeMillis() < deadline) {
                // A system confirmation (trash, restore, delete) is answered as the line says: "confirm", default yes.
                host.answerConfirmation(call.optBoolean("confirm", true));
                // The same "confirm" value answers the settings screen, so "confirm": false both
                // refuses a dialog and leaves all-files access off.
                answerAccessScreen(host, call.optBoolean("confirm", true));
                host.step.run();
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("method", method);
            // Each line gets one outcome, checked in this order: timeout, not implemented, error
            // (any non-null code), result.
            if (!answer.done) {
                out.put("timeout", true);
            } else if (answer.notImplemented) {
                out.put("notImplemented", true);
            } else if (answer.code != null) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("code", answer.code);
                error.put("message", answer.message);
                error.put("details", answer.details);
                out.put("error", error);
            } else {
                out.put("result", answer.value);
                // A fresh counter per answer makes ".2" numbering start over for each result. Only
                // successful results are remembered, and keys they lack keep their earlier values.
                remember(answer.value, answers, new java.util.HashMap<>());
            }
            System.out.println(toJson(out));
            // Activities the call started print after its answer line.
            printStartedActivities(host);
        }
        // Jobs the calls started keep sending status events until they end.
        host.awaitJobs();
    }

    /**
     * The user in the all-files access settings screen the app opened: switches access on (or leaves it
     * off) and goes back, and the app gets the screen's result, which carries nothing.
     */
    private static void answerAccessScreen(ChannelHost host, boolean grant) {
        // Only a started-for-result intent whose action is the all-files access settings screen is
        // answered. Other results the activity waits for get none here.
        ShadowActivity.IntentForResult screen = shadowOf(host.activity).getNextStartedActivityForResult();
        if (screen != null && Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(screen.intent.getAction())) {
            // Access changes before the result is delivered, so the new state is already in place
            // when the app handles the result.
            ChannelHost.setAllFilesAccess(grant);
            shadowOf(host.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * The system's part for the foreground service: creates it when the app starts it, delivers each
     * start intent, prints its notification when it changes, and destroys it once it stopped itself.
     */
    private static void runService() {
        Intent start;
        // Drains every start recorded since the last step. The first start builds and creates the
        // service with its intent, and each start, the first included, then reaches onStartCommand
        // with flags 0 and the next start id.
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(IndexingForegroundService.class, start).create();
            }
            service.withIntent(start).startCommand(0, ++startId);
        }
        Notification notification = notification();
        // The whole description is compared as text, so a notification reposted with the same
        // content prints nothing.
        String shown = notification == null ? null : toJson(Map.of("notification", describe(notification)));
        if (shown != null && !shown.equals(shownNotification)) {
            System.out.println(shown);
        }
        shownNotification = shown;
        // Checked after the queued starts were delivered, so a start in the same step still
        // reaches this instance before it is destroyed. After destroy, the next start builds a new
        // instance.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            print("service", "stopped");
            service.destroy();
            service = null;
        }
    }

    private static Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
            .getNotification(SERVICE_NOTIFICATION_ID);
    }

    private static Map<String, Object> describe(Notification notification) {
        Map<String, Object> out = new LinkedHashMap<>();
        // String.valueOf turns a missing title or text into the text "null".
        out.put("title", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        out.put("text", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        List<Object> actions = new ArrayList<>();
        for (Notification.Action action : actions(notification)) {
            actions.add(String.valueOf(action.title));
        }
        out.put("actions", actions);
        return out;
    }

    /** The actions of a notification; none when no notification shows. */
    private static Notification.Action[] actions(Notification notification) {
        // Also covers a null from notification() when nothing shows under the id, so tap then
        // finds no action.
        return notification == null || notification.actions == null ? new Notification.Action[0] : notification.actions;
    }

    /** The user taps the notification's action with the title: the system sends its intent to the service. */
    private static void tap(String title) throws Exception {
        // Only the first action whose title matches is sent.
        for (Notification.Action action : actions(notification())) {
            if (title.equals(String.valueOf(action.title))) {
                print("tap", title);
                action.actionIntent.send();
                return;
            }
        }
        // Map.of keeps no key order, so "title" and "shown" may print in either order.
        print("tap", Map.of("title", title, "shown", false));
    }

    /**
     * What the system records of an app that shares or opens a file: the activity intent it started
     * (the chooser's target inside), and the content of each granted URI as the receiving app reads it.
     */
    private static void printStartedActivities(ChannelHost host) throws Exception {
        Intent intent;
        // Each started activity is taken off the queue as it is printed, so none prints twice.
        while ((intent = shadowOf(host.activity).getNextStartedActivity()) != null) {
            print("startedActivity", describe(intent));
        }
    }

    private static Map<String, Object> describe(Intent intent) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("action", intent.getAction());
        out.put("type", intent.getType());
        out.put("flags", intent.getFlags());
        List<Object> uris = new ArrayList<>();
        // Only content URIs are read: the settings screen's "package:" URI names the app.
        if (intent.getData() != null && "content".equals(intent.getData().getScheme())) {
            uris.add(intent.getData());
        }
        // EXTRA_STREAM holds a single Uri for one shared file or a list for several, and both
        // forms are read.
        Object stream = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM);
        if (stream instanceof Uri) {
            uris.add(stream);
        } else if (stream instanceof List) {
            uris.addAll((List<?>) stream);
        }
        List<Object> read = new ArrayList<>();
        for (Object uri : uris) {
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("uri", String.valueOf(uri));
            // Each URI is opened through the app's own content resolver, and only the byte count
            // is printed. Any failure, including a failed cast or a null stream, prints as
            // "refused" with the exception's text.
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream((Uri) uri)) {
                content.put("bytes", in.readAllBytes().length);
            } catch (Exception e) {
                content.put("refused", String.valueOf(e));
            }
            read.add(content);
        }
        out.put("content", read);
        // A chooser carries the share or view intent in EXTRA_INTENT, which is described the same
        // way and nested under "target".
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (target != null) {
            out.put("target", describe(target));
        }
        return out;
    }

    private static void print(String key, Object value) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(key, value);
        System.out.println(toJson(out));
    }

    /** The N-th value of a key in an answer, in reading order, is "$key" for the first and "$key.N" after it. */
    private static void remember(Object value, Map<String, Object> answers, Map<String, Integer> seen) {
        // Walks depth first in the answer's iteration order, storing a key's own value before the
        // keys inside it. For example, {"jobs":[{"id":"a"},{"id":"b"}]} stores "jobs" as the list,
        // "id" as "a" and "id.2" as "b".
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(entry.getKey());
                int n = seen.merge(key, 1, Integer::sum);
                answers.put(n == 1 ? key : key + "." + n, entry.getValue());
                remember(entry.getValue(), answers, seen);
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                remember(item, answers, seen);
            }
        }
    }

    private static Object fromJson(Object value, Map<String, Object> answers) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String && ((String) value).startsWith("$")) {
            // "$key" alone, or "$storage/Documents/a.txt": a path under the value.
            String[] parts = ((String) value).substring(1).split("/", 2);
            Object known = answers.get(parts[0]);
            // An unknown key gives null alone, or, when followed by a path, the text "null/" and
            // then that path.
            return parts.length == 1 ? known : known + "/" + parts[1];
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key), answers));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i), answers));
            }
            return list;
        }
        // Numbers, booleans and strings without "$" pass through as JSONObject parsed them.
        return value;
    }

    private static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Length 1 means only the opening bracket is written, so a comma goes before every
                // entry but the first.
                if (out.length() > 1) {
                    out.append(',');
                }
                out.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':').append(toJson(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof Iterable) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (Iterable<?>) value) {
                if (out.length() > 1) {
                    out.append(',');
                }
                out.append(toJson(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof Boolean || value instanceof Number) {
            return String.valueOf(value);
        }
        // Anything else, such as a Uri, is written as its String.valueOf quoted by
        // JSONObject.quote.
        return JSONObject.quote(String.valueOf(value));
    }
}
