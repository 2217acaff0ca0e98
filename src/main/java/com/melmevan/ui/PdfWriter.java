/*
 * Renders an export report onto fixed-size A4 pages of an Android PdfDocument and streams the
 * result to a file. write builds its paints once and draws a header block. It then walks each
 * section and its rows from top to bottom with a single y cursor. When the cursor passes a bottom
 * threshold, finishPage stamps the numbered footer and closes the page, and startPage opens the
 * next one. Every started page is finished before writeTo, which PdfDocument requires.
 */
package com.melmevan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import com.melmevan.R;
import com.melmevan.data.Exports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns a {@link Exports.Report} into an A4 PDF using Android's built-in {@link PdfDocument}.
 * It lays the report out and paginates when there's more than fits a page.
 */
public final class PdfWriter {

    /**
     * Page size and margin are in PDF points, the same unit as every y offset and font size below.
     */
    private static final int PAGE_W = 595; // A4 at 72dpi
    private static final int PAGE_H = 842;
    private static final int MARGIN = 40;

    private PdfWriter() { }

    /** Renders the report into the given file and returns the same file. */
    public static File write(Context ctx, Exports.Report report, File out) throws IOException {
        PdfDocument doc = new PdfDocument();

        int text = Ui.color(ctx, R.attr.c_text);
        Paint titlePaint = paint(ctx, 19, true, text);
        Paint bodyPaint = paint(ctx, 11, false, Ui.color(ctx, R.attr.c_text_muted));
        Paint sectionPaint = paint(ctx, 13.5f, true, Ui.color(ctx, R.attr.c_primary));
        Paint rowPaint = paint(ctx, 11.5f, false, Ui.color(ctx, R.attr.c_text));
        Paint valuePaint = paint(ctx, 11.5f, true, Ui.color(ctx, R.attr.c_text));
        Paint rulePaint = new Paint();
        rulePaint.setColor(Ui.color(ctx, R.attr.c_border));
        rulePaint.setStrokeWidth(0.6f);
        Paint footerPaint = paint(ctx, 9, false, Ui.color(ctx, R.attr.c_text_muted));

        // Arabic labels are drawn from a right-hand anchor; values sit at the left margin.
        titlePaint.setTextAlign(Paint.Align.RIGHT);
        bodyPaint.setTextAlign(Paint.Align.RIGHT);
        sectionPaint.setTextAlign(Paint.Align.RIGHT);
        rowPaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        footerPaint.setTextAlign(Paint.Align.CENTER);

        // Labels are anchored at x = 555 and values at x = 40, so each row spans the full
        // printable width.
        int right = PAGE_W - MARGIN, left = MARGIN;
        int pageNum = 1;
        PdfDocument.Page page = startPage(doc, pageNum);
        Canvas c = page.getCanvas();
        // drawText treats y as the text baseline, so adding 18 leaves room for the first line's
        // ascent below the top margin.
        float y = MARGIN + 18;

        c.drawText(report.title, right, y, titlePaint); y += 18;
        c.drawText(report.subtitle, right, y, bodyPaint); y += 15;
        c.drawText("الفترة: " + report.period, right, y, bodyPaint); y += 14;
        c.drawText("تاريخ الإصدار: " + report.generatedAt, right, y, bodyPaint); y += 22;

        for (Exports.Section s : report.sections) {
            // This check reserves 10 more points than the row check, so a heading is less likely
            // to end a page with none of its rows under it.
            if (y > PAGE_H - 80) { // new page before a section that wouldn't fit
                // The post-increment passes the current number to the footer, then advances
                // pageNum so startPage numbers the next page one higher.
                finishPage(doc, page, footerPaint, pageNum++);
                page = startPage(doc, pageNum);
                c = page.getCanvas();
                y = MARGIN + 18;
            }
            c.drawText(s.heading, right, y, sectionPaint); y += 6;
            c.drawLine(left, y, right, y, rulePaint); y += 15;
            for (Exports.Row r : s.rows) {
                // Each row takes 18 points (5 + 13). With a threshold of 70, the lowest row
                // baseline stays near 772, clear of the footer at 820.
                if (y > PAGE_H - 70) {
                    finishPage(doc, page, footerPaint, pageNum++);
                    page = startPage(doc, pageNum);
                    c = page.getCanvas();
                    y = MARGIN + 18;
                }
                // Both texts share one baseline, so clipping the label to 52 and the value to 26
                // characters keeps them from running into each other.
                c.drawText(clip(r.label, 52), right, y, rowPaint);
                if (r.value != null && !r.value.isEmpty()) {
                    c.drawText(clip(r.value, 26), left, y, valuePaint);
                }
                // The rule is drawn 5 points under the baseline as a row separator, and the
                // remaining 13 points move to the next baseline.
                y += 5; c.drawLine(left, y, right, y, rulePaint); y += 13;
            }
            y += 12;
        }

        // The last open page is always finished here, even when the report has no sections.
        finishPage(doc, page, footerPaint, pageNum);

        // Closing the document in finally releases it even when opening or writing the file
        // throws.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            doc.writeTo(fos);
        } finally {
            doc.close();
        }
        return out;
    }

    private static PdfDocument.Page startPage(PdfDocument doc, int number) {
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, number).create();
        return doc.startPage(info);
    }

    /**
     * The footer must be drawn before doc.finishPage, because the page canvas cannot be drawn on
     * after the page is finished.
     */
    private static void finishPage(PdfDocument doc, PdfDocument.Page page, Paint footer, int number) {
        Canvas c = page.getCanvas();
        c.drawText("محفظتي · صفحة " + number, PAGE_W / 2f, PAGE_H - 22, footer);
        doc.finishPage(page);
    }

    private static Paint paint(Context ctx, float size, boolean bold, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextSize(size);
        p.setTypeface(bold ? Ui.bold(ctx) : Ui.regular(ctx));
        return p;
    }

    /** Truncates to {@code max} characters, ending with an ellipsis, so a row stays on one line. */
    private static String clip(String s, int max) {
        if (s == null) return "";
        // For example, a 60-character label with max 52 becomes its first 51 characters plus the
        // ellipsis, which is 52 characters. A string of exactly max characters is returned
        // unchanged.
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }
}
