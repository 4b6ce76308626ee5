/*
 * Checks QueryParser.parse on a parser built with three concept aliases, each mapping alias text
 * to a concept id. The second parse argument turns type-word detection on or off. The parsed query
 * carries the inferred type filter, a location-only flag and the ordered tokens, and each is
 * compared whole.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** How a typed query splits into a type, concept tokens and free words. */
public class QueryParserTest {
    private final QueryParser parser = new QueryParser(Map.of("猫", "cat", "人", "person", "ID Card", "id_card"));

    @Test
    public void typeWordsBecomeTheFilterAndLeaveTheFreeWords() {
        ParsedSearchQuery parsed = parser.parse("合同 PDF", true);
        assertEquals("pdf", parsed.inferredFilter);
        // The type word PDF leaves the tokens and becomes the filter "pdf".
        assertEquals(List.of(new SearchQueryToken("合同", false, null, false)), parsed.tokens);
        // Without type detection the type word stays a free word.
        assertEquals(2, parser.parse("合同 PDF", false).tokens.size());
    }

    @Test
    public void conceptAliasesBecomeConceptTokens() {
        // 和 between the two aliases is dropped, and each alias becomes a concept token with its
        // id. Only the 人 token has the last field true here.
        assertEquals(List.of(new SearchQueryToken("猫", true, "cat", false), new SearchQueryToken("人", true, "person", true)),
                parser.parse("猫和人", true).tokens);
        // Case and the hyphen are normalised to "id card", and the concept token comes before the
        // free word my, although my was typed first.
        assertEquals(List.of(new SearchQueryToken("id card", true, "id_card", false), new SearchQueryToken("my", false, null, false)),
                parser.parse("my id-card", true).tokens);
        // A single CJK alias inside a longer word is not the concept.
        assertEquals(List.of(new SearchQueryToken("人民", false, null, false)), parser.parse("人民", true).tokens);
    }

    @Test
    public void aPlaceQueryKeepsOnlyThePlace() {
        ParsedSearchQuery parsed = parser.parse("在北京拍的照片", true);
        // The 在…拍的照片 pattern marks the query as location-only, infers the image filter and leaves
        // only 北京.
        assertTrue(parsed.locationOnly);
        assertEquals("image", parsed.inferredFilter);
        assertEquals(List.of(new SearchQueryToken("北京", false, null, false)), parsed.tokens);
        assertFalse(parser.parse("北京", true).locationOnly);
        // Noise words such as 里面 go only once something in the query was recognised.
        assertEquals(List.of(new SearchQueryToken("小区", false, null, false)), parser.parse("在小区里面拍的照片", true).tokens);
        assertEquals(List.of(new SearchQueryToken("小区里面", false, null, false)), parser.parse("在小区里面拍的", true).tokens);
    }

    @Test
    public void stopWordsAndDuplicatesAreDroppedAndAtMostEightTokensKept() {
        // 的 is dropped as a stop word, and "Budget" folds into the earlier "budget".
        assertEquals(List.of(new SearchQueryToken("budget", false, null, false)), parser.parse("budget 的 Budget", true).tokens);
        // Ten single-letter words are cut to eight tokens.
        assertEquals(8, parser.parse("a b c d e f g h i j", true).tokens.size());
    }
}
