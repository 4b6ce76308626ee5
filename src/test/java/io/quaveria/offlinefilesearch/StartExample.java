package io.quaveria.offlinefilesearch;

import java.io.File;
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
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: the Flutter side's and the device's part only. It mounts the folder given as
 * -Dstorage as the shared storage volume, grants all-files access as a user would in settings,
 * starts MainActivity, sends each line of -Dcalls ({"method": ..., "arguments": ...}) through the
 * method channel, and prints every answer and status event as one JSON line. A line {"wait": true}
 * waits, as the UI would, until the running jobs have ended. A system confirmation
 * that a call waits for is answered as the line's "confirm" says (default: confirm). Not a test: surefire
 * runs it only when named with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("storage")).getCanonicalFile();
        List<String> lines = Files.readAllLines(new File(System.getProperty("calls")).toPath(), StandardCharsets.UTF_8);
        ChannelHost.mount(storage);
        ChannelHost.setAllFilesAccess(true);
        ChannelHost host = ChannelHost.start();
        host.activity.getFlutterEngine().getDartExecutor().listen(
            MainActivity.EVENT_CHANNEL, event -> print("event", event));
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            if (call.optBoolean("wait")) {
                // As the UI does before its next step: wait for the status to say the running jobs ended.
                waitForJobs(host);
                continue;
            }
            String method = call.getString("method");
            ChannelHost.Answer answer = host.send(method, fromJson(call.opt("arguments")));
            long deadline = System.currentTimeMillis() + 60_000L;
            while (!answer.done && System.currentTimeMillis() < deadline) {
                // A system confirmation (trash, restore, delete) is answered as the line says: "confirm", default yes.
                host.answerConfirmation(call.optBoolean("confirm", true));
                ChannelHost.idle();
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("method", method);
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
            }
            System.out.println(toJson(out));
        }
        // Jobs the calls started keep sending status events until they end.
        waitForJobs(host);
    }

    private static void waitForJobs(ChannelHost host) {
        IndexingRuntime runtime = host.activity.indexingRuntime;
        do {
            ChannelHost.idle();
        } while (runtime.isRunning() || runtime.isPhotoOrganizationRunning() || runtime.isPeopleOrganizationRunning());
        ChannelHost.idle();
    }

    private static void print(String key, Object value) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(key, value);
        System.out.println(toJson(out));
    }

    private static Object fromJson(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value;
    }

    private static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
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
        return JSONObject.quote(String.valueOf(value));
    }
}
