/*
 * Builds the planning screen for one month as stacked cards filled from a single forecast, and
 * offers dialogs to edit that month's plan and to try spending cuts per category. year and month
 * come from today's date at construction and key every query: the forecast, the plan lookup by
 * month key, the saved plan and the scenario. Saving a plan calls act.reload() so the screen is
 * rebuilt with fresh figures. A scenario result is only shown in a dialog.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.Analysis;
import com.melmevan.data.Dates;
import com.melmevan.data.Models;
import com.melmevan.data.Money;
import com.melmevan.data.Reports;

import java.time.LocalDate;
import java.util.List;

/**
 * قسم التخطيط والتوقعات — a projection of the user's own numbers, not a promise. Shows
 * the monthly plan, what was actually spent/earned so far, a simple forecast to the end of the
 * year, how each saving goal sits against it, and a scenario tester.
 */
public class PlanScreen extends Screen {

    /**
     * Set only in the constructor, so the screen keeps showing the month that was current when it
     * was created.
     */
    private int year, month;

    public PlanScreen(MainActivity act) {
        super(act);
        LocalDate today = Dates.today();
        this.year = today.getYear();
        this.month = today.getMonthValue();
    }

    @Override
    public View build() {
        LinearLayout root = page();
        root.addView(topBar("التخطيط والتوقعات", Dates.monthTitle(year, month),
                iconAction(R.drawable.ic_edit, v -> editPlan()), backButton()));

        LinearLayout body = content();
        // A single forecast call supplies every figure on the plan, actual, forecast, goal and
        // notes cards, so the cards agree with each other.
        Analysis.Forecast f = repo.analysis().forecast(year, month);

        // خطتك لهذا الشهر
        LinearLayout planCard = Ui.card(act);
        planCard.addView(Ui.text(act, "خطتك لهذا الشهر", 12.5f, R.attr.c_text_muted, false));
        planCard.addView(detailRow("الدخل المتوقع", money(f.expectedIncome)));
        planCard.addView(detailRow("مصروفات ثابتة", money(f.plannedFixed)));
        planCard.addView(detailRow("التزامات وأقساط", money(f.plannedCommitments)));
        planCard.addView(detailRow("ادخار مستهدف", money(f.plannedSavings)));
        planCard.addView(divider());
        planCard.addView(detailRow("الفائض المتوقع", money(f.expectedSurplus)));
        TextView editBtn = Ui.button(act, "تعديل الخطة", R.drawable.bg_btn_ghost, R.attr.c_text);
        editBtn.setOnClickListener(v -> editPlan());
        Ui.margin(editBtn, 0, 10, 0, 0);
        planCard.addView(editBtn);
        body.addView(planCard);

        // الخطة مقابل الواقع
        body.addView(sectionTitle("الخطة مقابل الواقع"));
        LinearLayout actualCard = Ui.card(act);
        actualCard.addView(detailRow("إيراد فعلي حتى الآن", money(f.actualIncomeSoFar)));
        actualCard.addView(detailRow("مصروف فعلي حتى الآن", money(f.actualExpenseSoFar)));
        actualCard.addView(detailRow("مصروف الشهر السابق", money(f.previousMonthExpense)));
        body.addView(actualCard);

        // التوقعات
        body.addView(sectionTitle("التوقعات"));
        LinearLayout fcCard = Ui.card(act);
        fcCard.addView(detailRow("مدخراتك الحالية في الأهداف", money(f.currentSavings)));
        // The remaining-month count is shown as a plain number rather than through money().
        fcCard.addView(detailRow("الشهور المتبقية في السنة", String.valueOf(f.monthsRemainingInYear)));
        fcCard.addView(detailRow("مدخرات متوقعة بنهاية السنة", money(f.projectedYearEndSavings)));
        body.addView(fcCard);

        // أهداف الادخار مقابل المسار
        if (!f.goals.isEmpty()) {
            body.addView(sectionTitle("أهدافك أمام الخطة"));
            LinearLayout goalsCard = Ui.card(act);
            for (Analysis.GoalForecast g : f.goals) {
                LinearLayout row = Ui.column(act);
                row.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
                row.addView(Ui.text(act, g.name, 13.5f, R.attr.c_text, true));
                // The months-left suffix is added only when monthsLeft is positive. A goal with
                // zero months left shows only its required monthly amount.
                row.addView(Ui.text(act, "المطلوب شهريًا " + money(g.requiredMonthly)
                        + (g.monthsLeft > 0 ? " · باقي " + g.monthsLeft + " شهر" : ""), 11.5f,
                        R.attr.c_text_muted, false));
                // achievable picks both the wording and the color. True gives the check line in
                // the income color; false shows monthlyGap in the expense color.
                row.addView(Ui.text(act, g.achievable ? "✔ داخل خطتك"
                                : "✖ يحتاج " + money(g.monthlyGap) + " زيادة شهريًا", 12f,
                        g.achievable ? R.attr.c_income : R.attr.c_expense, true));
                goalsCard.addView(row);
            }
            body.addView(goalsCard);
        }

        // سيناريو تخفيض
        body.addView(sectionTitle("سيناريو تخفيض"));
        LinearLayout scCard = Ui.card(act);
        scCard.addView(Ui.text(act, "اختر فئة ونسبة تخفيض لتشوف أثرها على الفائض ونهاية السنة.",
                12.5f, R.attr.c_text_muted, false));
        // This list only decides whether to offer the button. scenarioDialog queries the
        // categories again, so it reflects them as they are at click time.
        List<Models.Category> expenseCats = repo.categories("expense", false);
        if (expenseCats.isEmpty()) {
            scCard.addView(caption("لا توجد فئات مصروفات."));
        } else {
            TextView scBtn = Ui.button(act, "اختيار فئة وتجربة التخفيض", R.drawable.bg_btn_ghost, R.attr.c_text);
            scBtn.setOnClickListener(v -> scenarioDialog());
            Ui.margin(scBtn, 0, 10, 0, 0);
            scCard.addView(scBtn);
        }
        body.addView(scCard);

        // ملاحظات وافتراضات
        if (!f.notes.isEmpty() || !f.assumptions.isEmpty()) {
            body.addView(sectionTitle("ملاحظات وافتراضات"));
            LinearLayout noteCard = Ui.card(act);
            for (String n : f.notes) {
                TextView t = Ui.text(act, "• " + n, 12.5f, R.attr.c_expense, false);
                Ui.margin(t, 0, 4, 0, 4);
                noteCard.addView(t);
            }
            for (String a : f.assumptions) {
                TextView t = Ui.text(act, "• " + a, 12f, R.attr.c_text_muted, false);
                Ui.margin(t, 0, 4, 0, 4);
                noteCard.addView(t);
            }
            body.addView(noteCard);
        }

        root.addView(scroller(body));
        return root;
    }

