/*
 * Builds the home screen as one fresh view tree on each build() call, reading everything from the
 * inherited repo at that moment and keeping no state of its own between calls. build() stacks the
 * sections from top to bottom: a total-balance card, quick add buttons, the current month's
 * summary, a navigation row, a budget card, a category donut, six-month bars, a savings and debts
 * card, the accounts and the recent transactions. The private helpers each return one finished
 * card or widget for build() to add. Buttons and links either push a new screen through act or
 * switch tabs with act.showTab.
 */
package com.melmevan.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.Dates;
import com.melmevan.data.Debts;
import com.melmevan.data.Models;
import com.melmevan.data.Reports;
import com.melmevan.data.Savings;

import java.time.LocalDate;
import java.util.List;

/** الشاشة الرئيسية: البطاقة العلوية + زرّان سريعان + ملخص الشهر + آخر الحركات. */
public class HomeScreen extends Screen {
    public HomeScreen(MainActivity act) { super(act); }

    /**
     * Sections appear in the order they are added, so moving a block moves it on screen. Several
     * sections have a fallback card or empty state when there is no data, so the page never just
     * skips a heading.
     */
    @Override
    public View build() {
        LinearLayout root = page();
        // This row goes into the top bar's action slot: one icon opens the reports screen, the
        // other opens settings.
        LinearLayout actions = Ui.row(act, Gravity.CENTER_VERTICAL);
        actions.addView(iconAction(R.drawable.ic_list, v -> act.push(new ReportsScreen(act))));
        actions.addView(Ui.hspacer(act, 8));
        actions.addView(iconAction(R.drawable.ic_settings, v -> act.push(new SettingsScreen(act))));

        root.addView(topBar("محفظتي", Dates.longDate(Dates.todayStart()), actions, null));

        LinearLayout body = content();
        // The reports object, the account list and the total are each read once here and reused
        // below. rep is also passed to budgetCard so that both use the same source.
        Reports rep = repo.reports();
        List<Models.Account> accounts = repo.accounts(false);
        long total = repo.totalBalance();

        // --- بطاقة الإجمالي ---
        LinearLayout totalCard = Ui.column(act);
        totalCard.setBackground(Ui.rounded(act, R.attr.c_primary, 20));
        totalCard.setPadding(Ui.dp(act, 18), Ui.dp(act, 18), Ui.dp(act, 18), Ui.dp(act, 18));
        totalCard.addView(Ui.text(act, "إجمالي الأرصدة", 12.5f, R.attr.c_on_primary, false));
        TextView num = Ui.number(act, money(total), 30f, R.attr.c_on_primary);
        Ui.margin(num, 0, 8, 0, 0);
        totalCard.addView(num);
        // Picks one of three phrasings by count: 0 gives the no-accounts message, 1 the singular
        // phrase, and any larger count, such as 4, puts the number before the plural word.
        String count = accounts.isEmpty() ? "لا توجد حسابات بعد"
                : accounts.size() == 1 ? "حساب واحد" : accounts.size() + " حسابات";
        totalCard.addView(Ui.text(act, count, 12f, R.attr.c_on_primary, false));
        // The total is a plain sum of balances, so when accounts use different currencies an extra
        // line says the figure is not converted.
        if (repo.hasMixedCurrencies()) {
            TextView mix = Ui.text(act, "لديك حسابات بعملات مختلفة: الإجمالي يجمعها بدون تحويل عملة",
                    11.5f, R.attr.c_on_primary, false);
            Ui.margin(mix, 0, 8, 0, 0);
            totalCard.addView(mix);
        }
        body.addView(totalCard);

        // --- زرّان سريعان ---
        LinearLayout quick = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView bExp = Ui.button(act, "＋ مصروف", R.drawable.bg_btn_expense, R.attr.c_on_primary);
        // Both quick buttons open the same form and differ only in the type string they pass,
        // "expense" or "income".
        bExp.setOnClickListener(v -> act.push(new TxFormScreen(act, "expense", null)));
        // Width 0 with weight 1 makes the two buttons split the row equally. Only the second one
        // gets a start margin, so the gap stays between them in either layout direction.
        quick.addView(bExp, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView bInc = Ui.button(act, "＋ إيراد", R.drawable.bg_btn_income, R.attr.c_on_primary);
        bInc.setOnClickListener(v -> act.push(new TxFormScreen(act, "income", null)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMarginStart(Ui.dp(act, 10));
        quick.addView(bInc, lp);
        Ui.margin(quick, 0, 12, 0, 0);
        body.addView(quick);

        // --- ملخص الشهر ---
        LocalDate today = Dates.today();
        // The year and month here drive the summary, the budget card and the six-month series, so
        // all three describe the same month.
        int y = today.getYear(), m = today.getMonthValue();
        Models.MonthReport month = rep.month(y, m);
        body.addView(sectionTitle("هذا الشهر · " + Dates.monthTitle(y, m)));

        LinearLayout summary = Ui.card(act);
        LinearLayout sRow = Ui.row(act, Gravity.CENTER_VERTICAL);
        LinearLayout colInc = Ui.column(act);
        colInc.addView(Ui.text(act, "الإيرادات", 11.5f, R.attr.c_text_muted, false));
        colInc.addView(Ui.number(act, money(month.income), 16f, R.attr.c_income));
        colInc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sRow.addView(colInc);
        LinearLayout colExp = Ui.column(act);
        colExp.addView(Ui.text(act, "المصروفات", 11.5f, R.attr.c_text_muted, false));
        colExp.addView(Ui.number(act, money(month.expense), 16f, R.attr.c_expense));
        colExp.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sRow.addView(colExp);
        summary.addView(sRow);

        summary.addView(divider());
        LinearLayout netRow = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView netLbl = Ui.text(act, "صافي الشهر", 13f, R.attr.c_text, true);
        netLbl.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        netRow.addView(netLbl);
        // Only a strictly positive net gets a "+" prefix. Zero shows no sign but still takes the
        // income colour, because the colour test is >= 0 while the sign test is > 0.
        netRow.addView(Ui.number(act, (month.net > 0 ? "+" : "") + money(month.net), 16f,
                month.net >= 0 ? R.attr.c_income : R.attr.c_expense));
        summary.addView(netRow);
        body.addView(summary);

        // The three ghost buttons share the row by weight 1 each and sit 8dp apart, with the
        // margin on the start side of the second and third.
        LinearLayout navs = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView bAnalysis = Ui.button(act, "تحليل الإنفاق", R.drawable.bg_btn_ghost, R.attr.c_text);
        bAnalysis.setOnClickListener(v -> act.push(new AnalysisScreen(act)));
        navs.addView(bAnalysis, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView bPlan = Ui.button(act, "التخطيط", R.drawable.bg_btn_ghost, R.attr.c_text);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        pl.setMarginStart(Ui.dp(act, 8));
        bPlan.setOnClickListener(v -> act.push(new PlanScreen(act)));
        navs.addView(bPlan, pl);
        TextView bExport = Ui.button(act, "تصدير", R.drawable.bg_btn_ghost, R.attr.c_text);
        LinearLayout.LayoutParams xl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        xl.setMarginStart(Ui.dp(act, 8));
        bExport.setOnClickListener(v -> act.push(new ExportScreen(act)));
        navs.addView(bExport, xl);
        Ui.margin(navs, 0, 10, 0, 0);
        body.addView(navs);

        // --- الميزانية: فعلي مقابل مستهدف ---
        body.addView(sectionTitle("الميزانية"));
        body.addView(budgetCard(rep, y, m));

        // --- توزيع حسب الفئة ---
        if (month.hasData()) {
            body.addView(sectionTitle("المصروفات حسب الفئات"));
            body.addView(donut(month));
        }

        // --- آخر ٦ أشهر ---
        body.addView(sectionTitle("آخر ٦ أشهر"));
        // One label per bar. The series come back as arrays of the same length of 6, and their
        // index i must match label i.
        String[] labels = new String[6];
        long[] inc = rep.incomeSeries(y, m, 6), exp = rep.expenseSeries(y, m, 6);
        LocalDate base = LocalDate.of(y, m, 1);
        for (int i = 0; i < 6; i++) {
            // Labels run oldest to newest, with index 5 the current month. For example, with m =
            // 3, i = 0 subtracts 5 months from the 1st of March and lands on October of the
            // previous year. Starting from the 1st of the month keeps minusMonths from landing on
            // a clamped day.
            LocalDate ld = base.minusMonths(5 - i);
            // substring(0, 3) needs every month name to have at least three characters, or it
            // throws.
            labels[i] = Dates.monthName(ld.getMonthValue()).substring(0, 3);
        }
        boolean anyData = false;
        // The chart is drawn only if some month has a positive income or expense. Six months of
        // zeros show the empty state instead of flat bars.
        for (int i = 0; i < 6; i++) if (inc[i] > 0 || exp[i] > 0) anyData = true;
        if (anyData) {
            LinearLayout barCard = Ui.card(act);
            barCard.addView(new Charts.Bars(act, labels, inc, exp), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout leg = Ui.row(act, Gravity.CENTER_VERTICAL);
            leg.addView(legendDot(R.attr.c_income));
            leg.addView(Ui.text(act, "إيراد", 11.5f, R.attr.c_text_muted, false));
            leg.addView(Ui.hspacer(act, 14));
            leg.addView(legendDot(R.attr.c_expense));
            leg.addView(Ui.text(act, "مصروف", 11.5f, R.attr.c_text_muted, false));
            Ui.margin(leg, 0, 8, 0, 0);
            barCard.addView(leg);
            body.addView(barCard);
        } else {
            body.addView(Ui.emptyState(act, R.drawable.ic_info, "لا توجد بيانات كافية للرسم",
                    "سجّل حركات في أكثر من شهر ليظهر تطور الإنفاق."));
        }

        // --- المدخرات والديون ---
        body.addView(sectionTitle("المدخرات والديون"));
        body.addView(savingsAndDebtsCard());

        // --- الحسابات ---
        if (!accounts.isEmpty()) {
            body.addView(sectionTitle("الحسابات"));
            // At most three accounts are listed. The "show all" link appears only when there are
            // more, and its label carries the full count, for example 5.
            int show = Math.min(3, accounts.size());
            for (int i = 0; i < show; i++) {
                View r = accountRow(accounts.get(i), false, null);
                Ui.margin(r, 0, 0, 0, 8);
                body.addView(r);
            }
            if (accounts.size() > show) {
                TextView more = Ui.text(act, "عرض كل الحسابات (" + accounts.size() + ")", 13f,
                        R.attr.c_primary, true);
                more.setGravity(Gravity.CENTER);
                more.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
                more.setClickable(true);
                // The same target as the add-account button in the empty branch below.
                more.setOnClickListener(v -> act.showTab(MainActivity.TAB_ACCOUNTS));
                body.addView(more);
            }
        } else {
            body.addView(sectionTitle("ابدأ الآن"));
            LinearLayout start = Ui.card(act);
            start.addView(Ui.text(act, "أضف حسابك الأول (نقد أو بنك أو محفظة) وسجّل رصيده الحالي، "
                    + "وبعدها سجّل أول مصروف.", 13f, R.attr.c_text_muted, false));
            TextView goAcc = Ui.button(act, "إضافة حساب", R.drawable.bg_btn_primary, R.attr.c_on_primary);
            goAcc.setOnClickListener(v -> act.showTab(MainActivity.TAB_ACCOUNTS));
            Ui.margin(goAcc, 0, 12, 0, 0);
            start.addView(goAcc);
            body.addView(start);
        }

        // --- آخر الحركات ---
        body.addView(sectionTitle("آخر الحركات"));
        // Asks for the latest 6 transactions. The "show all" link below switches to the
        // transactions tab.
        List<Models.Txn> recent = repo.recent(6);
        if (recent.isEmpty()) {
            body.addView(Ui.emptyState(act, R.drawable.ic_list, "لا توجد حركات بعد",
                    "سجّل أول مصروف أو إيراد من الأزرار بالأعلى."));
        } else {
            for (Models.Txn t : recent) {
                View r = txnRow(t);
                Ui.margin(r, 0, 0, 0, 6);
                body.addView(r);
            }
            TextView all = Ui.text(act, "عرض كل الحركات", 13f, R.attr.c_primary, true);
            all.setGravity(Gravity.CENTER);
            all.setPadding(0, Ui.dp(act, 10), 0, Ui.dp(act, 6));
            all.setClickable(true);
            all.setOnClickListener(v -> act.showTab(MainActivity.TAB_TXNS));
            body.addView(all);
        }

        // The top bar was added to root directly and only body goes inside the scroller, so the
        // bar does not scroll with the content.
        root.addView(scroller(body));
        return root;
    }

    /** بطاقة ملخص المدخرات والديون — مختزلة؛ التفاصيل في شاشتها. */
    private View savingsAndDebtsCard() {
        // The three totals and the two emptiness checks are all read before the branch. The
        // numbers are shown only when at least one goal or debt exists.
        Savings sav = repo.savings();
        Debts dbt = repo.debts();
        long saved = sav.totalSaved();
        long owedToMe = dbt.totalOwedToMe();
        long iOwe = dbt.totalIOwe();
        boolean hasGoals = !sav.goals(false).isEmpty();
        boolean hasDebts = !dbt.debts(null).isEmpty();

        LinearLayout card = Ui.card(act);
        // With no goals and no debts, a short message replaces the figures. The navigation buttons
        // below are added in both cases, so the user can always reach the savings and debts
        // screens.
        if (!hasGoals && !hasDebts) {
            card.addView(Ui.text(act, "لا توجد بيانات مدخرات أو ديون بعد.", 13f, R.attr.c_text, true));
            card.addView(caption("سجّل أهداف الادخار والديون لتظهر أرقامها هنا."));
        } else {
            // صف الأرقام الثلاثة.
            LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
            row.addView(miniStat("مدخرات", money(saved), R.attr.c_income));
            row.addView(miniStat("لي عند الناس", money(owedToMe), R.attr.c_income));
            row.addView(miniStat("عليّ", money(iOwe), R.attr.c_expense));
            card.addView(row);

            // تنبيهات مختصرة (ديون مستحقة أو متأخرة).
            List<Debts.Debt> needing = dbt.needingAttention(7);
            if (!needing.isEmpty()) {
                StringBuilder warn = new StringBuilder();
                for (int i = 0; i < Math.min(3, needing.size()); i++) {
                    if (warn.length() > 0) warn.append(" · ");
                    warn.append(needing.get(i).party).append(" (")
                            .append(money(needing.get(i).remaining())).append(")");
                }
                TextView wTxt = Ui.text(act, "⚠ مستحقات قريبة أو متأخرة: " + warn, 11.5f,
                        R.attr.c_warning, true);
                Ui.margin(wTxt, 0, 8, 0, 0);
                card.addView(wTxt);
            }
        }

        LinearLayout nav = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView bSav = Ui.button(act, "أهداف الادخار", R.drawable.bg_btn_ghost, R.attr.c_text);
        bSav.setOnClickListener(v -> act.push(new SavingsScreen(act)));
        nav.addView(bSav, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView bDebt = Ui.button(act, "الديون والمستحقات", R.drawable.bg_btn_ghost, R.attr.c_text);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        dl.setMarginStart(Ui.dp(act, 8));
        bDebt.setOnClickListener(v -> act.push(new DebtsScreen(act)));
        nav.addView(bDebt, dl);
        Ui.margin(nav, 0, 10, 0, 0);
        card.addView(nav);
        return card;
    }

    /**
     * Weight 1 with width 0 lets the three stats share the row equally whatever their text length.
     */
    private View miniStat(String label, String amount, int colorAttr) {
        LinearLayout col = Ui.column(act);
        col.addView(Ui.text(act, label, 11f, R.attr.c_text_muted, false));
        col.addView(Ui.number(act, amount, 13.5f, colorAttr));
        col.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return col;
    }

    /** بطاقة الميزانية في الرئيسية: حالة "فعلي مقابل مستهدف". */
    private View budgetCard(Reports rep, int y, int m) {
        long budget = rep.totalBudget(y, m), spent = rep.totalSpent(y, m);
        LinearLayout card = Ui.card(act);
        // A budget of zero or less returns early with a prompt card. This also means every
        // division by budget below works with a positive divisor.
        if (budget <= 0) {
            card.addView(Ui.text(act, "لم تحدد ميزانية لهذا الشهر", 13.5f, R.attr.c_text, true));
            card.addView(caption("حدد مبلغًا كليًا أو لكل فئة لتتابع استهلاكك."));
            TextView go = Ui.button(act, "تحديد الميزانية", R.drawable.bg_btn_ghost, R.attr.c_text);
            go.setOnClickListener(v -> act.push(new BudgetsScreen(act)));
            Ui.margin(go, 0, 10, 0, 0);
            card.addView(go);
            return card;
        }
        int pct = Reports.percent(spent, budget);
        LinearLayout head = Ui.row(act, Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(act, "الميزانية " + money(budget), 13f, R.attr.c_text, true));
        TextView pt = Ui.text(act, pct + "%", 13f, Charts.budgetColor(spent, budget), true);
        pt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pt.setGravity(Gravity.END);
        head.addView(pt);
        card.addView(head);
        // The bar gets the raw fraction spent / budget, which can go past 1 when overspent. For
        // example, 450 of 600 gives 0.75, and 700 of 600 gives about 1.17.
        Charts.Progress pr = new Charts.Progress(act, spent / (float) budget,
                Charts.budgetColor(spent, budget));
        Ui.margin(pr, 0, 8, 0, 6);
        card.addView(pr, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A negative remaining value means overspending. The text then shows the excess as
        // -remaining, for example 700 - 600 gives 100, and the line turns to the expense colour.
        long remaining = budget - spent;
        card.addView(Ui.text(act, "المصروف " + money(spent) + " · "
                + (remaining >= 0 ? "المتبقي " + money(remaining) : "تجاوزت بـ " + money(-remaining)),
                12f, remaining >= 0 ? R.attr.c_text_muted : R.attr.c_expense, false));
        // When the setting has never been stored, the default "1" leaves alerts on. Any other
        // stored value turns them off.
        boolean alerts = "1".equals(repo.setting("budget_alerts", "1"));
        int level = Reports.alertLevel(spent, budget);
        // The warning appears only when alerts are on and alertLevel returns a level above 0. It
        // reuses the percentage already computed for the header.
        if (alerts && level > 0) {
            TextView al = Ui.text(act, "⚠ " + Reports.alertText(level, pct), 12f,
                    Charts.budgetColor(spent, budget), true);
            Ui.margin(al, 0, 8, 0, 0);
            card.addView(al);
        }
        TextView details = Ui.button(act, "تفاصيل الميزانية", R.drawable.bg_btn_ghost, R.attr.c_text);
        details.setOnClickListener(v -> act.push(new BudgetsScreen(act)));
        Ui.margin(details, 0, 10, 0, 0);
        card.addView(details);
        return card;
    }

    /** مخطط دائري لأكبر فئات الشهر + مفتاح بالنسب. */
    private View donut(Models.MonthReport month) {
        LinearLayout card = Ui.card(act);
        // Up to the first five categories are drawn, in the order the report lists them.
        int n = Math.min(5, month.categories.size());
        long[] vals = new long[n];
        int[] cols = new int[n];
        long total = 0;
        // The total covers every category, not only the five drawn, so the centre label and the
        // legend percentages are relative to the whole month's expenses. The shown percentages can
        // then add up to less than 100.
        for (Models.CategorySlice s : month.categories) total += s.amount;
        for (int i = 0; i < n; i++) {
            vals[i] = month.categories.get(i).amount;
            cols[i] = Charts.parseColor(month.categories.get(i).color);
        }

        LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
        Charts.Donut donut = new Charts.Donut(act, vals, cols, "إجمالي المصروف", plain(total));
        row.addView(donut);

        LinearLayout legend = Ui.column(act);
        legend.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Ui.margin(legend, 12, 0, 0, 0);
        for (int i = 0; i < n; i++) {
            Models.CategorySlice s = month.categories.get(i);
            LinearLayout lr = Ui.row(act, Gravity.CENTER_VERTICAL);
            lr.setPadding(0, Ui.dp(act, 3), 0, Ui.dp(act, 3));
            View dot = new View(act);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(cols[i]);
            dot.setBackground(d);
            dot.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 9), Ui.dp(act, 9)));
            lr.addView(dot);
            TextView nm = Ui.text(act, s.name, 12f, R.attr.c_text, false);
            nm.setMaxLines(1);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            nm.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Ui.margin(nm, 6, 0, 6, 0);
            lr.addView(nm);
            // This rounds each slice's share of the total, for example 250 of 1000 gives 25%. A
            // zero total gives 0 and avoids division by zero.
            long pct = total > 0 ? Math.round(vals[i] * 100.0 / total) : 0;
            lr.addView(Ui.text(act, pct + "%", 11.5f, R.attr.c_text_muted, false));
            legend.addView(lr);
        }
        row.addView(legend);
        card.addView(row);
        return card;
    }

    /**
     * Draws the same 9dp oval as the donut legend, but its colour comes from resolving a theme
     * attribute through Ui.color rather than from a category colour. The 5dp end margin separates
     * it from the label that follows.
     */
    private View legendDot(int colorAttr) {
        View dot = new View(act);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(Ui.color(act, colorAttr));
        dot.setBackground(d);
        dot.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 9), Ui.dp(act, 9)));
        Ui.margin(dot, 0, 0, 5, 0);
        return dot;
    }
}
