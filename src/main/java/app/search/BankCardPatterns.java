/*
 * Holds shared matching data for bank cards: two keyword lists and a regex that finds
 * card-number-length digit runs. A run of twenty digits gives no match at all, because every
 * 16-to-19-digit window within it touches another digit.
 */
package app.search;

import kotlin.collections.ArraysKt;
import kotlin.text.Regex;

import java.util.List;

public abstract class BankCardPatterns {
    /**
     * The Latin entries in both lists are lowercase with no spaces, such as "bank" and
     * "validthru", and some escaped terms appear in both lists.
     */
    public static final List bankKeywords = ArraysKt.asList(new String[] { "\u94f6\u884c", "\u94f6\u8054", "unionpay", "bank", "\u4fe1\u7528\u5361", "\u501f\u8bb0\u5361", "\u50a8\u84c4\u5361" });
    public static final List cardFieldKeywords = ArraysKt.asList(new String[] { "\u6709\u6548\u671f", "validthru", "validthrough", "\u6301\u5361\u4eba", "cardholder", "\u4fe1\u7528\u5361", "\u501f\u8bb0\u5361", "\u50a8\u84c4\u5361" });
    // 16 to 19 digits not surrounded by further digits
    public static final Regex cardNumberPattern = new Regex("(?<!\\d)\\d{16,19}(?!\\d)");
}
