/*
 * Scores a bitmap against a list of concept embeddings with an ONNX image model and picks at most
 * four tags. The concept list and the session are built lazily on first use. tagImage turns one or
 * three 256x256 crops into unit-length embeddings, keeps each concept's best dot product over the
 * crops, then filters, groups and ranks those scores into tags. The embedding of every crop is
 * returned with the tags. close releases the session only if it was ever created.
 */
package app.search;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImageTagger implements AutoCloseable {
    public final Context context;
    public final OrtEnvironment environment;
    /**
     * Holds a kotlin Lazy whose value is the concept list; each element is read as a Concept with
     * an id, group, aliases and vector.
     */
    public final Object concepts;
    /**
     * Holds a kotlin Lazy whose value is the OrtSession used by tagImage.
     */
    public final Object session;

    public ImageTagger(final Context context) {
        this.context = context;
        // getEnvironment hands back the shared ONNX Runtime environment that tensors are created
        // in.
        this.environment = OrtEnvironment.getEnvironment();
        // The loaders run on the first getValue, not here, so constructing a tagger does no model
        // work.
        final ModelLoadTask loadConcepts = new ModelLoadTask(0, this, ImageTagger.class, "loadConcepts", "loadConcepts()Ljava/util/List;", 0, 2);
        // NONE does no locking, so the first calls that trigger loading must not race across
        // threads.
        final LazyThreadSafetyMode none = LazyThreadSafetyMode.NONE;
        this.concepts = LazyKt.lazy(none, loadConcepts);
        this.session = LazyKt.lazy(none, new ModelLoadTask(0, this, ImageTagger.class, "createSession", "createSession()Lai/onnxruntime/OrtSession;", 0, 3));
    }

    // Converts a 256x256 bitmap into planar RGB values in [0, 1]
    public static float[] toChwFloats(final Bitmap bitmap) {
        // Only the top-left 256x256 region is read, so the bitmap must be at least that size;
        // tagImage always passes exactly 256x256.
        final int[] array = new int[65536];
        bitmap.getPixels(array, 0, 256, 0, 0, 256, 256);
        // Channel-planar layout of 3 x 65536 values: red at 0, green at 65536 and blue at 131072.
        // For pixel 0xFF804000 the red plane gets 128/255 ≈ 0.502, green 64/255 ≈ 0.251 and blue
        // 0, and alpha is dropped.
        final float[] array2 = new float[196608];
        for (int i = 0; i < 65536; ++i) {
            final int n = array[i];
            array2[i] = (float)(n >> 16 & 0xFF) / 255.0f;
            array2[i + 65536] = (float)(n >> 8 & 0xFF) / 255.0f;
            array2[i + 131072] = (float)(n & 0xFF) / 255.0f;
        }
        return array2;
    }

    /**
     * Divides in place by the Euclidean norm so the vector has length 1; for example, [3, 4]
     * becomes [0.6, 0.8].
     */
    public static void normalizeL2(final float[] array) {
        double n = 0.0;
        for (int length = array.length, i = 0; i < length; ++i) {
            final float n2 = array[i];
            // Each square is formed in float and then summed in double.
            n += (double)(n2 * n2);
        }
        final float n3 = (float)Math.sqrt(n);
        // An all-zero vector has norm 0 and is left unchanged instead of filling with NaN.
        if (n3 <= 0.0f) {
            return;
        }
        for (int length2 = array.length, j = 0; j < length2; ++j) {
            array[j] /= n3;
        }
    }

    /**
     * Returns the selected tags plus one embedding per crop. The first call loads both lazies, and
     * any failure, checked ONNX errors included, propagates unchanged.
     */
    public final MobileClipAnalysis tagImage(final Bitmap bitmap, final boolean allowMultiCrop) {
        try {
            final int size = ((List)((Lazy)this.concepts).getValue()).size();
            final float[] array = new float[size];
            for (int i = 0; i < size; ++i) {
                // Starting at negative infinity makes the first crop's dot product win the max
                // below.
                array[i] = Float.NEGATIVE_INFINITY;
            }
            // Crop choice: 1000x400 with multi-crop allowed has ratio 2.5, so it gets GLOBAL,
            // START and END; 600x400 has ratio 1.5 and gets CENTER only; a zero side skips the
            // ratio and its division by zero.
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // images at least twice as long as wide are scored on several crops
            final Iterable cropModes = (Iterable)(allowMultiCrop && width > 0 && height > 0
                    ? (double)Math.max(width, height) / Math.min(width, height) >= 2.0
                    ? ArraysKt.asList(new Anchor[] { Anchor.GLOBAL, Anchor.START, Anchor.END }) : CollectionsKt.listOf(Anchor.CENTER)
                    : CollectionsKt.listOf(Anchor.CENTER));
            // Gets one entry per crop, in cropModes order.
            final ArrayList embeddings = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cropModes, 10));
            int n = 0;
            for (final Object item : cropModes) {
                final int n2 = n + 1;
                if (n < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                final Anchor cropMode = (Anchor)item;
                float[] chwFloats;
                if (cropMode == Anchor.GLOBAL) {
                    int sourceWidth = bitmap.getWidth();
                    // Clamping to 1 avoids dividing by zero for an empty bitmap.
                    if (sourceWidth < 1) {
                        sourceWidth = 1;
                    }
                    final float widthScale = 256.0f / sourceWidth;
                    int sourceHeight = bitmap.getHeight();
                    if (sourceHeight < 1) {
                        sourceHeight = 1;
                    }
                    // The smaller factor fits the whole image inside 256x256. For 1000x400,
                    // 256/1000 = 0.256 beats 256/400 = 0.64, which gives 256x102 drawn at offset
                    // (0, 77).
                    final float scale = Math.min(widthScale, 256.0f / sourceHeight);
                    // coerceIn keeps both sides between 1 and 256 after truncation, so
                    // createScaledBitmap gets a positive size that fits the canvas.
                    final int scaledWidth = RangesKt.coerceIn((int)(bitmap.getWidth() * scale), 1, 256);
                    final int scaledHeight = RangesKt.coerceIn((int)(bitmap.getHeight() * scale), 1, 256);
                    final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    final Bitmap canvasBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                    try {
                        // letterbox the whole image on a grey square
                        final Canvas canvas = new Canvas(canvasBitmap);
                        canvas.drawColor(Color.rgb(127, 127, 127));
                        canvas.drawBitmap(scaled, (256 - scaledWidth) / 2, (256 - scaledHeight) / 2, null);
                        chwFloats = toChwFloats(canvasBitmap);
                    }
                    finally {
                        // Both temporaries are freed even when conversion throws.
                        if (!canvasBitmap.isRecycled()) {
                            canvasBitmap.recycle();
                        }
                        // createScaledBitmap can return the source object itself, which belongs to
                        // the caller and must not be recycled.
                        if (scaled != bitmap && !scaled.isRecycled()) {
                            scaled.recycle();
                        }
                    }
                }
                else {
                    int sourceWidth = bitmap.getWidth();
                    if (sourceWidth < 1) {
                        sourceWidth = 1;
                    }
                    final float widthScale = 256.0f / sourceWidth;
                    int sourceHeight = bitmap.getHeight();
                    if (sourceHeight < 1) {
                        sourceHeight = 1;
                    }
                    // The larger factor makes both sides reach at least 256. For 1000x400 the
                    // factor 0.64 gives 640x256, leaving 384 surplus columns.
                    final float scale = Math.max(widthScale, 256.0f / sourceHeight);
                    int scaledWidth = (int)(bitmap.getWidth() * scale);
                    // Truncation can leave a side at 255; raising it to 256 keeps the 256x256 crop
                    // in bounds.
                    if (scaledWidth < 256) {
                        scaledWidth = 256;
                    }
                    int scaledHeight = (int)(bitmap.getHeight() * scale);
                    if (scaledHeight < 256) {
                        scaledHeight = 256;
                    }
                    final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    int cropX = scaledWidth - 256;
                    if (cropX < 0) {
                        cropX = 0;
                    }
                    // ordinal 2 keeps the leading edge, ordinal 3 the trailing one, the rest is centred
                    final int ordinal = cropMode.ordinal();
                    // With 384 surplus columns, ordinal 2 crops from x = 0, ordinal 3 from x =
                    // 384, and any other mode from x = 192.
                    if (ordinal != 2) {
                        if (ordinal != 3) {
                            cropX /= 2;
                        }
                    }
                    else {
                        cropX = 0;
                    }
                    // The same rule runs vertically; in the 640x256 example cropY is 0 for every
                    // mode.
                    int cropY = scaledHeight - 256;
                    if (cropY < 0) {
                        cropY = 0;
                    }
                    final int ordinal2 = cropMode.ordinal();
                    if (ordinal2 != 2) {
                        if (ordinal2 != 3) {
                            cropY /= 2;
                        }
                    }
                    else {
                        cropY = 0;
                    }
                    // Always in bounds, because each offset is between 0 and the scaled size minus
                    // 256.
                    final Bitmap cropped = Bitmap.createBitmap(scaled, cropX, cropY, 256, 256);
                    try {
                        chwFloats = toChwFloats(cropped);
                    }
                    finally {
                        // When scaled is already exactly 256x256, createBitmap can return that
                        // same object, so it is recycled once, through the check below.
                        if (cropped != scaled && !cropped.isRecycled()) {
                            cropped.recycle();
                        }
                        if (scaled != bitmap && !scaled.isRecycled()) {
                            scaled.recycle();
                        }
                    }
                }
                final FloatBuffer wrap = FloatBuffer.wrap(chwFloats);
                // Shape is batch 1, 3 channels, 256 by 256, matching the planar order from
                // toChwFloats.
                final OnnxTensor onnxTensor = OnnxTensor.createTensor(this.environment, wrap, new long[] { 1L, 3L, 256L, 256L });
                Throwable tensorError = null;
                float[] embedding;
                try {
                    // The input name "pixel_values" and output name "image_embeds" must match the
                    // model the session was built from.
                    final OrtSession.Result run = ((OrtSession)((Lazy)this.session).getValue()).run(Collections.singletonMap("pixel_values", onnxTensor));
                    Throwable resultError = null;
                    try {
                        final Object value = ((OnnxValue)run.get("image_embeds").get()).getValue();
                        // Takes the single batch row. The copy is normalised in place and stays
                        // usable after the result is closed.
                        final float[] array4 = ((float[][])value)[0];
                        embedding = Arrays.copyOf(array4, array4.length);
                        normalizeL2(embedding);
                    }
                    catch (final Throwable t) {
                        resultError = t;
                        throw t;
                    }
                    finally {
                        // closeFinally closes the result; if an error is already pending, a
                        // failure from close is added to it as suppressed. The result closes
                        // before the tensor.
                        AutoCloseableKt.closeFinally(run, resultError);
                    }
                }
                catch (final Throwable t) {
                    tensorError = t;
                    throw t;
                }
                finally {
                    // The tensor is closed after its result, on success and on failure.
                    AutoCloseableKt.closeFinally(onnxTensor, tensorError);
                }
                // keep the best cosine similarity of every concept over all crops
                int conceptIndex = 0;
                // The concept order here must match the order used when reading the scores back
                // below; both loops read the same lazy list.
                for (final Object conceptItem : (List)((Lazy)this.concepts).getValue()) {
                    final int nextIndex = conceptIndex + 1;
                    if (conceptIndex < 0) {
                        CollectionsKt.throwIndexOverflow();
                    }
                    final Concept concept = (Concept)conceptItem;
                    final float best = array[conceptIndex];
                    final float[] conceptEmbedding = concept.vector;
                    final int length = embedding.length;
                    float dot = 0.0f;
                    // The loop runs over the image embedding's length, so every concept vector
                    // needs at least that many entries.
                    for (int k = 0; k < length; ++k) {
                        dot = embedding[k] * conceptEmbedding[k] + dot;
                    }
                    // Across crops a concept keeps its maximum; dot products of 0.21, 0.28 and
                    // 0.19 leave 0.28.
                    array[conceptIndex] = Math.max(best, dot);
                    conceptIndex = nextIndex;
                }
                // Each crop's index, 0 to 2, is stored with its embedding.
                embeddings.add(new ImageEmbedding(n, embedding));
                n = n2;
            }
            final Iterable conceptList = (Iterable)(List)((Lazy)this.concepts).getValue();
            final ArrayList scoredTags = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(conceptList, 10));
            int n11 = 0;
            for (final Object conceptItem : conceptList) {
                final int n12 = n11 + 1;
                if (n11 < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                final Concept concept2 = (Concept)conceptItem;
                final String key = concept2.conceptId;
                final String group = concept2.group;
                final ArrayList terms = concept2.aliases;
                // Index n11 lines up with the concept that filled array[n11] during scoring.
                final float score = array[n11];
                scoredTags.add(new VisualConceptMatch(key, group, terms, score));
                n11 = n12;
            }
            final List sortedTags = CollectionsKt.sortedWith(scoredTags, new search.Mapper(6));
            final Set sceneLabels = LabelTaxonomy.sceneLabels;
            final Sequence sequence = CollectionsKt.asSequence((Iterable)sortedTags);
            final MappingFunction filter = new MappingFunction(6);
            final Sequence filtered = SequencesKt.filter(sequence, filter);
            final SortComparator comparator = new SortComparator(7);
            final List candidates = SequencesKt.toList(SequencesKt.sortedWith(filtered, comparator));
            // top is the first entry after the filter and the second sort. If nothing survives the
            // filter, no tags are returned.
            final VisualConceptMatch top = (VisualConceptMatch)CollectionsKt.firstOrNull(candidates);
            List list3;
            if (top != null) {
                // A near-top window: with a top score of 0.30, candidates scoring at least 0.24
                // stay.
                final float threshold = top.score - 0.06f;
                // When the top tag is a document label, only tags in the top tag's group are kept
                // later.
                final boolean contains = LabelTaxonomy.documentLabels.contains(top.id);
                final Iterable candidateTags = (Iterable)candidates;
                final ArrayList nearTop = new ArrayList<>();
                for (final Object candidate : candidateTags) {
                    if (((VisualConceptMatch)candidate).score >= threshold) {
                        nearTop.add(candidate);
                    }
                }
                // LinkedHashMap keeps groups in first-seen order and members in candidate order,
                // so each group's first member is its earliest candidate.
                final LinkedHashMap groups = new LinkedHashMap<>();
                final int nearTopSize = nearTop.size();
                for (int k = 0; k < nearTopSize; ++k) {
                    final Object tag = nearTop.get(k);
                    final String group = ((VisualConceptMatch)tag).group;
                    Object members = groups.get(group);
                    if (members == null) {
                        members = new ArrayList<>();
                        groups.put(group, members);
                    }
                    ((List)members).add(tag);
                }
                final Iterable groupLists = (Iterable)groups.values();
                final ArrayList representatives = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(groupLists, 10));
                final Set emptySet = SetsKt.emptySet();
                final Iterator iterator = groupLists.iterator();
                while (iterator.hasNext()) {
                    final List members = (List)iterator.next();
                    VisualConceptMatch representative = (VisualConceptMatch)CollectionsKt.first(members);
                    final Set scene = LabelTaxonomy.sceneLabels;
                    // Only the first related non-scene member is tried, because the search stops
                    // at its first match.
                    if (scene.contains(representative.id)) {
                        // prefer a close non-scene tag that the scene label lists as related
                        VisualConceptMatch replacement = null;
                        for (final Object member : members) {
                            final VisualConceptMatch candidate = (VisualConceptMatch)member;
                            if (scene.contains(candidate.id)) {
                                continue;
                            }
                            // A scene label missing from labelHierarchy gets the empty set, so it
                            // is never replaced.
                            Set related = (Set)((Map)LabelTaxonomy.labelHierarchy).get(representative.id);
                            if (related == null) {
                                related = emptySet;
                            }
                            if (related.contains(candidate.id)) {
                                replacement = candidate;
                                break;
                            }
                        }
                        // Example: a scene tag at 0.27 with a related member at 0.25 has a gap of
                        // 0.02 and is swapped; a member at 0.23 has a gap of 0.04 and leaves the
                        // scene tag in place.
                        if (replacement != null && representative.score - replacement.score <= 0.03f) {
                            representative = replacement;
                        }
                    }
                    representatives.add(representative);
                }
                final ArrayList filteredTags = new ArrayList<>();
                final int representativeCount = representatives.size();
                for (int k = 0; k < representativeCount; ++k) {
                    final Object tag = representatives.get(k);
                    // In document mode, a representative from another group is dropped.
                    if (contains && !((VisualConceptMatch)tag).group.equals(top.group)) {
                        continue;
                    }
                    filteredTags.add(tag);
                }
                // Ranks the representatives with the eighth comparator and keeps at most three.
                final List topTags = CollectionsKt.take((Iterable)CollectionsKt.sortedWith(filteredTags, new SortComparator(8)), 3);
                // Keyed by id, so a tag cannot be added twice; at most four entries are ever
                // stored.
                final LinkedHashMap selected = new LinkedHashMap<>(4);
                final Iterable topIterable = (Iterable)topTags;
                for (final VisualConceptMatch tag : (Iterable<VisualConceptMatch>)topIterable) {
                    selected.put(tag.id, tag);
                }
                // add at most one parent tag per selected tag, up to four tags
                for (final VisualConceptMatch tag : (Iterable<VisualConceptMatch>)topIterable) {
                    VisualConceptMatch parent = null;
                    for (final Object candidateItem : candidateTags) {
                        final VisualConceptMatch candidate = (VisualConceptMatch)candidateItem;
                        // Parents are searched among all candidates, not only the near-top window,
                        // but must score within 0.045 of the child; a child at 0.26 needs a parent
                        // at 0.215 or more.
                        if (selected.containsKey(candidate.id) || !(candidate.score >= tag.score - 0.045f)) {
                            continue;
                        }
                        // A candidate counts as a parent when its labelHierarchy set contains the
                        // child's id.
                        Set children = (Set)((Map)LabelTaxonomy.labelHierarchy).get(candidate.id);
                        if (children == null) {
                            children = emptySet;
                        }
                        if (children.contains(tag.id)) {
                            parent = candidate;
                            break;
                        }
                    }
                    // With three tags already selected, only the first parent found fits; later
                    // ones are skipped.
                    if (parent != null && selected.size() < 4) {
                        selected.put(parent.id, parent);
                    }
                }
                final Collection collection = selected.values();
                // The final order comes from the ninth comparator.
                list3 = CollectionsKt.sortedWith((Iterable)collection, new SortComparator(9));
            }
            else {
                // The embeddings are still returned when there are no tags.
                list3 = CollectionsKt.emptyList();
            }
            return new MobileClipAnalysis(list3, embeddings);
        }
        catch (final Throwable thrown) {
            // sneakyThrow rethrows the original throwable unwrapped, so callers see checked ONNX
            // errors as thrown.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void close() {
        // The isInitialized check keeps close from building a session just to close it.
        if (((Lazy)this.session).isInitialized()) {
            try {
                ((OrtSession)((Lazy)this.session).getValue()).close();
            }
            catch (final Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }
    }

    // Rethrows checked ONNX exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the throwable propagates as is and the method never returns;
        // callers write "throw sneakyThrow(t)" so the compiler treats that path as ending.
        throw (T)thrown;
    }
}
