/*
 * Builds one of three results chosen by kind. Kind 0 calls ensureActive on the search engine and
 * yields false. Kind 1 reads the tokenizer JSON asset into a token-to-id map and a pair-to-rank
 * map and wraps them in a ByteLevelTokenizer. Any other kind reads the concept JSON asset into an
 * alias-to-id map, adds the default aliases and wraps the result in a QueryParser. ClipTextEncoder
 * passes kind 1 to a synchronized lazy, so there the asset is parsed once, and in kind 1 any
 * exception leaves invoke through rethrow.
 */
package app.search;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import io.quaveria.offlinefilesearch.LocalFileSearchEngine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Lazily produces an engine resource, the CLIP tokenizer or the concept alias parser, depending on kind.
public final class ModelResourceLoader implements Function0 {
    /**
     * Selects the branch in invoke: 0, 1, or anything else.
     */
    public final int kind;
    /**
     * Cast per kind to a LocalFileSearchEngine, a ClipTextEncoder or a FileIndexDatabase.
     */
    public final Object source;

    public ModelResourceLoader(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        try {
            int kind = this.kind;
            Object source = this.source;
            switch (kind) {
                case 0:
                    ((LocalFileSearchEngine) source).ensureActive();
                    // The return value is always FALSE; the call is made for its effect.
                    return Boolean.FALSE;
                case 1: {
                    ClipTextEncoder encoder = (ClipTextEncoder) source;
                    kotlin.text.Regex whitespace = ByteLevelTokenizer.WHITESPACE;
                    // A missing asset throws an IOException that escapes through rethrow.
                    InputStream stream = encoder.context.getAssets().open("models/clip_tokenizer.json");
                    Charset charset = Charsets.UTF_8;
                    InputStreamReader streamReader = new InputStreamReader(stream, charset);
                    BufferedReader reader = new BufferedReader(streamReader, 8192);
                    String json;
                    // If reading fails, closeFinally closes the reader with the original error attached,
                    // and that error is rethrown. On success the reader is closed at the next
                    // step.
                    try {
                        json = TextStreamsKt.readText(reader);
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            CloseableKt.closeFinally(reader, e);
                        }
                    }
                    // Closing the reader also closes the underlying asset stream.
                    reader.close();
                    // Expects a top-level model object holding a vocab object and a merges array;
                    // a missing key throws JSONException.
                    JSONObject model = new JSONObject(json).getJSONObject("model");
                    JSONObject vocabJson = model.getJSONObject("vocab");
                    int vocabSize = vocabJson.length();
                    HashMap vocab = new HashMap<>(vocabSize);
                    Iterator<String> keys = vocabJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Maps each token string to its integer id.
                        vocab.put(key, vocabJson.getInt(key));
                    }
                    JSONArray mergesJson = model.getJSONArray("merges");
                    int mergeCount = mergesJson.length();
                    // A merge's rank is its index in the array, so earlier merges get lower ranks
                    // and win ties in the encoder's pair search.
                    HashMap mergeRanks = new HashMap<>(mergeCount);
                    int length = mergesJson.length();
                    for (int i = 0; i < length; i++) {
                        String merge = mergesJson.getString(i);
                        String separator = String.valueOf((new char[]{' '})[0]);
                        int index = StringsKt.indexOf(merge, separator, 0, false);
                        List parts;
                        if (index != -1) {
                            // Split on the separator into at most two parts.
                            ArrayList partList = new ArrayList<>(2);
                            parts = partList;
                            int start = 0;
                            while (true) {
                                partList.add(merge.subSequence(start, index).toString());
                                start = separator.length() + index;
                                // After the first piece the search stops and the rest becomes the
                                // second part, so "a b c" gives "a" and "b c".
                                if (partList.size() != 1) {
                                    index = StringsKt.indexOf(merge, separator, start, false);
                                    if (index != -1) {
                                        continue;
                                    }
                                }
                                partList.add(merge.subSequence(start, merge.length()).toString());
                                break;
                            }
                        } else {
                            // Without a space the entry is a single part and is skipped below.
                            parts = CollectionsKt.listOf(merge.toString());
                        }
                        // Only two-part entries get a rank; "t h</w>" maps the pair (t, h</w>) to
                        // its index, while the indexes of skipped entries stay unused.
                        if (parts.size() == 2) {
                            Object left = parts.get(0);
                            Object right = parts.get(1);
                            mergeRanks.put(new Pair(left, right), i);
                        }
                    }
                    // vocab is passed first and the rank map second.
                    return new ByteLevelTokenizer(vocab, mergeRanks);
                }
                default: {
                    FileIndexDatabase input = (FileIndexDatabase) source;
                    Object personWords = QueryParser.personWords;
                    Object aliases = FileIndexDatabase.defaultAliases;
                    // On any failure the default aliases are used.
                    loading: {
                        BufferedReader reader;
                        Exception failure;
                        try {
                            // An open failure skips straight to the fallback, with no reader to
                            // close.
                            InputStream stream = input.context.getAssets().open("models/mobileclip_concepts.json");
                            Charset charset = Charsets.UTF_8;
                            InputStreamReader streamReader = new InputStreamReader(stream, charset);
                            reader = new BufferedReader(streamReader, 8192);
                        } catch (Exception e) {
                            failure = e;
                            break loading;
                        }
                        JSONObject object;
                        try {
                            String json = TextStreamsKt.readText(reader);
                            object = new JSONObject(json);
                        } catch (Throwable e) {
                            try {
                                throw e;
                            } catch (Throwable rethrown) {
                                try {
                                    // The reader is closed with the read error attached, and that
                                    // error goes on to the fallback.
                                    CloseableKt.closeFinally(reader, e);
                                    throw rethrown;
                                } catch (Exception closeFailure) {
                                    failure = closeFailure;
                                    break loading;
                                }
                            }
                        }
                        try {
                            // Closed once the text is read, before the JSON tree is walked.
                            reader.close();
                            JSONArray concepts = object.getJSONArray("concepts");
                            Map builder = MapsKt.createMapBuilder(8);
                            int length = concepts.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject concept = concepts.getJSONObject(i);
                                String id = concept.getString("id");
                                JSONArray aliasArray = concept.getJSONArray("aliases");
                                int aliasCount = aliasArray.length();
                                for (int k = 0; k < aliasCount; k++) {
                                    String alias = aliasArray.getString(k);
                                    // When two concepts share an alias, the later concept's id
                                    // wins.
                                    builder.put(alias, id);
                                }
                            }
                            // The defaults are put after the asset aliases, so for an alias
                            // present in both the default id wins.
                            builder.putAll((Map) aliases);
                            // build returns a read-only map and is reached only when the whole
                            // asset parsed; otherwise aliases keeps the default map.
                            aliases = MapsKt.build(builder);
                        } catch (Exception e) {
                            failure = e;
                        }
                    }
                    // The parser gets either the merged map or the unchanged defaults.
                    return new QueryParser((Map) aliases);
                }
            }
        } catch (Throwable thrown) {
            // Sends any throwable on unchecked, including IOException.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
