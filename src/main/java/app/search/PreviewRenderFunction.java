package app.search;

import android.graphics.pdf.PdfRenderer;

import kotlin.collections.MapsKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.math.MathKt;

import io.quaveria.offlinefilesearch.LocalFileSearchEngine;

import java.io.File;
import java.util.LinkedHashMap;

// Mode 0 opens the indexed PDF, mode 1 renders one of its pages into the preview
// cache, mode 2 hands the resolved file to the search engine.
public final class PreviewRenderFunction implements Function1 {
  public final int mode;
  public final int pageIndex;
  public final Object owner;
  public final int maxEdge;
  public final Object target;

  /**
   * Mode 1 constructor: invoke then expects the open PdfRenderer and returns a map describing the
   * rendered page.
   */
  public PreviewRenderFunction(int pageIndex, PreviewCache owner, int maxEdge, PreviewSession target) {
    this.mode = 1;
    this.pageIndex = pageIndex;
    this.owner = owner;
    this.maxEdge = maxEdge;
    this.target = target;
  }

  @Override // Function1
  public final Object invoke(Object obj) {
    try {
      switch (this.mode) {
        case 0: {
          PreviewCache previewCache = (PreviewCache) this.owner;
          PreviewSession previewSession = (PreviewSession) this.target;
          ResolvedIndexedFile resolvedIndexedFile = (ResolvedIndexedFile) obj;
          resolvedIndexedFile.getClass();
          IndexedFilePreviewRecord indexedFilePreviewRecord = resolvedIndexedFile.record;
          previewCache.getClass();
          PreviewCache.checkNotStale(previewSession, indexedFilePreviewRecord);
          // The page render runs inside withPdfRenderer as a nested mode 1 function, reusing this
          // page index, size and session.
          return PreviewCache.withPdfRenderer(resolvedIndexedFile.file,
              new PreviewRenderFunction(this.pageIndex, previewCache, this.maxEdge, previewSession));
        }
        case 1: {
          PreviewCache previewCache = (PreviewCache) this.owner;
          int maxEdge = this.maxEdge;
          PreviewSession previewSession = (PreviewSession) this.target;
          PdfRenderer pdfRenderer = (PdfRenderer) obj;
          pdfRenderer.getClass();
          int pageCount = pdfRenderer.getPageCount();
          int pageIndex = this.pageIndex;
          // Page indices are zero-based, so an index equal to pageCount is already past the last
          // page.
          if (pageIndex >= pageCount) {
            throw new SearchException("PAGE_OUT_OF_RANGE", "The PDF page number is invalid.");
          }
          PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);
          LinkedHashMap result;
          try {
            int width = page.getWidth();
            int height = page.getHeight();
            previewCache.getClass();
            if (width <= 0 || height <= 0) {
              throw new SearchException("PDF_MALFORMED", "The PDF page has invalid dimensions.");
            }
            // Scale to the requested width, then cap the longer edge at 4096 px
            // and the total size at 6 megapixels.
            double scaledWidth = maxEdge;
            // Height keeps the page's aspect ratio. Example: maxEdge 5000 on a 612x792 page gives
            // 5000x6470.6. The edge cap scales this by 0.633 to 3165x4096, which is about 12.96
            // MP. The area cap then scales by 0.680 to about 2153x2786.
            double scaledHeight = (height * scaledWidth) / width;
            double max = Math.max(scaledWidth, scaledHeight);
            if (max > 4096.0d) {
              double scale = 4096.0d / max;
              scaledWidth *= scale;
              scaledHeight *= scale;
            }
            double area = scaledHeight * scaledWidth;
            if (area > 6000000.0d) {
              double sqrt = Math.sqrt(6000000.0d / area);
              scaledWidth *= sqrt;
              scaledHeight *= sqrt;
            }
            int bitmapWidth = MathKt.roundToInt(scaledWidth);
            // Clamped so a tiny or degenerate result still yields a bitmap of at least 1x1.
            if (bitmapWidth < 1) {
              bitmapWidth = 1;
            }
            Integer widthValue = Integer.valueOf(bitmapWidth);
            int roundedHeight = MathKt.roundToInt(scaledHeight);
            int bitmapHeight = roundedHeight >= 1 ? roundedHeight : 1;
            Integer heightValue = Integer.valueOf(bitmapHeight);
            File directory = new File(previewCache.previewDir, previewSession.sessionId);
            // mkdirs returns false when the directory already exists, so isDirectory decides
            // whether that case counts as a failure.
            if (!directory.mkdirs() && !directory.isDirectory()) {
              throw new SearchException("PREVIEW_UNAVAILABLE", "The preview cache is unavailable.");
            }
            // The size is part of the file name, so renders of one page at different widths are
            // cached side by side, not overwritten.
            File pageFile = new File(directory, "page-" + pageIndex + "-" + widthValue + "x" + heightValue + ".png");
            // A missing or zero-length file is rendered again. A non-empty one is reused without
            // checking its contents.
            if (!pageFile.isFile() || pageFile.length() <= 0) {
              PreviewCache.renderPdfPage(page, bitmapWidth, bitmapHeight, pageFile);
            }
            // Keys keep insertion order in the returned map.
            result = MapsKt.linkedMapOf(
                new kotlin.Pair("cachePath", pageFile.getAbsolutePath()),
                new kotlin.Pair("width", widthValue),
                new kotlin.Pair("height", heightValue),
                new kotlin.Pair("pageIndex", Integer.valueOf(pageIndex)),
                new kotlin.Pair("pageCount", Integer.valueOf(pageCount)));
          } catch (Throwable th) {
            try {
              // The original throwable is rethrown after closeFinally runs with it. On success, closeFinally
              // receives null instead.
              throw th;
            } finally {
              AutoCloseableKt.closeFinally(page, th);
            }
          }
          AutoCloseableKt.closeFinally(page, null);
          return result;
        }
        default:
          return ((LocalFileSearchEngine) this.owner).withResolvedIndexedTextChunk(
              ((ResolvedIndexedFile) obj).file.getPath(),
              this.pageIndex,
              this.maxEdge,
              (Function2) this.target);
      }
    } catch (Throwable thrown) {
      // Checked exceptions leave invoke unwrapped, even though invoke declares none.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Mode 2 constructor: invoke forwards the resolved file to the search engine along with these
   * values.
   */
  public PreviewRenderFunction(LocalFileSearchEngine owner, int pageIndex, int maxEdge,
      Function2 target) {
    this.mode = 2;
    this.owner = owner;
    this.pageIndex = pageIndex;
    this.maxEdge = maxEdge;
    this.target = target;
  }

  /**
   * Mode 0 constructor: invoke expects a ResolvedIndexedFile and renders the requested page from
   * it.
   */
  public PreviewRenderFunction(PreviewCache owner, PreviewSession target, int pageIndex, int maxEdge) {
    this.mode = 0;
    this.owner = owner;
    this.target = target;
    this.pageIndex = pageIndex;
    this.maxEdge = maxEdge;
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