    private void editPlan() {
        // The plan stored for this month key supplies the starting values of the four fields.
        Analysis.Plan existing = repo.analysis().plan(Reports.monthKey(year, month));
        LinearLayout form = Ui.column(act);
        int pad = Ui.dp(act, 8);
        form.setPadding(pad, pad, pad, pad);
        EditText income = moneyField("الدخل الشهري المتوقع", existing.expectedIncome);
        EditText fixed = moneyField("المصروفات الثابتة", existing.fixedExpenses);
        EditText comm = moneyField("الالتزامات والأقساط", existing.commitments);
        EditText savings = moneyField("المبلغ المستهدف للادخار", existing.savingsTarget);
        form.addView(income);
        Ui.margin(income, 0, 0, 0, 8);
        form.addView(fixed);
        Ui.margin(fixed, 0, 0, 0, 8);
        form.addView(comm);
        Ui.margin(comm, 0, 0, 0, 8);
        form.addView(savings);
        form.addView(caption("التوقعات تقديرات مبنية على أرقامك، مش ضمان للنتائج."));

        // The positive button gets a null listener here and is rewired after show, as the comment
        // below explains.
        AlertDialog dialog = new AlertDialog.Builder(act).setTitle("خطة " + Dates.monthTitle(year, month))
                .setView(form).setPositiveButton("حفظ", null).setNegativeButton("إلغاء", null).create();
        // Own click listener so the dialog stays open when saving fails.
        dialog.setOnShowListener(d -> {
            // getButton returns the button only once the dialog is showing, which is why the
            // wiring happens inside the show listener.
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(v -> {
                try {
                    Analysis.Plan p = new Analysis.Plan();
                    p.monthKey = Reports.monthKey(year, month);
                    // parseOrZero turns an empty field into zero, so a blank amount is saved as 0
                    // rather than failing.
                    p.expectedIncome = Money.parseOrZero(income.getText().toString());
                    p.fixedExpenses = Money.parseOrZero(fixed.getText().toString());
                    p.commitments = Money.parseOrZero(comm.getText().toString());
                    p.savingsTarget = Money.parseOrZero(savings.getText().toString());
                    // Dismissing, the toast and act.reload() run only after savePlan returns. A
                    // RuntimeException from parsing or saving skips them and shows its message
                    // while the dialog stays open.
                    repo.analysis().savePlan(p);
                    dialog.dismiss();
                    toast("تم حفظ الخطة");
                    act.reload();
                } catch (RuntimeException e) {
                    toast("تعذّر الحفظ: " + e.getMessage());
                }
            });
        });
        dialog.show();
    }

