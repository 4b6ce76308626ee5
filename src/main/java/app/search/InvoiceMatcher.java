/*
 * Decides whether OCR text looks like an invoice by counting keyword hits. The input is normalized
 * once, then each entry of the type list and of the field list is tested with a case-sensitive
 * substring search, and the two counts feed a threshold rule. Both keyword lists are fixed and
 * shared by all calls.
 */
package app.search;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class InvoiceMatcher {
    public static final List<String> INVOICE_FIELD_KEYWORDS = CollectionsKt.listOf(new String[]{"\u53d1\u7968\u53f7\u7801", "\u53d1\u7968\u4ee3\u7801", "\u8d2d\u4e70\u65b9", "\u9500\u552e\u65b9", "\u7eb3\u7a0e\u4eba\u8bc6\u522b\u53f7", "\u7a0e\u989d", "\u4ef7\u7a0e\u5408\u8ba1", "\u5f00\u7968\u65e5\u671f", "\u6821\u9a8c\u7801"});
    public static final List<String> INVOICE_TYPE_KEYWORDS = CollectionsKt.listOf(new String[]{"\u7535\u5b50\u53d1\u7968", "\u589e\u503c\u7a0e\u53d1\u7968", "\u666e\u901a\u53d1\u7968", "\u4e13\u7528\u53d1\u7968", "\u53d1\u7968"});

    public static boolean isInvoice(String text) {
        String normalized;
        Iterable keywords;
        int count;
        Iterator iterator;
        boolean b = false;
        // Blank or whitespace-only text returns false before normalization runs.
        if (StringsKt.isBlank(text)) {
            return false;
        }
        normalized = OcrTextNormalizer.normalize(text);
        keywords = InvoiceMatcher.INVOICE_TYPE_KEYWORDS;
        int typeMatches;
        // Counts how many list entries occur, not how often they occur: each entry adds at most
        // one, and an empty list counts zero without iterating.
        if (keywords instanceof Collection && ((Collection)keywords).isEmpty()) {
            typeMatches = 0;
        }
        else {
            iterator = keywords.iterator();
            count = 0;
            while (true) {
                typeMatches = count;
                if (!iterator.hasNext()) {
                    break;
                }
                if (StringsKt.contains((CharSequence)normalized, (CharSequence)iterator.next(), false)) {
                    count++;
                    // A negative count could only follow int overflow, which the Kotlin helper
                    // reports as an exception.
                    if (count >= 0) {
                        continue;
                    }
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        }
        keywords = InvoiceMatcher.INVOICE_FIELD_KEYWORDS;
        int fieldMatches;
        if (keywords instanceof Collection && ((Collection)keywords).isEmpty()) {
            fieldMatches = 0;
        }
        else {
            iterator = keywords.iterator();
            count = 0;
            while (true) {
                fieldMatches = count;
                if (!iterator.hasNext()) {
                    break;
                }
                if (StringsKt.contains((CharSequence)normalized, (CharSequence)iterator.next(), false)) {
                    count++;
                    if (count >= 0) {
                        continue;
                    }
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        }
        // Accepts one type keyword plus one field keyword, or three field keywords with no type
        // keyword; for example, text that matches two field keywords and no type keyword returns
        // false.
        if (typeMatches >= 1) {
            if (fieldMatches >= 1) {
                b = true;
            }
        }
        if (b) {
            return true;
        }
        if (fieldMatches >= 3) {
            return true;
        }
        return false;
    }
}
