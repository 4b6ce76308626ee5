/*
 * Merges the evidence found for one image into a VisualSearchEvidence, using OCR text, auxiliary
 * vision labels and the base visual tags. mergeDetections first reduces the labels to the best
 * clamped confidence for each normalized term, then uses that map to nudge each tag's score
 * upward. It then runs the tags through successive filters that drop id card, invoice, bank card,
 * chat and dog tags that the OCR text or the labels do not support. Identity-card tags gain side
 * keywords from the IdCardDetector assessment, and a strongly confirmed card is added if none
 * survived. The final search text joins the extracted OCR keywords with every distinct alias of
 * the kept tags.
 */
package search;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import app.search.*;

public final class TextScorer {
    /**
     * Serves as the receiver for the function reference to normalizeEvidenceTerm.
     */
    public static final TextScorer INSTANCE = new TextScorer();

    public static VisualSearchEvidence mergeDetections(String ocrText, Collection<AuxiliaryImageLabel> visionLabels, List<VisualConceptMatch> baseTags) {
        // Highest confidence per normalized label text
        LinkedHashMap<String, Float> labelScoreMap = new LinkedHashMap<>();
        // Labels that normalize to the same term share one entry holding the higher confidence,
        // and a tie keeps the first one seen; for example "Dog" at 0.6 and " dog " at 0.8 give dog
        // mapped to 0.8.
        for (AuxiliaryImageLabel entry : visionLabels) {
            String key = normalizeEvidenceTerm(entry.text);
            if (key.length() == 0) {
                continue;
            }
            // Out-of-range confidences are clamped, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
            float confidence = RangesKt.coerceIn(entry.confidence, 0.0F, 1.0f);
            Float previous = labelScoreMap.get(key);
            if (previous != null && !(confidence > previous)) {
                continue;
            }
            labelScoreMap.put(key, confidence);
        }
        // Computed once; its side and stronglyConfirmed fields drive the identity-card steps near
        // the end.
        IdentityCardAssessment assessment = IdCardDetector.detect(ocrText);
        ArrayList<VisualConceptMatch> boosted = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(baseTags, 10));
        for (VisualConceptMatch tag : baseTags) {
            // The tag's id followed by its aliases, normalized and looked up in the label scores
            Sequence[] parts = {SequencesKt.sequenceOf(tag.id), CollectionsKt.asSequence((Iterable) tag.aliases)};
            Sequence joined = ArraysKt.asSequence(parts);
            Sequence terms = SequencesKt.flatten(joined);
            TextScorer scorer = TextScorer.INSTANCE;
            // Each term is normalized the same way as the label keys, so an alias
            // "Golden_Retriever" finds the label "golden retriever".
            UnaryFunctionReference normalize = new UnaryFunctionReference(1, scorer, TextScorer.class, "normalizeEvidenceTerm",
                    "normalizeEvidenceTerm(Ljava/lang/String;)Ljava/lang/String;", 0, 0, 8);
            // A term with no matching label yields null and is dropped by mapNotNull.
            Sequence scores = SequencesKt.mapNotNull(SequencesKt.map(terms, normalize),
                    new UnaryFunctionReference(1, labelScoreMap, LinkedHashMap.class, "get", "get(Ljava/lang/Object;)Ljava/lang/Object;", 0, 0,
                    9));
            Iterator iterator = scores.iterator();
            Float best;
            // best stays null when neither the id nor any alias matched a label, and the tag then
            // passes through unchanged.
            if (!iterator.hasNext()) {
                best = null;
            } else {
                float maxScore = ((Number) iterator.next()).floatValue();
                while (iterator.hasNext()) {
                    maxScore = Math.max(maxScore, ((Number) iterator.next()).floatValue());
                }
                best = maxScore;
            }
            VisualConceptMatch result = tag;
            if (best != null) {
                // The boost is at most 0.02: a tag at 0.5 with a best label of 0.9 gives 0.5 +
                // 0.018 = 0.518, while a tag at 0.995 with a label of 1.0 would give 1.015 and is
                // capped to 1.0.
                float score = best * 0.02F + tag.score;
                if (score > 1.0F) {
                    score = 1.0F;
                }
                result = VisualConceptMatch.copy(tag, null, score, 7);
            }
            boosted.add(result);
        }
        ArrayList<VisualConceptMatch> idChecked = new ArrayList<>();
        for (VisualConceptMatch tag : boosted) {
            // An id_card tag survives only if its score is at least 0.25 and the OCR assessment
            // supports a visual candidate; a NaN score fails the check.
            if (tag.id.equals("id_card") && (!(tag.score >= 0.25F) || !IdCardDetector.detect(ocrText).supportsVisualCandidate)) {
                continue;
            }
            idChecked.add(tag);
        }
        ArrayList<VisualConceptMatch> invoiceChecked = new ArrayList<>();
        for (VisualConceptMatch tag : idChecked) {
            // Invoice tags are kept only when the OCR text reads as an invoice, and every other
            // tag passes regardless.
            if (!InvoiceMatcher.isInvoice(ocrText) && tag.id.equals("invoice")) {
                continue;
            }
            invoiceChecked.add(tag);
        }
        ArrayList<VisualConceptMatch> bankChecked = new ArrayList<>();
        for (VisualConceptMatch tag : invoiceChecked) {
            // A bank card tag needs a bank keyword plus a card number or two card fields
            if (!StringsKt.isBlank(ocrText)) {
                String text = OcrTextNormalizer.normalize(ocrText);
                boolean hasBankKeyword = false;
                for (Object keyword : (Iterable) BankCardPatterns.bankKeywords) {
                    // Keywords are matched case-sensitively against the normalized text, so a bank
                    // keyword plus two field keywords qualifies even without a card number.
                    if (StringsKt.contains(text, (CharSequence) keyword, false)) {
                        hasBankKeyword = true;
                        break;
                    }
                }
                int fieldCount = 0;
                for (Object keyword : (Iterable) BankCardPatterns.cardFieldKeywords) {
                    // The guard throws only if the count wraps past Integer.MAX_VALUE.
                    if (StringsKt.contains(text, (CharSequence) keyword, false) && ++fieldCount < 0) {
                        CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
                boolean hasCardNumber = BankCardPatterns.cardNumberPattern.toPattern().matcher(text).find();
                if (hasBankKeyword && (hasCardNumber || fieldCount >= 2)) {
                    bankChecked.add(tag);
                    continue;
                }
            }
            if (tag.id.equals("bank_card")) {
                continue;
            }
            bankChecked.add(tag);
        }
        ArrayList<VisualConceptMatch> chatChecked = new ArrayList<>();
        for (VisualConceptMatch tag : bankChecked) {
            // A chat_screenshot tag is dropped only when its score is below 0.28 and the OCR text
            // does not look like a chat, so either condition alone keeps it.
            if (tag.id.equals("chat_screenshot") && !(tag.score >= 0.28F) && !ChatScreenDetector.isChatScreen(ocrText)) {
                continue;
            }
            chatChecked.add(tag);
        }
        ArrayList<VisualConceptMatch> petChecked = new ArrayList<>();
        for (VisualConceptMatch tag : chatChecked) {
            Set keySet = labelScoreMap.keySet();
            // A dog tag needs one of the pet words among the image labels
            if (tag.id.equals("dog")) {
                Set petWords = PetWords.petWords;
                // An empty pet-word set drops every dog tag.
                if (petWords != null && petWords.isEmpty()) {
                    continue;
                }
                boolean matched = false;
                for (Object word : petWords) {
                    // Matching is exact against the normalized label keys, so a pet word matches
                    // only if it is written in that lowercase, single-spaced form.
                    if (keySet.contains((String) word)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    continue;
                }
            }
            petChecked.add(tag);
        }
        ArrayList<VisualConceptMatch> adjusted = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(petChecked, 10));
        for (VisualConceptMatch tag : petChecked) {
            VisualConceptMatch result = tag;
            if (tag.id.equals("id_card")) {
                Collection aliases = (Collection) tag.aliases;
                // The aliases are merged with the keywords for the detected side and de-duplicated
                // through a set, which keeps the order of first occurrence.
                result = VisualConceptMatch.copy(tag, CollectionsKt.toList(CollectionsKt.toMutableSet(CollectionsKt.plus(aliases, (Iterable) IdCardDetector.getSideKeywords(assessment.side)))), 0.0F, 11);
            }
            adjusted.add(result);
        }
        // Made mutable because a card may be appended below.
        ArrayList<VisualConceptMatch> list = new ArrayList<>(adjusted);
        if (assessment.stronglyConfirmed) {
            boolean hasIdCard = false;
            for (VisualConceptMatch tag : list) {
                if (tag.id.equals("id_card")) {
                    hasIdCard = true;
                    break;
                }
            }
            // A strongly confirmed card adds a synthetic id_card at 0.27 under documents, even
            // when an id_card tag was removed earlier by the score check.
            if (!hasIdCard) {
                List sideKeywords = IdCardDetector.getSideKeywords(assessment.side);
                list.add(new VisualConceptMatch("id_card", "documents", sideKeywords, 0.27F));
            }
        }
        String extractKeywords = KeywordExtractor.extractKeywords(ocrText);
        ArrayList allAliases = new ArrayList<>();
        for (VisualConceptMatch scoredTag : list) {
            CollectionsKt.addAll(allAliases, (Iterable) scoredTag.aliases);
        }
        // For example, keywords "total due" and aliases receipt, bill, receipt give "total due
        // receipt bill"; a limit of -1 means no truncation.
        Iterable parts = CollectionsKt.listOf(new String[]{extractKeywords,
                CollectionsKt.joinToString(CollectionsKt.toList(CollectionsKt.toMutableSet(allAliases)), " ", "", "", -1, "...", null)});
        ArrayList<String> nonBlank = new ArrayList<>();
        for (Object part : parts) {
            // Blank parts are skipped, so an empty keyword string or alias list adds no stray
            // separator.
            if (!StringsKt.isBlank((String) part)) {
                nonBlank.add((String) part);
            }
        }
        String joinedText = CollectionsKt.joinToString(nonBlank, " ", "", "", -1, "...", null);
        return new VisualSearchEvidence(joinedText, list);
    }

    public static String normalizeEvidenceTerm(String s) {
        // Trims, lowercases with Locale.ROOT, turns underscores into spaces and collapses
        // whitespace runs, so "  Golden_Retriever  " becomes "golden retriever". Trimming happens
        // before underscores are replaced, so "_dog" yields " dog" with a leading space.
        String trimmed = StringsKt.trim(s).toString();
        Locale root = Locale.ROOT;
        String lowerCase = trimmed.toLowerCase(root);
        String replaced = lowerCase.replace('_', ' ');
        Pattern compile = Pattern.compile("\\s+");
        return compile.matcher(replaced).replaceAll(" ");
    }
}
