/*
 * Checks TextScorer.mergeDetections, which takes recognised text, auxiliary labels and candidate
 * visual concept tags and returns evidence holding the tags it keeps and a semantic text line. The
 * tests pin three behaviours. Document-like tags such as invoice, bank card and chat screenshot
 * survive only when the text bears them out, while the receipt tag is kept even with no text. Each
 * line of text becomes a keyword followed by its category words. A matching label raises a tag's
 * score.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.search.AuxiliaryImageLabel;
import app.search.VisualConceptMatch;
import app.search.VisualSearchEvidence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TextScorerTest {
    private static VisualConceptMatch tag(String id, float score, String... aliases) {
        return new VisualConceptMatch(id, "documents", Arrays.asList(aliases), score);
    }

    private static List<String> ids(VisualSearchEvidence evidence) {
        List<String> ids = new ArrayList<>();
        // visualConcepts is read as plain objects, so each one is cast back to VisualConceptMatch
        // before its id is taken.
        for (Object match : evidence.visualConcepts) {
            ids.add(((VisualConceptMatch) match).id);
        }
        return ids;
    }

    @Test
    public void documentTagsNeedTheirTextEvidence() {
        List<VisualConceptMatch> tags = Arrays.asList(tag("invoice", 0.3f, "发票"), tag("bank_card", 0.3f, "银行卡"),
                tag("chat_screenshot", 0.25f, "聊天截图"), tag("receipt", 0.3f, "小票"));
        List<AuxiliaryImageLabel> none = Collections.emptyList();

        // With empty text only the receipt tag of the four survives, though every one of them
        // scores 0.25 or more.
        assertEquals(Arrays.asList("receipt"), ids(TextScorer.mergeDetections("", none, tags)));

        VisualSearchEvidence invoice = TextScorer.mergeDetections("增值税发票\n发票号码 12345", none, tags);
        assertEquals(Arrays.asList("invoice", "receipt"), ids(invoice));
        // The newline in the text becomes a space and more words follow it. If the check fails,
        // the actual content is printed as the assertion message.
        assertTrue(invoice.semanticContent, invoice.semanticContent.startsWith("增值税发票 发票号码 12345 发票 票据"));

        // Card digits split by spaces still count once whitespace is dropped.
        assertEquals(Arrays.asList("bank_card", "receipt"),
                ids(TextScorer.mergeDetections("中国银行 6222 0212 3456 7890", none, tags)));
        // A recall notice in the text is enough to keep the chat screenshot tag.
        assertEquals(Arrays.asList("chat_screenshot", "receipt"),
                ids(TextScorer.mergeDetections("你撤回了一条消息", none, tags)));
    }

    @Test
    public void eachLineOfTheTextIsAKeywordWithItsCategoryTags() {
        VisualSearchEvidence evidence = TextScorer.mergeDetections("Cat\nMobile phone, ", Collections.emptyList(),
                Collections.emptyList());
        // Each line loses its trailing comma and spaces and is then followed by its category
        // words, so Cat gives 猫 猫咪 宠物 动物.
        assertEquals("Cat 猫 猫咪 宠物 动物 Mobile phone 手机 电子设备", evidence.semanticContent);
    }

    @Test
    public void labelsNudgeTheScoreOfMatchingTags() {
        VisualSearchEvidence evidence = TextScorer.mergeDetections("",
                Arrays.asList(new AuxiliaryImageLabel("Receipt", 0.9f)), Arrays.asList(tag("receipt", 0.5f, "小票")));
        // A Receipt label at 0.9 lifts the receipt tag from 0.5 to 0.518, a gain of 0.018. The
        // 1e-5 tolerance allows for float rounding.
        assertEquals(0.518f, ((VisualConceptMatch) evidence.visualConcepts.get(0)).score, 1e-5f);
    }
}
