/*
 * Builds a reports page that shows either a monthly or a yearly summary of income, expenses,
 * budget and categories, switched by a pair of tabs. build() assembles the top bar and tabs and
 * hands the scrolling body to buildMonth or buildYear, which fetch a report object from
 * repo.reports() and turn its fields into stat cards, info rows, a category donut and, for years,
 * a twelve-month bar chart. The yearly flag and the selected year and month are fields that every
 * rebuild reads; the tab, arrow and year-chip handlers change them and then call act.reload(). The
 * helpers at the bottom produce the repeated rows and legend dots.
 */
package com.melmevan.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.Dates;
import com.melmevan.data.Models;

import java.time.LocalDate;
import java.util.List;

/**
 * Reports: monthly and yearly views.
 */
public class ReportsScreen extends Screen {

    /**
     * Chooses which report build() renders; false, the default, means the monthly view.
     */
    private boolean yearly = false;
    /**
     * Selected year, shared by both views; the yearly picker and shiftMonth both overwrite it.
     */
    private int year;
    /**
     * Selected month, 1 to 12 as returned by getMonthValue, used only by the monthly view.
     */
    private int month;

    /**
     * Starts both views on the current month and year taken from Dates.today().
     */
    public ReportsScreen(MainActivity act) {
        super(act);
        LocalDate d = Dates.today();
        year = d.getYear();
        month = d.getMonthValue();
    }

    /**
     * Rebuilds the whole view tree from the current field values, so it must be called again after
     * any state change to show the new selection.
     */
    @Override public View build() {
        LinearLayout p = page();
        p.addView(topBar("التقارير", yearly ? "تقرير السنة" : "تقرير الشهر",
                null, backButton()));

        LinearLayout body = content();

        // Two chips act as tabs; the chip whose flag matches yearly is drawn selected.
        LinearLayout tabs = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView monthTab = Ui.chip(act, "تقرير الشهر", !yearly);
        // Only the flag changes here; the selected year and month are kept, so switching tabs
        // returns to the same period.
        monthTab.setOnClickListener(v -> { yearly = false; act.reload(); });
        tabs.addView(monthTab);
        TextView yearTab = Ui.chip(act, "تقرير السنة", yearly);
        Ui.margin(yearTab, 6, 0, 0, 0);
        yearTab.setOnClickListener(v -> { yearly = true; act.reload(); });
        tabs.addView(yearTab);
        body.addView(tabs);

        if (yearly) buildYear(body);
        else buildMonth(body);

        p.addView(scroller(body));
        return p;
    }

