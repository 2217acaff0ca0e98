/*
 * Builds a read-only page for one month's spending from a single Analysis.Pattern fetched through
 * repo.analysis(). build stacks a KPI card, a comparison against earlier averages, rising and
 * falling categories, a percentage breakdown, top expenses and notes, adding the last four
 * sections only when their lists are non-empty. The year and month fields are the only state; the
 * month chips call shift, which moves them and then calls act.reload().
 */
package com.melmevan.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.Analysis;
import com.melmevan.data.Dates;
import com.melmevan.data.Models;

import java.time.LocalDate;

/**
 * Expense analysis for a selected month: compares it against the average of previous months,
 * explains which categories rose or fell, and lists the biggest expenses. Read-only.
 */
public class AnalysisScreen extends Screen {

    /**
     * The selected month, with month as 1 to 12; it starts at today's month and changes only
     * through shift.
     */
    private int year, month;

    public AnalysisScreen(MainActivity a) {
        super(a);
        LocalDate t = Dates.today();
        this.year = t.getYear();
        this.month = t.getMonthValue();
    }

    @Override
    public View build() {
        LinearLayout root = page();
        root.addView(topBar("\u062a\u062d\u0644\u064a\u0644 \u0627\u0644\u0625\u0646\u0641\u0627\u0642", Dates.monthTitle(year, month), null, backButton()));

        LinearLayout body = content();

        // Month navigation.
        LinearLayout nav = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView prev = Ui.chip(act, "\u2039 \u0627\u0644\u0633\u0627\u0628\u0642", false);
        prev.setOnClickListener(v -> shift(-1));
        nav.addView(prev);
        TextView label = Ui.text(act, Dates.monthTitle(year, month), 14.5f, R.attr.c_text, true);
        label.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the label take all the space between the two chips, so its
        // centered text sits in the middle of the row.
        label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(label);
        TextView next = Ui.chip(act, "\u0627\u0644\u062a\u0627\u0644\u064a \u203a", false);
        next.setOnClickListener(v -> shift(1));
        nav.addView(next);
        body.addView(nav);

        // Every section below reads from this one pattern, so a month change shows new figures
        // only when build runs again.
        Analysis.Pattern p = repo.analysis().pattern(year, month);

        // KPI card.
        LinearLayout kpi = Ui.card(act);
        kpi.addView(Ui.text(act, "\u0625\u0646\u0641\u0627\u0642 \u0627\u0644\u0634\u0647\u0631", 12.5f, R.attr.c_text_muted, false));
        kpi.addView(Ui.number(act, money(p.currentExpense), 24f, R.attr.c_expense));
        kpi.addView(detailRow("\u0627\u0644\u062f\u062e\u0644", money(p.currentIncome)));
        kpi.addView(detailRow("\u0645\u062a\u0648\u0633\u0637 \u0627\u0644\u0625\u0646\u0641\u0627\u0642 \u0627\u0644\u064a\u0648\u0645\u064a", money(p.dailyAverage)));
        // The savings-rate row is shown only when the month's income is above zero.
        if (p.currentIncome > 0) {
            kpi.addView(detailRow("\u0645\u0639\u062f\u0644 \u0627\u0644\u0627\u062f\u062e\u0627\u0631 \u0645\u0646 \u0627\u0644\u062f\u062e\u0644", p.savingsRatePercent + "%"));
        }
        Ui.margin(kpi, 0, 10, 0, 0);
        body.addView(kpi);

        // Comparison vs averages.
        body.addView(sectionTitle("\u0627\u0644\u0645\u0642\u0627\u0631\u0646\u0629 \u0628\u0645\u062a\u0648\u0633\u0637\u0643"));
        LinearLayout cmp = Ui.card(act);
        if (!p.hasComparison()) {
            cmp.addView(Ui.text(act, "\u0644\u0627 \u062a\u0648\u062c\u062f \u0623\u0634\u0647\u0631 \u0633\u0627\u0628\u0642\u0629 \u0643\u0627\u0641\u064a\u0629 \u0644\u0644\u0645\u0642\u0627\u0631\u0646\u0629.", 13f, R.attr.c_text, true));
            cmp.addView(caption("\u0633\u062c\u0651\u0644 \u0634\u0647\u0631\u064b\u0627 \u0622\u062e\u0631 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644\u060c \u0648\u0628\u0639\u062f\u0647\u0627 \u062a\u0638\u0647\u0631 \u0627\u0644\u0645\u0642\u0627\u0631\u0646\u0629 \u0645\u0639 \u0645\u062a\u0648\u0633\u0637 \u0663 \u0648\u0666 \u0648\u0661\u0662 \u0634\u0647\u0631\u064b\u0627."));
        } else {
            cmp.addView(detailRow("\u0645\u062a\u0648\u0633\u0637 \u0622\u062e\u0631 \u0663 \u0623\u0634\u0647\u0631", money(p.average3)));
            // The 3-month row appears whenever a comparison exists, but the 6- and 12-month rows
            // are hidden when their average is zero.
            if (p.average6 > 0) cmp.addView(detailRow("\u0645\u062a\u0648\u0633\u0637 \u0622\u062e\u0631 \u0666 \u0623\u0634\u0647\u0631", money(p.average6)));
            if (p.average12 > 0) cmp.addView(detailRow("\u0645\u062a\u0648\u0633\u0637 \u0622\u062e\u0631 \u0661\u0662 \u0634\u0647\u0631\u064b\u0627", money(p.average12)));
            // Only positive values get an explicit plus; a negative int already prints its minus
            // sign. For example, 12 shows as "+12%", -8 as "-8%", and 0 as "0%".
            cmp.addView(detailRow("\u0627\u0644\u0641\u0631\u0642 \u0639\u0646 \u0645\u062a\u0648\u0633\u0637 \u0663 \u0623\u0634\u0647\u0631",
                    p.changeVsAveragePercent > 0 ? "+" + p.changeVsAveragePercent + "%" : p.changeVsAveragePercent + "%"));
            cmp.addView(caption("\u0627\u0644\u0645\u0642\u0627\u0631\u0646\u0629 \u0645\u062d\u0633\u0648\u0628\u0629 \u0639\u0644\u0649 " + p.monthsUsedForAverage + " \u0634\u0647\u0631 \u0641\u064a\u0647\u0627 \u0628\u064a\u0627\u0646\u0627\u062a \u0641\u0639\u0644\u064a\u0629."));
        }
        body.addView(cmp);

        // Category movers.
        if (!p.rising.isEmpty() || !p.falling.isEmpty()) {
            body.addView(sectionTitle("\u0627\u0644\u0641\u0626\u0627\u062a \u0627\u0644\u0644\u064a \u0627\u062a\u063a\u064a\u0631\u062a"));
            LinearLayout mv = Ui.card(act);
            // Rising categories are listed first, then falling ones, each in the order the pattern
            // provides.
            for (Analysis.CategoryChange r : p.rising) mv.addView(changeRow(r, true));
            for (Analysis.CategoryChange f : p.falling) mv.addView(changeRow(f, false));
            body.addView(mv);
        }

        // Category breakdown.
        if (!p.categories.isEmpty()) {
            body.addView(sectionTitle("\u062a\u0648\u0632\u064a\u0639 \u0627\u0644\u0645\u0635\u0631\u0648\u0641\u0627\u062a"));
            LinearLayout cat = Ui.card(act);
            // The total is summed from the listed slices themselves, so each percentage is a share
            // of these categories only.
            long total = 0;
            for (Models.CategorySlice s : p.categories) total += s.amount;
            for (Models.CategorySlice s : p.categories) {
                // Multiplying by 100.0 switches to double arithmetic, so the result is not cut off
                // by integer division. For example, slices of 300 and 700 give 30% and 70%. Three
                // equal slices each round to 33%, so the shown shares can add up to 99. When the
                // total is zero, the guard gives 0% instead of dividing by zero.
                long pct = total > 0 ? Math.round(s.amount * 100.0 / total) : 0;
                cat.addView(detailRow(s.name + "  (" + pct + "%)", money(s.amount)));
            }
            body.addView(cat);
        }

        // Biggest expenses.
        if (!p.topExpenses.isEmpty()) {
            body.addView(sectionTitle("\u0623\u0643\u0628\u0631 \u0627\u0644\u0645\u0635\u0631\u0648\u0641\u0627\u062a"));
            LinearLayout top = Ui.card(act);
            for (Models.TopItem t : p.topExpenses) {
                top.addView(detailRow(t.name + " \u00b7 " + Dates.shortDate(t.at), money(t.amount)));
            }
            body.addView(top);
        }

        // Observations.
        if (!p.notes.isEmpty()) {
            body.addView(sectionTitle("\u0645\u0644\u0627\u062d\u0638\u0627\u062a"));
            LinearLayout notes = Ui.card(act);
            for (String n : p.notes) {
                TextView t = Ui.text(act, "\u2022 " + n, 12.5f, R.attr.c_text, false);
                Ui.margin(t, 0, 4, 0, 4);
                notes.addView(t);
            }
            notes.addView(caption("\u0627\u0644\u0645\u0644\u0627\u062d\u0638\u0627\u062a \u0645\u0628\u0646\u064a\u0629 \u0639\u0644\u0649 \u0627\u0644\u062d\u0631\u0643\u0627\u062a \u0627\u0644\u0645\u0633\u062c\u0644\u0629 \u0641\u0642\u0637\u060c \u0648\u0645\u0634 \u062a\u0648\u0635\u064a\u0627\u062a \u0627\u0633\u062a\u062b\u0645\u0627\u0631\u064a\u0629."));
            body.addView(notes);
        }

        // Only the body goes into the scroller; the top bar is added to root directly and so sits
        // outside it.
        root.addView(scroller(body));
        return root;
    }

