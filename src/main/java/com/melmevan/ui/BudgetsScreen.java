/*
 * Shows the budget for one selected month, held in the year and month fields, which start at
 * today's month. build reads the overall budget and spending from the reports object. It renders a
 * total card with a progress bar, the remaining or overrun amount and an optional alert, then a
 * card for each category line. It also offers to copy last month's budget when the previous month
 * has one and the selected month has none. shift, the copy button and a successful save each
 * change the selected month or the stored budgets and then call act.reload. editBudget writes one
 * amount, using category id 0 for the monthly total and a category's own id otherwise.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.Dates;
import com.melmevan.data.Models;
import com.melmevan.data.Money;
import com.melmevan.data.Reports;

import java.time.LocalDate;

/** Budgets screen: total monthly budget, per-category budgets, alerts. */
public class BudgetsScreen extends Screen {

    /**
     * The selected year and month are read by build and by the copy and edit handlers. The
     * constructor and shift always set the two together from a LocalDate, so they name a real
     * month.
     */
    private int year;
    private int month;

    public BudgetsScreen(MainActivity activity) {
        super(activity);
        LocalDate now = Dates.today();
        year = now.getYear();
        month = now.getMonthValue();
    }

    /**
     * Alerts default to on: when budget_alerts is unset the fallback "1" is returned, and any
     * stored value other than "1" turns alerts off.
     */
    private boolean alertsOn() {
        return "1".equals(repo.setting("budget_alerts", "1"));
    }