    // ---- Monthly report ----
    private void buildMonth(LinearLayout body) {
        // Month navigation pills.
        LinearLayout nav = Ui.row(act, Gravity.CENTER_VERTICAL);
        Ui.margin(nav, 0, 10, 0, 0);
        TextView prev = Ui.chip(act, "‹ السابق", false);
        prev.setOnClickListener(v -> shiftMonth(-1));
        nav.addView(prev);
        TextView label = Ui.text(act, Dates.monthTitle(year, month), 14.5f, R.attr.c_text, true);
        label.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the label take all space between the two arrow chips.
        label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        nav.addView(label);
        TextView next = Ui.chip(act, "التالي ›", false);
        next.setOnClickListener(v -> shiftMonth(1));
        nav.addView(next);
        body.addView(nav);

        // The report is fetched on every build, so it always matches the year and month currently
        // stored in the fields.
        Models.MonthReport rep = repo.reports().month(year, month);

        // Income + expense totals.
        LinearLayout totals = Ui.row(act, Gravity.CENTER_VERTICAL);
        totals.addView(statCard("الإيرادات", money(rep.income), R.attr.c_income),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The second card gets its own params so only it has the 8dp start margin; both share
        // weight 1 and split the row evenly.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(Ui.dp(act, 8));
        totals.addView(statCard("المصروفات", money(rep.expense), R.attr.c_expense), lp);
        Ui.margin(totals, 0, 10, 0, 0);
        body.addView(totals);

        // Summary card: txns, daily avg, vs previous month, budget.
        LinearLayout card = Ui.card(act);
        LinearLayout netRow = Ui.row(act, Gravity.CENTER_VERTICAL);
        netRow.addView(Ui.text(act, "صافي الشهر", 13.5f, R.attr.c_text, true));
        // A plus sign is added only for a positive net, but zero still takes the income colour
        // because the colour test is >= 0.
        TextView net = Ui.number(act, (rep.net > 0 ? "+" : "") + money(rep.net),
                17f, rep.net >= 0 ? R.attr.c_income : R.attr.c_expense);
        net.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        net.setGravity(Gravity.END);
        netRow.addView(net);
        card.addView(netRow);
        card.addView(divider());
        card.addView(infoRow("عدد الحركات", String.valueOf(rep.txnCount)));
        card.addView(infoRow("متوسط الإنفاق اليومي", money(rep.dailyAverage)));
        card.addView(infoRow("الشهر السابق", money(rep.previousExpense)));
        // The change line appears only when there was spending in the previous month; otherwise
        // only the previous amount row is shown.
        if (rep.previousExpense > 0) {
            // Positive values get an explicit plus, negative values show their own minus sign, and
            // exactly zero shows a no-change text instead of a percentage.
            String trend = rep.expenseChangePercent > 0
                    ? "+" + rep.expenseChangePercent + "%"
                    : rep.expenseChangePercent < 0
                            ? rep.expenseChangePercent + "%" : "بدون تغيير";
            card.addView(infoRow("التغير عن الشهر السابق", trend));
        }
        // Budget rows, after their own divider, appear only when a budget total above zero exists
        // for the month.
        if (rep.budgetTotal > 0) {
            card.addView(divider());
            card.addView(infoRow("الميزانية", money(rep.budgetTotal)));
            card.addView(infoRow("المتبقي من الميزانية", money(rep.budgetRemaining)));
            card.addView(infoRow("نسبة الاستهلاك", rep.budgetPercent + "%"));
        }
        Ui.margin(card, 0, 10, 0, 0);
        body.addView(card);

        // The totals and summary card stay visible even for an empty month; only the donut and the
        // lists below are skipped.
        if (!rep.hasData()) {
            body.addView(Ui.emptyState(act, R.drawable.ic_info,
                    "لا توجد بيانات في هذا الشهر",
                    "جرّب شهرًا آخر، أو سجّل أول حركة في هذا الشهر."));
            return;
        }

        // Expenses by category (donut).
        body.addView(sectionTitle("المصروفات حسب الفئات"));
        body.addView(categoryDonut(rep.categories));

        // Top expenses.
        if (!rep.topExpenses.isEmpty()) {
            body.addView(sectionTitle("أعلى المصروفات"));
            for (Models.TopItem t : rep.topExpenses) {
                LinearLayout r = Ui.row(act, Gravity.CENTER_VERTICAL);
                r.setPadding(Ui.dp(act, 4), Ui.dp(act, 7), Ui.dp(act, 4), Ui.dp(act, 7));
                TextView n = Ui.text(act, t.name, 13, R.attr.c_text, false);
                n.setMaxLines(1);
                n.setEllipsize(TextUtils.TruncateAt.END);
                n.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                r.addView(n);
                TextView d = Ui.text(act, Dates.shortDate(t.at), 11, R.attr.c_text_muted, false);
                Ui.margin(d, 6, 0, 6, 0);
                r.addView(d);
                r.addView(Ui.number(act, money(t.amount), 13, R.attr.c_expense));
                body.addView(r);
            }
        }

        // Income sources.
        if (!rep.incomeSources.isEmpty()) {
            body.addView(sectionTitle("مصادر الإيراد"));
            for (Models.CategorySlice s : rep.incomeSources) {
                body.addView(sliceRow(s, R.attr.c_income));
            }
        }
    }

    /**
     * Steps from the first day of the month so plusMonths never clamps a day; month 1 with delta
     * -1 becomes month 12 of the previous year.
     */
    private void shiftMonth(int delta) {
        LocalDate d = LocalDate.of(year, month, 1).plusMonths(delta);
        year = d.getYear();
        month = d.getMonthValue();
        act.reload();
    }

    // ---- Yearly report ----
    private void buildYear(LinearLayout body) {
        // Only years returned here get a chip; if the stored year is not among them, no chip is
        // drawn selected but its report is still fetched.
        List<Integer> years = repo.reports().yearsWithData();
        // Year picker.
        HorizontalScrollView hs = new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout yrow = Ui.row(act, Gravity.CENTER_VERTICAL);
        hs.addView(yrow);
        for (Integer y : years) {
            TextView chip = Ui.chip(act, String.valueOf(y), y == year);
            Ui.margin(chip, 0, 0, 6, 0);
            // Unboxes the loop value into an int for the click lambda to capture and store into
            // year.
            int yy = y;
            chip.setOnClickListener(v -> { year = yy; act.reload(); });
            yrow.addView(chip);
        }
        Ui.margin(hs, 0, 10, 0, 0);
        body.addView(hs);

        Models.YearReport rep = repo.reports().year(year);

        LinearLayout totals = Ui.row(act, Gravity.CENTER_VERTICAL);
        totals.addView(statCard("إيرادات السنة", money(rep.income), R.attr.c_income),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(Ui.dp(act, 8));
        totals.addView(statCard("مصروفات السنة", money(rep.expense), R.attr.c_expense), lp);
        Ui.margin(totals, 0, 10, 0, 0);
        body.addView(totals);

        LinearLayout card = Ui.card(act);
        card.addView(infoRow("صافي السنة", money(rep.net)));
        card.addView(infoRow("متوسط المصروف الشهري", money(rep.averageMonthlyExpense)));
        // A highest-month value of zero is treated as no monthly spending figures, so both the
        // highest and the lowest rows are skipped together.
        if (rep.highestExpenseMonth > 0) {
            card.addView(infoRow("أعلى شهر إنفاقًا",
                    Dates.monthName(rep.highestExpenseMonth) + " · " + money(rep.highestExpenseAmount)));
            card.addView(infoRow("أقل شهر إنفاقًا",
                    Dates.monthName(rep.lowestExpenseMonth) + " · " + money(rep.lowestExpenseAmount)));
        }
        // The top-category row is shown only when the report supplies one.
        if (rep.topCategory != null) {
            card.addView(infoRow("أكثر فئة استهلاكًا",
                    rep.topCategory.name + " · " + money(rep.topCategory.amount)));
        }
        card.addView(infoRow("عدد الأشهر ببيانات", String.valueOf(rep.monthsWithData)));
        Ui.margin(card, 0, 10, 0, 0);
        body.addView(card);

        // As in the monthly view, the summary cards remain and only the charts and balance card
        // are dropped.
        if (!rep.hasData()) {
            body.addView(Ui.emptyState(act, R.drawable.ic_info,
                    "لا توجد بيانات في هذه السنة", "اختر سنة أخرى من الأعلى."));
            return;
        }

        // 12-month income vs expense bars.
        body.addView(sectionTitle("الإيرادات والمصروفات شهرًا بشهر"));
        String[] labels = new String[12];
        // Builds twelve short bar labels from the first three characters of each month name,
        // indexed 0 to 11 for months 1 to 12.
        for (int i = 0; i < 12; i++) labels[i] = Dates.monthName(i + 1).substring(0, 3);
        body.addView(new Charts.Bars(act, labels, rep.monthIncome, rep.monthExpense),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(barsLegend());

        // Start vs end balance.
        LinearLayout bal = Ui.card(act);
        bal.addView(infoRow("الرصيد بداية السنة", money(rep.startBalance)));
        bal.addView(infoRow("الرصيد نهاية السنة", money(rep.endBalance)));
        // The change is end minus start; start 1000 and end 1500 gives 500, shown as "+500"
        // through money, while zero or negative values get no plus.
        long change = rep.endBalance - rep.startBalance;
        bal.addView(infoRow("تغيّر الرصيد خلال السنة",
                (change > 0 ? "+" : "") + money(change)));
        Ui.margin(bal, 0, 10, 0, 0);
        body.addView(bal);

        // Yearly expense by category.
        body.addView(sectionTitle("الفئات في السنة"));
        body.addView(categoryDonut(rep.categories));
    }

    // ---- Shared pieces ----

    /** Donut of up to five expense categories plus a legend. */
    private View categoryDonut(List<Models.CategorySlice> slices) {
        // Returns a column in both cases so callers can add it without checking for emptiness.
        LinearLayout box = Ui.column(act);
        if (slices.isEmpty()) {
            box.addView(Ui.emptyState(act, R.drawable.ic_info,
                    "لا توجد مصروفات",
                    "\u0644\u0645 \u062a\u064f\u0633\u062c\u064e\u0651\u0644 \u0645\u0635\u0631\u0648\u0641\u0627\u062a \u0641\u064a \u0647\u0630\u0647 \u0627\u0644\u0641\u062a\u0631\u0629."));
            return box;
        }
        // Only the first five slices are drawn, in the order the report lists them.
        int limit = Math.min(5, slices.size());
        long[] values = new long[limit];
        int[] colors = new int[limit];
        long total = 0;
        // The total sums every slice, not just the five shown, so the donut centre shows all
        // spending and the shown percentages can add up to less than 100.
        for (Models.CategorySlice s : slices) total += s.amount;
        for (int i = 0; i < limit; i++) {
            values[i] = slices.get(i).amount;
            colors[i] = Charts.parseColor(slices.get(i).color);
        }

        LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
        Charts.Donut donut = new Charts.Donut(act, values, colors,
                "إجمالي المصروف", plain(total));
        row.addView(donut);

        LinearLayout legend = Ui.column(act);
        Ui.margin(legend, 12, 0, 0, 0);
        legend.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        for (int i = 0; i < limit; i++) {
            // Rounded share of the full total; 250 out of 1000 gives 25, and a zero total falls
            // back to 0 rather than dividing.
            long pct = total > 0 ? Math.round(values[i] * 100.0 / total) : 0;
            legend.addView(legendRow(colors[i], slices.get(i).name, pct));
        }
        row.addView(legend);
        box.addView(row);
        return box;
    }

    /**
     * One legend line for the donut: a 9dp dot in the slice colour, the name cut to one line, and
     * its percentage.
     */
    private View legendRow(int color, String name, long percent) {
        LinearLayout r = Ui.row(act, Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(act, 3), 0, Ui.dp(act, 3));
        View dotv = new View(act);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        dotv.setBackground(d);
        dotv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 9), Ui.dp(act, 9)));
        r.addView(dotv);
        TextView n = Ui.text(act, name, 12, R.attr.c_text, false);
        n.setMaxLines(1);
        n.setEllipsize(TextUtils.TruncateAt.END);
        n.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Ui.margin(n, 6, 0, 6, 0);
        r.addView(n);
        r.addView(Ui.text(act, percent + "%", 11.5f, R.attr.c_text_muted, false));
        return r;
    }

