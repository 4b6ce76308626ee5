package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import java.util.Locale;

/**
 * Normalises OCR text for keyword matching: lower case (Locale.ROOT) with every run of whitespace
 * removed, so "Valid Thru" and "6222 0212 3456 7890 123" match "validthru" and a 16-19 digit card
 * number. IdCardDetector does the same inline.
 */
public final class ic {
    private ic() {
    }

    public static String a(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }
}
