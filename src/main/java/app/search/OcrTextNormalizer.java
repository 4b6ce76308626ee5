/*
 * Holds one static helper and cannot be instantiated.
 */
package app.search;

import java.util.Locale;

/**
 * Normalises OCR text for keyword matching: lower case (Locale.ROOT) with every run of whitespace
 * removed, so "Valid Thru" and "6222 0212 3456 7890 123" match "validthru" and a 16-19 digit card
 * number. IdCardDetector does the same inline.
 */
public final class OcrTextNormalizer {
    private OcrTextNormalizer() {
    }

    public static String normalize(String text) {
        // Without UNICODE_CHARACTER_CLASS, \s matches only ASCII whitespace, so non-breaking
        // spaces survive, and null text throws.
        return text.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }
}
