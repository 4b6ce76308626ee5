/*
 * Runs one bitmap at a time through OCR, image labelling and, while enabled, classification, and
 * merges each result into collections and flags given to the constructor. The caller owns those
 * objects and reads them after every bitmap has been processed. Because they are shared, later
 * bitmaps can only add to or improve what earlier ones stored. Classification is switched on and
 * off through detectionFlag, and errorFlag records that it failed.
 */
package app.search;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import search.ImageAnalyzer;

/**
 * Per-bitmap step that merges OCR text, image labels and optional classifier output into the
 * collections passed in, so results build up across calls that share them.
 */
public final class FrameTagCollector implements Function1 {
    /**
     * Supplies the cancellation checks and all three stages; the same instance serves every
     * bitmap.
     */
    public final ImageAnalyzer analyzer;

    /**
     * Holds distinct, trimmed, non-blank OCR strings in the order they first appeared.
     */
    public final LinkedHashSet textSet;

    /**
     * Shared with the caller: classification runs only while it is true, and the catch below sets
     * it to false.
     */
    public final Ref.BooleanRef detectionFlag;

    /**
     * Is set to true by a classification failure and is never reset here, so after a run it tells
     * whether any bitmap failed.
     */
    public final Ref.BooleanRef errorFlag;

    /**
     * Maps trimmed, lower-cased label text to the best label found so far; "Dog" at 0.6 followed
     * by " dog" at 0.8 leaves key "dog" holding the 0.8 label.
     */
    public final LinkedHashMap labelScores;

    /**
     * Maps concept id to the highest-scoring VisualConceptMatch across all bitmaps.
     */
    public final LinkedHashMap objectScores;

    /**
     * Holds every embedding from every bitmap, renumbered by position.
     */
    public final ArrayList detections;

    public FrameTagCollector(ImageAnalyzer analyzer,
                        LinkedHashSet textSet,
                        Ref.BooleanRef detectionFlag,
                        Ref.BooleanRef errorFlag,
                        LinkedHashMap labelScores,
                        LinkedHashMap objectScores,
                        ArrayList detections) {
        super();
        this.analyzer = analyzer;
        this.textSet = textSet;
        this.detectionFlag = detectionFlag;
        this.errorFlag = errorFlag;
        this.labelScores = labelScores;
        this.objectScores = objectScores;
        this.detections = detections;
    }

    @Override
    public final Object invoke(Object input) {
        // The argument must be a Bitmap; anything else fails the cast with ClassCastException.
        Bitmap bitmap = (Bitmap) input;
        // The analyzer's cancellation check runs before each of the three stages, so a cancel
        // takes effect between OCR, labelling and classification.
        this.analyzer.checkCancelled();
        // StringsKt.trim returns a CharSequence, so toString is needed before the length check and
        // before adding to the set.
        String text = StringsKt.trim(this.analyzer.ocrText(bitmap)).toString();
        // Blank OCR output is not recorded, and the set keeps each distinct text once, in
        // first-seen order.
        if (text.length() <= 0) {
            text = null;
        }
        if (text != null) {
            this.textSet.add(text);
        }

        this.analyzer.checkCancelled();
        Object labels;
        try {
            // Only Exception is caught, so an Error thrown by labelling still escapes.
            labels = this.analyzer.labelImage(bitmap);
        } catch (Exception e) {
            // A labelling failure does not abort the bitmap; text already collected is kept and
            // classification still runs.
            labels = CollectionsKt.emptyList();
        }

        // Keep the highest-confidence label per lower-cased text
        for (AuxiliaryImageLabel label : (Iterable<AuxiliaryImageLabel>) labels) {
            // Trimming and ROOT lower-casing make keys independent of the device locale and of
            // surrounding spaces.
            String key = StringsKt.trim(label.text).toString().toLowerCase(Locale.ROOT);
            AuxiliaryImageLabel existing = (AuxiliaryImageLabel) this.labelScores.get(key);
            // The strict comparison means that on equal confidence the label seen first stays.
            if (existing == null || label.confidence > existing.confidence) {
                this.labelScores.put(key, label);
            }
        }

        this.analyzer.checkCancelled();
        // Classification runs only while the shared flag is set. It is cleared below, so one
        // failure turns it off for every later bitmap.
        if (this.detectionFlag.element) {
            try {
                MobileClipAnalysis result = this.analyzer.classifyBitmap(bitmap, false);
                for (VisualConceptMatch item : (List<VisualConceptMatch>) result.concepts) {
                    VisualConceptMatch existing = (VisualConceptMatch) this.objectScores.get(item.id);
                    if (existing == null || item.score > existing.score) {
                        this.objectScores.put(item.id, item);
                    }
                }
                // The embedding's own index is dropped and only its vector is kept.
                for (ImageEmbedding it : (Iterable<ImageEmbedding>) result.embeddings) {
                    // Each embedding's index equals its position in detections as long as entries
                    // are only appended here.
                    int index = this.detections.size();
                    float[] vector = it.vector;
                    // For example, a bitmap with 2 embeddings followed by one with 3 gives indices
                    // 0 and 1, then 2, 3 and 4.
                    this.detections.add(new ImageEmbedding(index, vector));
                }
            } catch (SearchEngineException e) {
                // Tags merged before the exception stay in objectScores.
                this.errorFlag.element = true;
                this.detectionFlag.element = false;
            }
        }

        return Unit.INSTANCE;
    }
}
