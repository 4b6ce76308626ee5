// Stand-in for ML Kit's Text (text recognition is not served): the recognised text, lines joined with "\n".
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
