/*
 * Draws three small charts straight onto a Canvas: a rounded progress bar, a donut of proportional
 * slices, and paired income and expense bars per label. It also holds shared helpers for colours
 * and paints. Each view takes its data once in its constructor, keeps it in final fields and fixes
 * its height in onMeasure. Paint colours are resolved from theme attributes through Ui.color when
 * the paints are built. budgetColor returns an attribute id rather than a colour, so the caller
 * must resolve it.
 */
package com.melmevan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.melmevan.R;

/** Light-weight custom-drawn charts (no external chart library). */
public final class Charts {
    private Charts() {}

    /**
     * A null hex falls back to the grey string. A string Color.parseColor rejects throws an
     * IllegalArgumentException (a RuntimeException), and the catch returns that same grey as an
     * opaque ARGB int.
     */
    public static int parseColor(String hex) {
        try {
            return Color.parseColor(hex == null ? "#7A7A7A" : hex);
        } catch (RuntimeException e) {
            return 0xFF7A7A7A;
        }
    }

    /** A horizontal progress bar filled to a fraction of the width. */
    public static class Progress extends View {
        private final float fraction;
        private final Paint track;
        private final Paint bar;

        public Progress(Context c, float fraction, int colorAttr) {
            super(c);
            // Clamps the stored fraction to the range 0 to 1.2, so -0.3 becomes 0 and 1.5 becomes
            // 1.2. onDraw clamps it again to 1, so the bar never runs past the track.
            this.fraction = Math.max(0f, Math.min(1.2f, fraction));
            track = fill(c, R.attr.c_surface_alt);
            bar = fill(c, colorAttr);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Takes whatever width the spec offers, whatever its mode, and forces a fixed 8dp
            // height.
            setMeasuredDimension(w, Ui.dp(getContext(), 8));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float h = getHeight();
            // A radius of half the height turns both ends of the track and the bar into
            // semicircles.
            float r = h / 2f;
            RectF full = new RectF(0, 0, getWidth(), h);
            canvas.drawRoundRect(full, r, r, track);
            // For a width of 300px and a fraction of 0.02, w is 6px. A fraction of 0 gives w = 0,
            // and then no bar is drawn.
            float w = getWidth() * Math.min(1f, fraction);
            // Widens a short bar to at least the view height so its rounded ends still form a full
            // circle. With a 16px height, the 6px bar above is drawn 16px wide.
            if (w > 0) canvas.drawRoundRect(new RectF(0, 0, Math.max(w, h), h), r, r, bar);
        }
    }

    /** A donut chart of value slices with two lines of centered text. */
    public static class Donut extends View {
        private final long[] values;
        private final int[] colors;
        private final String centerTop;
        private final String centerMain;
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint holePaint;
        private final Paint centerTopPaint;
        private final Paint centerMainPaint;

        public Donut(Context c, long[] values, int[] colors, String centerTop, String centerMain) {
            super(c);
            this.values = values;
            this.colors = colors;
            this.centerTop = centerTop;
            this.centerMain = centerMain;
            arc.setStyle(Paint.Style.STROKE);
            // The 18dp stroke is centred on the box edge, so half of it lies inside the padded box
            // and half lies outside it.
            arc.setStrokeWidth(Ui.dp(c, 18));
            arc.setStrokeCap(Paint.Cap.BUTT);
            holePaint = fill(c, R.attr.c_surface);
            centerTopPaint = textPaint(c, R.attr.c_text_muted, 10, false);
            centerMainPaint = textPaint(c, R.attr.c_text, 13, true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = Ui.dp(getContext(), 160);
            setMeasuredDimension(size, size);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float pad = Ui.dp(getContext(), 12);
            RectF box = new RectF(pad, pad, getWidth() - pad, getHeight() - pad);
            // Sums the positive values, the only ones drawn, to get the denominator for the slice
            // angles.
            long total = 0;
            for (long value : values) if (value > 0) total += value;

            // With nothing positive to show, a single full grey ring is drawn instead of slices.
            if (total <= 0) {
                arc.setColor(Ui.color(getContext(), R.attr.c_surface_alt));
                canvas.drawArc(box, 0, 360, false, arc);
            } else {
                // Canvas angles run clockwise from 3 o'clock, so 90 starts the first slice at 6
                // o'clock.
                float start = 90;
                for (int i = 0; i < values.length; i++) {
                    if (values[i] <= 0) continue;
                    // Values {300, 100} give sweeps of 270 and 90 degrees. colors must have at
                    // least as many entries as values.
                    float sweep = 360f * values[i] / total;
                    arc.setColor(colors[i]);
                    // Trims 1.2 degrees from each slice's drawn sweep to leave a small gap, unless
                    // the slice is thinner than the gap. start still advances by the full sweep, so
                    // the slices keep their positions.
                    canvas.drawArc(box, start, sweep > 1.2f ? sweep - 1.2f : sweep, false, arc);
                    start += sweep;
                }
            }
            // Using the width for both centre coordinates relies on onMeasure making the view
            // square.
            float cx = getWidth() / 2f, cy = cx;
            // The hole radius sits 12dp inside the ring's centre line, which is 3dp inside the
            // stroke's inner edge.
            canvas.drawCircle(cx, cy, (getWidth() / 2f) - pad - Ui.dp(getContext(), 12), holePaint);
            // Both labels are centred horizontally by the CENTER alignment set in textPaint. Their
            // baselines sit 2dp above and 16dp below the centre.
            canvas.drawText(centerTop, cx, cy - Ui.dp(getContext(), 2), centerTopPaint);
            canvas.drawText(centerMain, cx, cy + Ui.dp(getContext(), 16), centerMainPaint);
        }
    }

