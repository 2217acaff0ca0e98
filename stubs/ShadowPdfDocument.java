/*
 * A plain stand-in for Android's PDF renderer under Robolectric, where PdfDocument has no native
 * side. It shadows only the native calls PdfDocument makes: each started page draws onto a
 * page-sized bitmap canvas that nothing reads, and writeTo puts out a valid PDF of blank pages,
 * one per finished page at that page's size. On a device Android renders the real PDF.
 */
package com.melmevan.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final Map<Long, ShadowPdfDocument> OPEN = new HashMap<>();
    private static long nextHandle = 1;

    private final List<int[]> pages = new ArrayList<>();
    private int[] current;
    private Canvas canvas;

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (OPEN) {
            OPEN.put(nextHandle, this);
            return nextHandle++;
        }
    }

    /**
     * The content rectangle (left, top, right, bottom) is ignored, so drawing is neither offset
     * nor clipped to it as on Android; each page canvas spans the whole page.
     */
    @Implementation
    protected static long nativeStartPage(long doc, int width, int height,
            int left, int top, int right, int bottom) {
        ShadowPdfDocument d;
        synchronized (OPEN) { d = OPEN.get(doc); }
        d.current = new int[]{width, height};
        d.canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.<Long>getField(d.canvas, "mNativeCanvasWrapper");
    }

    @Implementation
    protected void nativeFinishPage(long doc) {
        pages.add(current);
    }

    /**
     * The chunk buffer goes unused: the whole file is built as one ASCII string and written in a
     * single call, where Android streams it out through that buffer.
     */
    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(i + 3).append(" 0 R ");
        offsets.add(pdf.length());
        pdf.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.length());
        pdf.append("2 0 obj\n<< /Type /Pages /Kids [").append(kids).append("] /Count ")
                .append(pages.size()).append(" >>\nendobj\n");
        for (int i = 0; i < pages.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 3).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /Resources << >> /MediaBox [0 0 ")
                    .append(pages.get(i)[0]).append(' ').append(pages.get(i)[1]).append("] >>\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long doc) {
        synchronized (OPEN) { OPEN.remove(doc); }
    }
}
