/*
 * Turns a query into one unit-length text embedding with an ONNX model. encodeText wraps the
 * trimmed query in two prompt templates and splits each into words. Each word becomes ids through
 * byte-level BPE merges, with the results cached per word, and each prompt is padded to 77 ids.
 * Both rows run as one batch, and the normalized output rows are averaged. The tokenizer and the
 * session sit behind synchronized lazies built on first use, and close releases the session only
 * if it was built.
 */
package app.search;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.sequences.Sequence;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Encodes text queries into normalized CLIP text embeddings.
public final class ClipTextEncoder implements AutoCloseable {
    /**
     * Read by the tokenizer loader to open the tokenizer asset.
     */
    public final Context context;
    public final OrtEnvironment environment;
    /**
     * Holds a Lazy of ByteLevelTokenizer, not the tokenizer itself; each use casts it and calls
     * getValue.
     */
    public final Object tokenizer;
    /**
     * Holds a Lazy of OrtSession, unwrapped the same way; close checks isInitialized on it.
     */
    public final Object session;

    /**
     * The tokenizer and the ONNX session are not built here. They come from the loaders handed to
     * LazyKt.lazy.
     */
    public ClipTextEncoder(Context context) {
        this.context = context;
        environment = OrtEnvironment.getEnvironment();
        // Kind 1 makes the loader read and parse the tokenizer JSON asset on the first getValue.
        ModelResourceLoader loader = new ModelResourceLoader(this, 1);
        // With SYNCHRONIZED, the first getValue runs the loader once and concurrent callers wait
        // for that result.
        LazyThreadSafetyMode mode = LazyThreadSafetyMode.SYNCHRONIZED;
        tokenizer = LazyKt.lazy(mode, loader);
        session = LazyKt.lazy(mode,
                new ModelLoadTask(0, this, ClipTextEncoder.class, "createSession", "createSession()Lai/onnxruntime/OrtSession;", 0, 4));
    }

    // Scales the vector to unit length in place.
    public static void normalizeInPlace(float[] values) {
        // Squares are summed in double to limit rounding over long vectors; for 3 and 4 the sum is
        // 25, the norm 5, and the result 0.6 and 0.8.
        double sum = 0.0;
        int i = 0;
        for (float value : values) {
            sum += (double) (value * value);
        }
        float norm = (float) Math.sqrt(sum);
        // An all-zero vector has norm 0 and is left unchanged instead of being divided into NaN
        // values.
        if (norm > 0.0F) {
            int length = values.length;
            for (; i < length; i++) {
                values[i] /= norm;
            }
        }
    }