    /**
     * A value of zero or less leaves the field empty so its hint shows. A positive value is
     * pre-filled through Money.editText.
     */
    private EditText moneyField(String hint, long value) {
        EditText f = new EditText(act);
        f.setHint(hint);
        // The input type has a decimal flag but no signed flag, so fractional amounts can be typed
        // but a minus sign cannot.
        f.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Forcing left-to-right keeps digits and the decimal point in reading order inside the
        // right-to-left layout.
        f.setTextDirection(View.TEXT_DIRECTION_LTR);
        f.setBackgroundResource(R.drawable.bg_field);
        f.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        if (value > 0) f.setText(Money.editText(value));
        return f;
    }

    private void scenarioDialog() {
        List<Models.Category> cats = repo.categories("expense", false);
        // names is indexed in parallel with cats, so the clicked index i maps straight back to
        // cats.get(i).
        String[] names = new String[cats.size()];
        for (int i = 0; i < cats.size(); i++) names[i] = cats.get(i).name;
        new AlertDialog.Builder(act).setTitle("اختر الفئة")
                .setItems(names, (d, i) -> {
                    Models.Category cat = cats.get(i);
                    String[] pctLabels = {"١٠٪", "٢٠٪", "٣٠٪", "٥٠٪"};
                    // pcts runs in parallel with pctLabels: picking index 1 passes 20 to
                    // showScenario.
                    int[] pcts = {10, 20, 30, 50};
                    new AlertDialog.Builder(act).setTitle("نسبة التخفيض في «" + cat.name + "»")
                            .setItems(pctLabels, (d2, j) -> showScenario(cat, pcts[j])).show();
                }).show();
    }

    private void showScenario(Models.Category cat, int pct) {
        // The result array is read by position as category spend, amount freed per month, new
        // surplus and year-end savings, in that order.
        long[] r = repo.analysis().scenario(year, month, cat.id, pct);
        long catSpend = r[0], freed = r[1], newSurplus = r[2], yearEnd = r[3];

        LinearLayout body = Ui.column(act);
        int pad = Ui.dp(act, 8);
        body.setPadding(pad, pad, pad, pad);
        body.addView(Ui.text(act, "لو قللت «" + cat.name + "» بنسبة " + pct + "%", 13.5f,
                R.attr.c_text, true));
        body.addView(detailRow("إنفاقك الحالي في الفئة", money(catSpend)));
        body.addView(detailRow("المبلغ اللي هتوفره شهريًا", money(freed)));
        body.addView(detailRow("الفائض المتوقع بعد التخفيض", money(newSurplus)));
        body.addView(detailRow("مدخرات متوقعة بنهاية السنة", money(yearEnd)));
        // Whether the category has recorded spending (catSpend is zero or not) decides which of
        // the two explanatory captions appears under the figures.
        body.addView(caption(catSpend == 0
                ? "مفيش إنفاق مسجّل في الفئة دي الشهر ده، فالحساب اتعمل على متوسط آخر ٣ أشهر."
                : "الحساب على إنفاقك الفعلي في الفئة، وده تقدير مش وعد."));
        new AlertDialog.Builder(act).setTitle("نتيجة السيناريو").setView(body)
                .setPositiveButton("تمام", null).show();
    }
}