    /** Grouped bars: income vs expenses for each label. */
    public static class Bars extends View {
        private final String[] labels;
        private final long[] income;
        private final long[] expense;
        private final Paint incomePaint;
        private final Paint expensePaint;
        private final Paint gridPaint;
        private final Paint labelPaint;

        public Bars(Context c, String[] labels, long[] income, long[] expense) {
            super(c);
            this.labels = labels;
            this.income = income;
            this.expense = expense;
            incomePaint = fill(c, R.attr.c_income);
            expensePaint = fill(c, R.attr.c_expense);
            gridPaint = fill(c, R.attr.c_border);
            labelPaint = textPaint(c, R.attr.c_text_muted, 9, false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(w, Ui.dp(getContext(), 170));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int n = labels.length;
            // An empty label array draws nothing, not even the baseline. income and expense must
            // be at least as long as labels.
            if (n == 0) return;
            float bottomPad = Ui.dp(getContext(), 18);
            float top = Ui.dp(getContext(), 8);
            float chartH = getHeight() - bottomPad - top;
            // max starts at 1, so all-zero data divides by 1 and every bar height comes out 0.
            long max = 1;
            for (int i = 0; i < n; i++) max = Math.max(max, Math.max(income[i], expense[i]));
            float colW = (float) getWidth() / n;
            // Bar width is the smaller of 12dp and a third of the column. For 700px and 7 labels,
            // colW is 100 and colW/3.2 is 31.25. At density 2, 12dp is 24px, so bar is 24 and gap
            // is 8.4.
            float bar = Math.min(Ui.dp(getContext(), 12), colW / 3.2f);
            float gap = bar * 0.35f;

            // Draws a 1dp baseline across the full width at the top of the label strip.
            canvas.drawRect(0, getHeight() - bottomPad, getWidth(), getHeight() - bottomPad + Ui.dp(getContext(), 1), gridPaint);
            for (int i = 0; i < n; i++) {
                // RTL: the first label sits on the right.
                float cx = getWidth() - (colW * i + colW / 2f);
                // Heights scale against the single largest income or expense value, so the tallest
                // bar fills chartH.
                float incomeHeight = chartH * income[i] / max;
                float expenseHeight = chartH * expense[i] / max;
                // The income bar sits just right of the column centre and the expense bar just
                // left of it, with gap between them.
                float incomeLeft = cx + gap / 2f;
                float expenseLeft = cx - gap / 2f - bar;
                if (incomeHeight > 0) {
                    RectF r = new RectF(incomeLeft, getHeight() - bottomPad - incomeHeight, incomeLeft + bar, getHeight() - bottomPad);
                    canvas.drawRoundRect(r, bar / 2f, bar / 2f, incomePaint);
                }
                if (expenseHeight > 0) {
                    RectF r = new RectF(expenseLeft, getHeight() - bottomPad - expenseHeight, expenseLeft + bar, getHeight() - bottomPad);
                    canvas.drawRoundRect(r, bar / 2f, bar / 2f, expensePaint);
                }
                // Labels are drawn on a baseline 5dp above the bottom edge, inside the 18dp bottom
                // padding.
                canvas.drawText(labels[i], cx, getHeight() - Ui.dp(getContext(), 5), labelPaint);
            }
        }
    }

    /** Budget limit status colour based on percentage used. */
    public static int budgetColor(long spent, long limit) {
        // A non-positive limit has no meaningful ratio, so the neutral primary colour is returned.
        if (limit <= 0) return R.attr.c_primary;
        int percent = Percentages.percent(spent, limit);
        // Spending 750 of 1000 gives 75, which selects the warning colour. Reaching 100 or more
        // selects the expense colour.
        if (percent >= 100) return R.attr.c_expense;
        if (percent >= 75) return R.attr.c_warning;
        return R.attr.c_income;
    }

    private static Paint fill(Context c, int colorAttr) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Ui.color(c, colorAttr));
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    private static Paint textPaint(Context c, int colorAttr, float spSize, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Ui.color(c, colorAttr));
        // Converts the size from sp to pixels with scaledDensity, so text follows the user's
        // font-size setting.
        p.setTextSize(spSize * c.getResources().getDisplayMetrics().scaledDensity);
        p.setTypeface(bold ? Ui.bold(c) : Ui.regular(c));
        p.setTextAlign(Paint.Align.CENTER);
        return p;
    }

    /** Small integer-percentage helper. */
    static final class Percentages {
        static int percent(long spent, long limit) {
            if (limit <= 0) return 0;
            // Flooring keeps 999 of 1000 at 99, so the value reaches 100 only once the limit is
            // fully spent.
            return (int) Math.floor(spent * 100.0 / limit);
        }
    }
}
