// Stand-in for ML Kit's TextRecognizer (text recognition is not served): hands the image on to Debian's Tesseract
// command (`tesseract in.png stdout -l chi_sim+eng`). Where no tesseract command can be started it recognises
// nothing (""); a failing run fails the task.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Recognition runs synchronously on the calling thread and the task comes back already finished,
 * unlike ML Kit, whose process returns at once and completes its task later.
 */
public class TextRecognizer implements java.io.Closeable {
    private final String languages;

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<Text> process(InputImage image) {
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ProcessBuilder builder = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", languages);
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process;
            try {
                process = builder.start();
            } catch (IOException noTesseract) {
                return Tasks.forResult(new Text(""));
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            int exit = process.waitFor();
            if (exit != 0) {
                return Tasks.forException(new IOException("tesseract exited with " + exit));
            }
            return Tasks.forResult(new Text(lines(output.toString(StandardCharsets.UTF_8))));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Tasks.forException(e);
        } catch (Exception e) {
            return Tasks.forException(e);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    // Tesseract puts spaces between Chinese characters and blank lines between blocks; ML Kit's text has neither.
    private static String lines(String raw) {
        StringBuilder text = new StringBuilder();
        for (String line : raw.split("[\\r\\n\\f]+")) {
            String cleaned = line.replaceAll("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})", "").trim();
            if (!cleaned.isEmpty()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(cleaned);
            }
        }
        return text.toString();
    }

    /**
     * Releases nothing in this stub, unlike ML Kit, where close frees the recognizer's resources.
     */
    @Override
    public void close() {
    }
}
