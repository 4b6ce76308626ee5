/*
 * Function0 that runs one of several jobs chosen by mode against the bound receiver: modes 0 and 1
 * call LocalFileSearchEngine.ensureActive, 2 parses the concept vectors, 3 builds the vision ONNX
 * Runtime session from bytes, 4 builds the text session from a memory-mapped asset, 5 delegates to
 * PersonFaceAnalyzer.createSession, and any other mode reads the concept prompts for
 * FileIndexDatabase. The receiver must be of the type its mode expects, or the cast throws
 * ClassCastException. Every Throwable is passed unchanged through rethrow, so checked I/O and ONNX
 * Runtime exceptions escape invoke unwrapped.
 */
package app.search;

import ai.onnxruntime.OrtSession;

import android.content.res.AssetFileDescriptor;
import android.util.Base64;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import io.quaveria.offlinefilesearch.LocalFileSearchEngine;
import io.quaveria.offlinefilesearch.PersonFaceAnalyzer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModelLoadTask extends FunctionReferenceImpl implements Function0 {
    /**
     * Selects the branch taken in invoke; it is fixed at construction.
     */
    public final int mode;

    /**
     * Shortcut for a reference to LocalFileSearchEngine.ensureActive, using mode 1.
     */
    public ModelLoadTask(LocalFileSearchEngine localFileSearch) {
        super(0, localFileSearch, LocalFileSearchEngine.class, "ensureActive", "ensureActive()V", 0);
        this.mode = 1;
    }

    /**
     * General form: the first six arguments go to FunctionReferenceImpl, which keeps the receiver
     * that invoke casts according to mode.
     */
    public ModelLoadTask(int arity, Object receiver, Class owner, String name, String signature, int flags,
                         int mode) {
        super(arity, receiver, owner, name, signature, flags);
        this.mode = mode;
    }

    @Override // Function0
    public final Object invoke() {
        try {
            int i = this.mode;
            if (i == 0) {
                ((LocalFileSearchEngine) this.receiver).ensureActive();
                return Unit.INSTANCE;
            }
            if (i == 1) {
                ((LocalFileSearchEngine) this.receiver).ensureActive();
                return Unit.INSTANCE;
            }
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        if (i == 5) {
                            return ((PersonFaceAnalyzer) this.receiver).createSession();
                        }
                        // Loads the concept prompts, skipping blank ones; any failure yields an empty map.
                        FileIndexDatabase conceptLoaderInput = (FileIndexDatabase) this.receiver;
                        conceptLoaderInput.getClass();
                        BufferedReader promptReader;
                        try {
                            // A failure to open the asset is caught before any reader exists, so
                            // nothing needs closing on that path.
                            InputStream promptStream = conceptLoaderInput.context.getAssets().open("models/mobileclip_concepts.json");
                            promptStream.getClass();
                            Charset promptCharset = Charsets.UTF_8;
                            InputStreamReader promptStreamReader = new InputStreamReader(promptStream, promptCharset);
                            promptReader = new BufferedReader(promptStreamReader, 8192);
                        } catch (Exception e) {
                            return MapsKt.emptyMap();
                        }
                        JSONObject promptRoot;
                        try {
                            String promptText = TextStreamsKt.readText(promptReader);
                            promptRoot = new JSONObject(promptText);
                        } catch (Throwable th) {
                            // closeFinally closes the reader and attaches any close failure to th
                            // as suppressed; th is then thrown into the inner catch, so an
                            // Exception becomes an empty map, while an Error reaches the outer
                            // rethrow.
                            try {
                                CloseableKt.closeFinally(promptReader, th);
                                throw th;
                            } catch (Exception e) {
                                return MapsKt.emptyMap();
                            }
                        }
                        try {
                            promptReader.close();
                            JSONArray promptConcepts = promptRoot.getJSONArray("concepts");
                            Map prompts = MapsKt.createMapBuilder(8);
                            int promptCount = promptConcepts.length();
                            // Each concept needs an id, or getString throws and the whole result
                            // is empty; a missing prompt becomes the empty string, and a repeated
                            // id keeps its last prompt.
                            for (int index = 0; index < promptCount; index++) {
                                JSONObject promptConcept = promptConcepts.getJSONObject(index);
                                prompts.put(promptConcept.getString("id"), promptConcept.optString("prompt", ""));
                            }
                            Map builtPrompts = MapsKt.build(prompts);
                            LinkedHashMap result = new LinkedHashMap();
                            Iterator iterator = builtPrompts.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                // For example, concept a with prompt "sky" and concept b with no
                                // prompt give the map {a=sky}.
                                if (!StringsKt.isBlank((String) entry.getValue())) {
                                    result.put(entry.getKey(), entry.getValue());
                                }
                            }
                            return result;
                        } catch (Exception e) {
                            return MapsKt.emptyMap();
                        }
                    }
                    ClipTextEncoder clipTextEncoder = (ClipTextEncoder) this.receiver;
                    clipTextEncoder.getClass();
                    OrtSession.SessionOptions options = new OrtSession.SessionOptions();
                    // Two threads within an operator, one across operators, and all graph
                    // optimizations; the vision branch uses the same settings.
                    options.setIntraOpNumThreads(2);
                    options.setInterOpNumThreads(1);
                    options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
                    try {
                        // openFd gives a descriptor into the packaged file plus the asset's start
                        // offset and length, so only that byte range is mapped read-only and
                        // handed to the session, instead of being read into an array as the vision
                        // branch does.
                        AssetFileDescriptor openFd = clipTextEncoder.context.getAssets().openFd("models/mobileclip2_s0_text.onnx");
                        OrtSession createSession;
                        try {
                            FileDescriptor fileDescriptor = openFd.getFileDescriptor();
                            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
                            FileChannel channel = fileInputStream.getChannel();
                            try {
                                MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_ONLY, openFd.getStartOffset(), openFd.getLength());
                                createSession = clipTextEncoder.environment.createSession(map, options);
                            } catch (Throwable th) {
                                // On failure, each resource is closed through closeFinally with
                                // the original failure kept as primary; on success the channel and
                                // then the descriptor are closed once the session exists.
                                CloseableKt.closeFinally(channel, th);
                                throw th;
                            }
                            channel.close();
                        } catch (Throwable th2) {
                            CloseableKt.closeFinally(openFd, th2);
                            throw th2;
                        }
                        openFd.close();
                        createSession.getClass();
                        return createSession;
                    } finally {
                        // Session options are closed whether or not session creation succeeded.
                        options.close();
                    }
                }
                ImageTagger imageTagger = (ImageTagger) this.receiver;
                InputStream modelStream = imageTagger.context.getAssets().open("models/mobileclip2_s0_vision.onnx");
                byte[] byteArray;
                try {
                    modelStream.getClass();
                    // The whole vision model is copied into a byte array; the initial capacity is
                    // available(), but at least 8192 bytes.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, modelStream.available()));
                    ByteStreamsKt.copyTo(modelStream, byteArrayOutputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    byteArray = byteArrayOutputStream.toByteArray();
                    byteArray.getClass();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(modelStream, th);
                    throw th;
                }
                modelStream.close();
                OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();
                sessionOptions.setIntraOpNumThreads(2);
                sessionOptions.setInterOpNumThreads(1);
                sessionOptions.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
                OrtSession createSession2;
                try {
                    // The session is built from the in-memory bytes; the options are closed in
                    // finally either way.
                    createSession2 = imageTagger.environment.createSession(byteArray, sessionOptions);
                } finally {
                    sessionOptions.close();
                }
                createSession2.getClass();
                return createSession2;
            }
            // The concept file is read as a whole, the reader is closed, and then every concept is
            // decoded into a Concept; any missing key or failed check throws.
            InputStream conceptStream = ((ImageTagger) this.receiver).context.getAssets().open("models/mobileclip_concepts.json");
            conceptStream.getClass();
            Charset charset = Charsets.UTF_8;
            InputStreamReader inputStreamReader = new InputStreamReader(conceptStream, charset);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
            JSONObject jSONObject;
            try {
                String text = TextStreamsKt.readText(bufferedReader);
                jSONObject = new JSONObject(text);
            } catch (Throwable th) {
                CloseableKt.closeFinally(bufferedReader, th);
                throw th;
            }
            bufferedReader.close();
            // The file must declare dimension 512; any other value fails with
            // IllegalStateException before any concept is read.
            int dimension = jSONObject.getInt("dimension");
            if (dimension != 512) {
                throw new IllegalStateException("Check failed.");
            }
            JSONArray jSONArray = jSONObject.getJSONArray("concepts");
            int length = jSONArray.length();
            ArrayList arrayList = new ArrayList(length);
            for (int index = 0; index < length; index++) {
                JSONObject conceptJson = jSONArray.getJSONObject(index);
                JSONArray aliasesJson = conceptJson.getJSONArray("aliases");
                int aliasCount = aliasesJson.length();
                ArrayList aliases = new ArrayList(aliasCount);
                for (int aliasIndex = 0; aliasIndex < aliasCount; aliasIndex++) {
                    aliases.add(aliasesJson.getString(aliasIndex));
                }
                // vector is Base64 text decoded with default flags and read as little-endian
                // floats; remaining() counts floats, so 512 floats need exactly 2048 decoded
                // bytes, and any other length fails the check.
                FloatBuffer asFloatBuffer = ByteBuffer.wrap(Base64.decode(conceptJson.getString("vector"), 0)).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                if (asFloatBuffer.remaining() != dimension) {
                    throw new IllegalStateException("Check failed.");
                }
                float[] vector = new float[dimension];
                asFloatBuffer.get(vector);
                String string = conceptJson.getString("id");
                string.getClass();
                // group falls back to "general" when absent, while id and aliases are required.
                String optString = conceptJson.optString("group", "general");
                optString.getClass();
                // The vector passes through ImageTagger.normalizeL2 in place before the Concept is
                // built, so the stored vector is its output, not the raw file values.
                ImageTagger.normalizeL2(vector);
                arrayList.add(new Concept(string, optString, aliases, vector));
            }
            // Concepts keep the order they have in the file.
            return arrayList;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable is thrown
        // unchanged and no RuntimeException is ever returned; callers write throw rethrow(th) only
        // to satisfy the compiler.
        throw (T) thrown;
    }
}
