/*
 * Makes PdfRenderer usable in Robolectric tests by shadowing it and its Page class with PDFBox.
 * The renderer's constructor loads the whole descriptor into a PDDocument, and every later call
 * reads that document. openPage builds a real Page by reflection, which Robolectric routes into
 * ShadowPage's constructor; that constructor extracts this shadow from the renderer, so the page
 * reaches the same document. Page sizes and rendering read the page's media box on each call. The
 * document and descriptor stay open until the renderer's close, and closing a page releases
 * nothing.
 */
package io.quaveria.offlinefilesearch;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the Android host's PDF renderer (android.graphics.pdf.PdfRenderer, whose pdfium code
 * Robolectric does not have): a Robolectric shadow that reads the document with Apache PDFBox,
 * reports its pages and their sizes in points, and renders a page into the caller's bitmap. A
 * password-protected document is refused with SecurityException and an unreadable one with
 * IOException, as the platform does. Register it with
 * {@code @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})}.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The whole file is read into memory and parsed from bytes. A load failure other than a
        // password problem leaves its IOException to the caller.
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        try {
            document = Loader.loadPDF(bytes);
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password", e);
        }
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Bounds follow the document: with 3 pages, indices 0 to 2 open and 3 is refused.
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // Robolectric routes this constructor call into ShadowPage's __constructor__, which
        // receives the same real renderer.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        // The document is released before the descriptor, and pages opened earlier read this
        // document, so they cannot be used after it.
        document.close();
        input.close();
    }

    /** One open page of the document. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Shadow.extract gives this renderer's ShadowPdfRenderer, whose document field the
            // page then reads directly.
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle box() {
            return renderer.document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            // Media box points are rounded to the nearest integer, e.g. 595.28 gives 595 and
            // 841.89 gives 842.
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        /** Draws the whole page scaled to the bitmap (the app passes no clip and no transform). */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // PDFBox renders at 72 dpi for scale 1, so a 612-point-wide page and a 1224-pixel
            // bitmap give scale 2. The image height follows the same factor, not the bitmap's
            // height.
            float scale = destination.getWidth() / box().getWidth();
            BufferedImage image;
            try {
                image = new PDFRenderer(renderer.document).renderImage(index, scale);
            } catch (IOException e) {
                throw new IllegalStateException("The page could not be rendered", e);
            }
            // Only the overlap of the rendered image and the bitmap is copied, from the top-left
            // corner. Rendered pixels past the bitmap are dropped, and bitmap pixels past the
            // image keep what they held.
            int width = Math.min(image.getWidth(), destination.getWidth());
            int height = Math.min(image.getHeight(), destination.getHeight());
            // getRGB yields ARGB ints row by row with stride width, which is the layout setPixels
            // takes with the same stride.
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