    /**
     * Fixed legend for the yearly bars, pairing the income and expense colours with their labels
     * and a 14dp gap between the two pairs.
     */
    private View barsLegend() {
        LinearLayout r = Ui.row(act, Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(act, 8), 0, 0);
        r.addView(dot(R.attr.c_income));
        r.addView(Ui.text(act, "إيراد", 11.5f, R.attr.c_text_muted, false));
        r.addView(Ui.hspacer(act, 14));
        r.addView(dot(R.attr.c_expense));
        r.addView(Ui.text(act, "مصروف", 11.5f, R.attr.c_text_muted, false));
        return r;
    }

    /**
     * Builds a 9dp round dot from a theme colour attribute, with 5dp of space on its end side
     * before the following label.
     */
    private View dot(int colorAttr) {
        View v = new View(act);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(Ui.color(act, colorAttr));
        v.setBackground(d);
        v.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 9), Ui.dp(act, 9)));
        Ui.margin(v, 0, 0, 5, 0);
        return v;
    }

    /**
     * Row with a name that takes the free width and an amount drawn in the given colour attribute;
     * used for income sources.
     */
    private View sliceRow(Models.CategorySlice s, int colorAttr) {
        LinearLayout r = Ui.row(act, Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
        TextView n = Ui.text(act, s.name, 13, R.attr.c_text, false);
        n.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(n);
        r.addView(Ui.number(act, money(s.amount), 13, colorAttr));
        return r;
    }

    /**
     * Label and value row used throughout both cards; the muted label takes the remaining width so
     * the bold value sits at the end.
     */
    private View infoRow(String label, String value) {
        LinearLayout r = Ui.row(act, Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
        TextView l = Ui.text(act, label, 12.5f, R.attr.c_text_muted, false);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(l);
        r.addView(Ui.text(act, value, 13, R.attr.c_text, true));
        return r;
    }
}
