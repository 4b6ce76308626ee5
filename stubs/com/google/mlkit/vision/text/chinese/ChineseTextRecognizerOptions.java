// Stand-in for ML Kit's ChineseTextRecognizerOptions (text recognition is not served): selects Chinese and Latin
// script, which the stand-in recognizer reads with Tesseract's chi_sim+eng.
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {
    }

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
