// Stand-in for ML Kit's TextRecognition (text recognition is not served): hands out a recognizer that runs Tesseract.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer("chi_sim+eng");
    }
}