    /**
     * Returns null for a blank query, else a unit-length vector as wide as the model's output row;
     * checked ONNX errors leave unchecked through rethrow.
     */
    public final float[] encodeText(String query) throws OrtException {
        try {
            String trimmed = StringsKt.trim(query).toString();
            // A query of only spaces trims to empty and returns before the tokenizer or model is
            // loaded.
            if (trimmed.length() == 0) {
                return null;
            }
            // Each template becomes one row of the batch, so one model run covers both.
            Iterable prompts = CollectionsKt.listOf(new String[]{"a photo of ".concat(trimmed), "an image of ".concat(trimmed)});
            ByteLevelTokenizer textTokenizer = (ByteLevelTokenizer) ((Lazy) this.tokenizer).getValue();
            ArrayList inputIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(prompts, 10));
            for (String prompt : (Iterable<String>) prompts) {
                String normalized = Normalizer.normalize(prompt, Normalizer.Form.NFC);
                String collapsed = ByteLevelTokenizer.WHITESPACE.toPattern().matcher(normalized).replaceAll(" ");
                String cleaned = StringsKt.trim(collapsed).toString();
                Locale locale = Locale.ROOT;
                String lowered = cleaned.toLowerCase(locale);
                ArrayList tokens = new ArrayList<>(77);
                // This id always opens the row, ahead of all word ids; truncation below never
                // reaches it.
                tokens.add(Integer.valueOf(49406));
                Sequence matches = ByteLevelTokenizer.TOKEN_PATTERN.findAll(lowered, 0);
                Iterator matchIterator = matches.iterator();
                while (matchIterator.hasNext()) {
                    MatchResult match = (MatchResult) matchIterator.next();
                    // The cache is keyed by the raw matched word and kept across calls and
                    // prompts, so a word repeated in both prompts is split only once.
                    ConcurrentHashMap cache = textTokenizer.cache;
                    String word = match.getValue();
                    Object wordTokens = cache.get(word);
                    if (wordTokens == null) {
                        String text = match.getValue();
                        StringBuilder builder = new StringBuilder();
                        byte[] bytes = text.getBytes(Charsets.UTF_8);
                        for (byte b : bytes) {
                            // Each byte is masked to 0..255 and mapped to one character, so a
                            // two-byte UTF-8 letter yields two symbols; MapsKt.getValue throws if
                            // a byte has no entry.
                            builder.append(((Character) MapsKt.getValue(textTokenizer.byteEncoder, Integer.valueOf(b & 0xff))).charValue());
                        }
                        String encoded = builder.toString();
                        if (encoded.length() != 0) {
                            ArrayList characters = new ArrayList<>(encoded.length());
                            for (int i = 0; i < encoded.length(); i++) {
                                characters.add(String.valueOf(encoded.charAt(i)));
                            }
                            ArrayList symbols = new ArrayList<>(characters);
                            int last = symbols.size() - 1;
                            // The last symbol gets the suffix </w>, so "cat" starts as c, a and
                            // t</w>.
                            symbols.set(last, symbols.get(last) + "</w>");
                            ArrayList merged;
                            // Repeatedly merge the adjacent pair with the lowest rank.
                            for (; symbols.size() > 1; symbols = merged) {
                                // Ties go to the leftmost pair because only a strictly lower rank
                                // replaces the best; for c, a, t</w>, if (a, t</w>) ranks below
                                // (c, a) the next list is c and at</w>.
                                int pairCount = symbols.size() - 1;
                                int bestIndex = -1;
                                int bestRank = Integer.MAX_VALUE;
                                int next;
                                for (int index = 0; index < pairCount; index = next) {
                                    HashMap mergeRanks = textTokenizer.inverseVocab;
                                    Object left = symbols.get(index);
                                    next = index + 1;
                                    Object right = symbols.get(next);
                                    // inverseVocab maps a symbol pair to its merge rank; a pair
                                    // with no entry is never merged.
                                    Integer rank = (Integer) mergeRanks.get(new Pair(left, right));
                                    if (rank != null) {
                                        int rankValue = rank;
                                        if (rankValue < bestRank) {
                                            bestRank = rankValue;
                                            bestIndex = index;
                                        }
                                    }
                                }
                                if (bestIndex < 0) {
                                    break;
                                }
                                merged = new ArrayList<>(symbols.size() - 1);
                                int index = 0;
                                // Only the single best occurrence is joined per pass and the list
                                // shrinks by one each time, so the loop ends at one symbol at the
                                // latest.
                                while (index < symbols.size()) {
                                    if (index == bestIndex) {
                                        Object left = symbols.get(index);
                                        Object right = symbols.get(index + 1);
                                        merged.add("" + left + right);
                                        index += 2;
                                        continue;
                                    }
                                    merged.add(symbols.get(index));
                                    index++;
                                }
                            }
                            HashMap vocab = textTokenizer.vocab;
                            ArrayList ids = new ArrayList<>();
                            int size = symbols.size();
                            int position = 0;
                            while (position < size) {
                                Object symbol = symbols.get(position);
                                position++;
                                // Symbols missing from vocab are dropped, so a word can contribute
                                // fewer ids than symbols, or none.
                                Integer id = (Integer) vocab.get((String) symbol);
                                if (id != null) {
                                    ids.add(id);
                                }
                            }
                            wordTokens = ids;
                        } else {
                            wordTokens = CollectionsKt.emptyList();
                        }
                        // If another thread cached the word first, its list is used, so every
                        // caller sees one list per word.
                        Object existing = cache.putIfAbsent(word, wordTokens);
                        if (existing != null) {
                            wordTokens = existing;
                        }
                    }
                    CollectionsKt.addAll(tokens, (Iterable) wordTokens);
                }
                // Ids are cut to 76 so the closing id still fits; 100 ids become 76, then 77 with
                // the closing id.
                if (tokens.size() >= 77) {
                    while (tokens.size() >= 77) {
                        tokens.remove(tokens.size() - 1);
                    }
                }
                tokens.add(Integer.valueOf(49407));
                long[] padded = new long[77];
                // Positions past the last id are filled with 0; with 6 ids, positions 6 to 76 hold
                // 0.
                for (int i = 0; i < 77; i++) {
                    Integer token = (Integer) CollectionsKt.getOrNull(tokens, i);
                    padded[i] = token != null ? token.intValue() : 0L;
                }
                inputIds.add(padded);
            }
            long[][] batch = (long[][]) inputIds.toArray(new long[0][]);
            OnnxTensor tensor = OnnxTensor.createTensor(environment, batch);
            Throwable failure;
            // Any failure after the tensor exists breaks out of this block to the code below,
            // which rethrows it and closes the tensor.
            failed: {
                OrtSession.Result result;
                try {
                    OrtSession textSession = (OrtSession) ((Lazy) session).getValue();
                    Map inputs = Collections.singletonMap("input_ids", tensor);
                    result = textSession.run(inputs);
                } catch (Throwable e) {
                    failure = e;
                    break failed;
                }
                float[] embedding;
                try {
                    // The output named text_embeds is read as float[][], one row per prompt in
                    // batch order.
                    Object output = ((OnnxValue) result.get("text_embeds").get()).getValue();
                    float[][] embeddings = (float[][]) output;
                    // An empty output yields null, the same as a blank query.
                    if (embeddings.length == 0) {
                        embedding = null;
                    } else {
                        // Average the normalized prompt embeddings.
                        int length = embeddings[0].length;
                        embedding = new float[length];
                        for (float[] row : embeddings) {
                            // Rows are copied so the output arrays stay unchanged; rows 3,4 and
                            // 0,1 normalize to 0.6,0.8 and 0,1, sum to 0.6,1.8 and end near
                            // 0.316,0.949.
                            float[] copy = Arrays.copyOf(row, row.length);
                            normalizeInPlace(copy);
                            for (int i = 0; i < length; i++) {
                                embedding[i] += copy[i];
                            }
                        }
                        normalizeInPlace(embedding);
                    }
                } catch (Throwable e) {
                    try {
                        throw e;
                    } catch (Throwable rethrown) {
                        try {
                            // closeFinally closes the result and adds any close error to e as
                            // suppressed; the rethrown error then reaches the tensor cleanup
                            // below.
                            AutoCloseableKt.closeFinally(result, e);
                            throw rethrown;
                        } catch (Throwable closeFailure) {
                            failure = closeFailure;
                            break failed;
                        }
                    }
                }
                try {
                    AutoCloseableKt.closeFinally(result, null);
                } catch (Throwable e) {
                    failure = e;
                    break failed;
                }
                AutoCloseableKt.closeFinally(tensor, null);
                return embedding;
            }
            try {
                throw failure;
            } finally {
                // The tensor is closed with the failure attached, so a close error shows up as
                // suppressed rather than replacing it.
                AutoCloseableKt.closeFinally(tensor, failure);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void close() throws OrtException {
        Object session = this.session;
        // Checking isInitialized keeps close from loading the model just to close it.
        if (((Lazy) session).isInitialized()) {
            ((OrtSession) ((Lazy) session).getValue()).close();
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked exceptions pass out undeclared; the
        // return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