    /**
     * Builds one row: a 9dp oval in the category's color, the name taking the spare width, then
     * the percent. Rising rows use the expense color and falling rows the income color.
     */
    private View changeRow(Analysis.CategoryChange change, boolean rising) {
        LinearLayout r = Ui.row(act, Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
        View dot = new View(act);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(Charts.parseColor(change.color));
        dot.setBackground(d);
        dot.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 9), Ui.dp(act, 9)));
        r.addView(dot);
        TextView name = Ui.text(act, change.name, 13f, R.attr.c_text, false);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Ui.margin(name, 6, 0, 6, 0);
        r.addView(name);
        // Only the rising prefix adds a plus sign; the falling prefix adds none, so that text
        // shows whatever sign changePercent already has.
        String arrow = rising ? "\u25b2 +" : "\u25bc ";
        TextView pct = Ui.text(act, arrow + change.changePercent + "%", 12f, rising ? R.attr.c_expense : R.attr.c_income, true);
        r.addView(pct);
        return r;
    }

    private void shift(int delta) {
        // Anchoring on day 1 means plusMonths never has to clamp the day, and it carries over into
        // the year. For example, month 12 shifted by +1 becomes month 1 of the next year.
        LocalDate d = LocalDate.of(year, month, 1).plusMonths(delta);
        year = d.getYear();
        month = d.getMonthValue();
        // The new year and month only reach the screen after this call, since build reads the
        // fields directly.
        act.reload();
    }
}
