package com.nortavia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric has no PDF engine (on a device the platform's draws the pages). This shadow keeps
 * the size of each finished page and writes them out as a bare PDF, so tests can read back how
 * many pages of which size were made.
 */
@Implements(PdfDocument.class)
public class HostPdfDocumentShadow {
  /**
   * Static because nativeStartPage is static. It holds the size of the page started last until
   * nativeFinishPage records it.
   */
  private static int[] startedPage;
  private static Canvas pageCanvas;
  private final List<int[]> pages = new ArrayList<>();

  @Implementation
  protected long nativeCreateDocument() {
    // Nothing in this shadow reads the document handle.
    return 1L;
  }

  @Implementation
  protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
    startedPage = new int[] {width, height};
    // Drawing goes to a plain canvas of the page's size; no engine turns it into PDF content here
    pageCanvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    // PdfDocument builds the page's Canvas from this handle, so it has to point at a live canvas
    // for drawing calls to work.
    return ReflectionHelpers.<Long>callInstanceMethod(pageCanvas, "getNativeCanvasWrapper");
  }

  @Implementation
  protected void nativeFinishPage(long document) {
    // One entry per finished page, in finishing order.
    pages.add(startedPage);
  }

  @Implementation
  protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    for (int[] page : pages) {
      // A 612 by 792 page is written as "<< /Type /Page /MediaBox [0 0 612 792] >>".
      pdf.append("<< /Type /Page /MediaBox [0 0 ").append(page[0]).append(' ').append(page[1]).append("] >>\n");
    }
    pdf.append("%%EOF\n");
    out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
  }

  @Implementation
  protected void nativeClose(long document) {
  }
}