    @Override
    public View build() {
        LinearLayout screen = page();
        screen.addView(topBar("الميزانية", Dates.monthTitle(year, month), null, backButton()));
        LinearLayout content = content();

        Reports rep = repo.reports();

        // month switcher
        LinearLayout nav = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView prev = Ui.chip(act, "‹ السابق", false);
        prev.setOnClickListener(v -> shift(-1));
        nav.addView(prev);
        TextView title = Ui.text(act, Dates.monthTitle(year, month), 14.5f, R.attr.c_text, true);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(title);
        TextView next = Ui.chip(act, "التالي ›", false);
        next.setOnClickListener(v -> shift(1));
        nav.addView(next);
        content.addView(nav);

        String monthKey = Reports.monthKey(year, month);
        // Category id 0L selects the overall monthly budget, the same id the total card's buttons
        // pass to editBudget.
        long totalBudget = rep.budget(monthKey, 0L);
        long totalSpent = rep.totalSpent(year, month);

        // total budget card
        LinearLayout card = Ui.card(act);
        card.addView(Ui.text(act, "الميزانية الكلية للشهر", 13, R.attr.c_text_muted, false));
        // A total of zero or less is treated as no budget. The card then shows only a prompt and a
        // button that opens the editor with an empty field, since current is not positive.
        if (totalBudget <= 0) {
            TextView hint = Ui.text(act, "لم تحدد ميزانية لهذا الشهر بعد.", 13.5f, R.attr.c_text, true);
            card.addView(hint);
            TextView set = Ui.button(act, "تحديد الميزانية", R.drawable.bg_btn_primary, R.attr.c_on_primary);
            set.setOnClickListener(v -> editBudget(0L, "الميزانية الكلية", totalBudget));
            Ui.margin(set, 0, 12, 0, 0);
            card.addView(set);
        } else {
            TextView amt = Ui.number(act, money(totalBudget), 24, R.attr.c_text);
            Ui.margin(amt, 0, 6, 0, 0);
            card.addView(amt);
            int pct = Reports.percent(totalSpent, totalBudget);
            LinearLayout line = Ui.row(act, Gravity.CENTER_VERTICAL);
            line.addView(Ui.text(act, "المصروف " + money(totalSpent), 12, R.attr.c_text_muted, false));
            TextView pctTv = Ui.text(act, pct + "%", 12,
                    Charts.budgetColor(totalSpent, totalBudget), true);
            pctTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            pctTv.setGravity(Gravity.END);
            line.addView(pctTv);
            Ui.margin(line, 0, 8, 0, 6);
            card.addView(line);
            // The fill ratio is spent over budget and is not capped here. For example, 1500 spent
            // of 1000 passes 1.5.
            card.addView(new Charts.Progress(act,
                    (float) totalSpent / totalBudget,
                    Charts.budgetColor(totalSpent, totalBudget)),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A negative remainder means overspending. For example, a budget of 1000 and spending
            // of 1250 give -250, shown with the overrun label as money(250) in the expense color.
            long remaining = totalBudget - totalSpent;
            TextView rem = Ui.text(act,
                    (remaining >= 0 ? "المتبقي " : "تجاوزت بـ ") + money(Math.abs(remaining)),
                    12.5f, remaining >= 0 ? R.attr.c_text_muted : R.attr.c_expense, false);
            Ui.margin(rem, 0, 8, 0, 0);
            card.addView(rem);
            // The warning appears only when alertLevel is positive and alerts are enabled. Its
            // text reuses the pct already shown on the line above.
            int level = Reports.alertLevel(totalSpent, totalBudget);
            if (level > 0 && alertsOn()) {
                TextView warn = Ui.text(act, Reports.alertText(level, pct), 12,
                        Charts.budgetColor(totalSpent, totalBudget), true);
                Ui.margin(warn, 0, 6, 0, 0);
                card.addView(warn);
            }
            TextView edit = Ui.button(act, "تعديل ميزانية الشهر", R.drawable.bg_btn_ghost, R.attr.c_text);
            edit.setOnClickListener(v -> editBudget(0L, "الميزانية الكلية", totalBudget));
            Ui.margin(edit, 0, 12, 0, 0);
            card.addView(edit);
        }
        content.addView(card);

        // copy from previous month
        int prevYear = month == 1 ? year - 1 : year;
        int prevMonth = month == 1 ? 12 : month - 1;
        String prevMonthKey = Reports.monthKey(prevYear, prevMonth);
        // The copy button appears only when hasBudget is true for the previous month's key and
        // false for the selected month's key.
        if (rep.hasBudget(prevMonthKey) && !rep.hasBudget(monthKey)) {
            TextView copy = Ui.button(act, "نسخ ميزانية الشهر السابق", R.drawable.bg_btn_ghost, R.attr.c_text);
            // The handler uses the two keys captured at build time, then reloads so the copied
            // amounts show.
            copy.setOnClickListener(v -> {
                rep.copyBudgetFrom(prevMonthKey, monthKey);
                toast("تم نسخ ميزانية الشهر السابق");
                act.reload();
            });
            Ui.margin(copy, 0, 10, 0, 0);
            content.addView(copy);
        }

        // category budgets
        content.addView(sectionTitle("ميزانية الفئات"));
        content.addView(caption("حدد مبلغًا لكل فئة. الفئات بدون مبلغ تظهر بمصروفها فقط."));
        // Lines flagged as total are skipped because the overall budget already has its own card
        // above.
        for (Models.BudgetLine line : rep.budgetLines(year, month)) {
            if (line.total) continue;
            content.addView(categoryLine(line));
        }

        screen.addView(scroller(content));
        return screen;
    }

    private void shift(int delta) {
        // Shift the selected month and rebuild the screen.
        LocalDate d = LocalDate.of(year, month, 1).plusMonths(delta);
        year = d.getYear();
        month = d.getMonthValue();
        act.reload();
    }

    /**
     * Builds one card per category. A tap opens editBudget with the category's id, name and
     * planned amount, so the field is prefilled when a plan exists.
     */
    private View categoryLine(Models.BudgetLine b) {
        LinearLayout card = Ui.card(act);
        LinearLayout head = Ui.row(act, Gravity.CENTER_VERTICAL);
        View dot = new View(act);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(Charts.parseColor(b.color));
        dot.setBackground(g);
        dot.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 10), Ui.dp(act, 10)));
        head.addView(dot);
        TextView name = Ui.text(act, b.name, 13.5f, R.attr.c_text, true);
        Ui.margin(name, 8, 0, 0, 0);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(name);
        head.addView(Ui.number(act, b.planned > 0 ? money(b.planned) : "بدون ميزانية",
                12.5f, b.planned > 0 ? R.attr.c_text : R.attr.c_text_muted));
        card.addView(head);

        // The remaining amount is appended only when the category has a positive plan. The text
        // turns to the expense color when remaining() is negative.
        TextView use = Ui.text(act,
                "المصروف " + money(b.spent) + (b.planned > 0 ? " · المتبقي " + money(b.remaining()) : ""),
                11.5f, (b.planned > 0 && b.remaining() < 0) ? R.attr.c_expense : R.attr.c_text_muted, false);
        Ui.margin(use, 0, 6, 0, 0);
        card.addView(use);
        // Categories without a positive plan get no bar and no warning, so the spent/planned
        // division never sees a zero plan.
        if (b.planned > 0) {
            Charts.Progress bar = new Charts.Progress(act, (float) b.spent / b.planned,
                    Charts.budgetColor(b.spent, b.planned));
            Ui.margin(bar, 0, 6, 0, 0);
            card.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The category warning needs a level of at least 1 and alerts turned on, the same
            // condition as level > 0 on the total card.
            if (alertsOn() && Reports.alertLevel(b.spent, b.planned) >= 1) {
                TextView warn = Ui.text(act, Reports.alertText(Reports.alertLevel(b.spent, b.planned),
                        Reports.percent(b.spent, b.planned)), 11.5f,
                        Charts.budgetColor(b.spent, b.planned), true);
                Ui.margin(warn, 0, 6, 0, 0);
                card.addView(warn);
            }
        }
        card.setClickable(true);
        card.setOnClickListener(v -> editBudget(b.categoryId, b.name, b.planned));
        Ui.margin(card, 0, 0, 0, 8);
        return card;
    }

    /**
     * categoryId is 0 for the monthly total and a category id otherwise. A positive current amount
     * is shown in the field through Money.editText.
     */
    private void editBudget(long categoryId, String name, long current) {
        LinearLayout f = Ui.column(act);
        int pad = Ui.dp(act, 8);
        f.setPadding(pad, pad, pad, pad);
        f.addView(Ui.text(act, name + " · " + Dates.monthTitle(year, month), 13, R.attr.c_text_muted, false));

        EditText amount = new EditText(act);
        amount.setHint("المبلغ (" + Money.symbol(act.currency()) + ")");
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Numeric input with a decimal flag. The text direction is forced left-to-right whatever
        // the surrounding layout direction.
        amount.setTextDirection(View.TEXT_DIRECTION_LTR);
        amount.setBackgroundResource(R.drawable.bg_field);
        amount.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        if (current > 0) amount.setText(Money.editText(current));
        Ui.margin(amount, 0, 8, 0, 0);
        f.addView(amount);
        f.addView(caption("اتركه فارغًا أو صفرًا لإلغاء ميزانية هذا البند."));

        // The positive button gets a null listener here and is wired in the show listener instead.
        // A builder listener would dismiss the dialog on every tap, whereas this way a failed save
        // keeps the dialog and the typed amount.
        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("تعديل الميزانية")
                .setView(f)
                .setPositiveButton("حفظ", null)
                .setNegativeButton("إلغاء", null)
                .create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String s = amount.getText().toString().trim();
                    // Blank input becomes 0 without being parsed, and an amount of 0 is reported
                    // to the user as cancelling this line's budget.
                    long cents = s.isEmpty() ? 0L : Money.parseOrZero(s);
                    try {
                        // The key is built from the fields at save time. Dismiss, toast and reload
                        // run only if setBudget does not throw; a RuntimeException leaves the
                        // dialog open and shows its message.
                        repo.reports().setBudget(Reports.monthKey(year, month), categoryId, cents);
                        dlg.dismiss();
                        toast(cents > 0 ? "تم حفظ الميزانية" : "تم إلغاء ميزانية البند");
                        act.reload();
                    } catch (RuntimeException e) {
                        toast("تعذّر الحفظ: " + e.getMessage());
                    }
                }));
        dlg.show();
    }
}
