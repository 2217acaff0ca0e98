/*
 * Shows the list of recurring income and expense rules and lets the user create, edit, pause,
 * resume or delete them, or generate due transactions on demand. build() reads the rules from the
 * inherited repo once and turns each one into a card with its own edit, toggle and delete
 * handlers. Each handler calls a repo method and then act.reload(), so the screen is rebuilt from
 * fresh data rather than patched in place. ruleDialog() serves both creating (null argument) and
 * editing (an existing rule), and keeps its form state in one-element arrays that the chip, picker
 * and save handlers share.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.Dates;
import com.melmevan.data.Models;
import com.melmevan.data.Money;
import com.melmevan.data.Repo;

import java.time.LocalDate;
import java.util.List;

/**
 * شاشة العمليات المتكررة — إنشاء/تعديل/إيقاف/حذف القواعد، وزر تشغيل المُستحقّ يدويًا.
 */
public class RecurringScreen extends Screen {

    /**
     * The activity is passed to Screen, which supplies the act, repo, toast and layout helpers
     * used below.
     */
    public RecurringScreen(MainActivity act) { super(act); }

    /**
     * The page is a fixed top bar over a scrolling body: the run-now button, a caption, and then
     * either an empty state or one card per rule.
     */
    @Override public View build() {
        LinearLayout page = page();

        page.addView(topBar("العمليات المتكررة",
                "تُسجَّل تلقائيًا في موعدها",
                iconAction(R.drawable.ic_add, v -> ruleDialog(null)), null));

        LinearLayout body = content();
        // The rules are read once per build, so the cards show the state at build time until
        // act.reload() runs again.
        List<Models.Recurring> rules = repo.recurringRules();

        TextView run = Ui.button(act, "تشغيل المستحق الآن", R.drawable.bg_btn_ghost, R.attr.c_text);
        run.setOnClickListener(v -> {
            // generateDue() returns how many transactions it created; zero picks the "nothing due"
            // message instead of the count.
            int n = repo.generateDue();
            toast(n == 0 ? "لا يوجد استحقاق جديد" : "تم إنشاء " + n + " حركة");
            // Reload even when n is zero, since generation may have changed rule fields such as
            // the next due date or the generated count.
            act.reload();
        });
        body.addView(run);
        body.addView(caption("التطبيق ينشئ الحركة مرة واحدة لكل موعد، حتى لو فتحت التطبيق أكثر من مرة."));

        if (rules.isEmpty()) {
            body.addView(Ui.emptyState(act, R.drawable.ic_repeat,
                    "لا توجد عمليات متكررة",
                    "أضف الراتب أو الإيجار أو الاشتراك ليُسجَّل تلقائيًا كل شهر."));
        } else {
            body.addView(sectionTitle("القواعد"));
            for (Models.Recurring r : rules) {
                LinearLayout card = Ui.card(act);
                LinearLayout head = Ui.row(act, Gravity.CENTER_VERTICAL);
                LinearLayout info = Ui.column(act);
                // The title falls back from a non-empty description to the category name, then to
                // a generic label, so a rule with neither still gets a visible title.
                String title = r.description != null && !r.description.isEmpty()
                        ? r.description : (r.categoryName != null ? r.categoryName : "عملية متكررة");
                info.addView(Ui.text(act, title, 14.5f, R.attr.c_text, true));
                info.addView(Ui.text(act, Repo.frequencyLabel(r.frequency)
                                + " · " + (r.accountName != null ? r.accountName : "—")
                                + " · أُنشئت " + r.generatedCount + " مرة",
                        11.5f, R.attr.c_text_muted, false));
                // Zero width with weight 1 lets the info column take the space left after the
                // amount, keeping the amount at the row's edge.
                info.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                head.addView(info);
                // Only the type "income" gets a plus sign and the income colour; any other type
                // value is shown as an expense.
                head.addView(Ui.number(act,
                        (r.type.equals("income") ? "+" : "-") + plain(r.amount), 14,
                        r.type.equals("income") ? R.attr.c_income : R.attr.c_expense));
                card.addView(head);

                LinearLayout meta = Ui.row(act, Gravity.CENTER_VERTICAL);
                TextView status = Ui.chip(act, r.active ? "نشطة" : "موقوفة", r.active);
                // The status chip only shows state; without this it would react to touches like
                // the type and frequency chips in the dialog.
                status.setClickable(false);
                meta.addView(status);
                // An inactive rule shows a stopped notice instead of a due date, because its next
                // due date would not produce anything.
                TextView nd = Ui.text(act,
                        r.active ? ("الاستحقاق القادم: " + Dates.relativeDay(r.nextDueAt)) : "متوقفة — لن تُنشئ حركات",
                        11.5f, R.attr.c_text_muted, false);
                Ui.margin(nd, 8, 0, 0, 0);
                meta.addView(nd);
                Ui.margin(meta, 0, 10, 0, 0);
                card.addView(meta);

                LinearLayout actions = Ui.row(act, Gravity.CENTER_VERTICAL);
                TextView edit = Ui.button(act, "تعديل", R.drawable.bg_btn_ghost, R.attr.c_text);
                // Each lambda captures its own loop variable r, so every card's buttons act on
                // that card's rule.
                edit.setOnClickListener(v -> ruleDialog(r));
                actions.addView(edit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                TextView toggle = Ui.button(act, r.active ? "إيقاف" : "استئناف",
                        R.drawable.bg_btn_ghost, R.attr.c_text);
                // The toggle and delete buttons get separate params objects, each with weight 1
                // and an 8dp start margin, so the three buttons share the row equally.
                LinearLayout.LayoutParams toggleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                toggleLp.setMarginStart(Ui.dp(act, 8));
                toggle.setOnClickListener(v -> {
                    // r is not updated here, so r.active still holds the old value; the toast
                    // wording below relies on that, and the reload rebuilds the card from the new
                    // value.
                    repo.setRecurringActive(r.id, !r.active);
                    toast(r.active ? "تم الإيقاف" : "تم الاستئناف");
                    act.reload();
                });
                actions.addView(toggle, toggleLp);
                TextView del = Ui.button(act, "حذف", R.drawable.bg_btn_ghost, R.attr.c_expense);
                LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                deleteLp.setMarginStart(Ui.dp(act, 8));
                // Deleting asks for confirmation first; only the positive button calls
                // deleteRecurring, and cancel just closes the dialog.
                del.setOnClickListener(v -> new AlertDialog.Builder(act)
                        .setTitle("حذف القاعدة")
                        .setMessage("ستتوقف الحركات التلقائية، وستبقى الحركات التي أُنشئت سابقًا في السجل.")
                        .setPositiveButton("حذف", (d, w) -> {
                            repo.deleteRecurring(r.id);
                            toast("تم حذف القاعدة");
                            act.reload();
                        }).setNegativeButton("إلغاء", null).show());
                actions.addView(del, deleteLp);
                Ui.margin(actions, 0, 12, 0, 0);
                card.addView(actions);

                Ui.margin(card, 0, 0, 0, 10);
                body.addView(card);
            }
        }
        page.addView(scroller(body));
        return page;
    }

    /** إنشاء/تعديل قاعدة. التكرار: daily/weekly/monthly/yearly. */
    private void ruleDialog(Models.Recurring existing) {
        // One form serves both modes: with existing null every field starts empty or at a
        // default, otherwise it is pre-filled from the rule.
        LinearLayout form = Ui.column(act);
        int p = Ui.dp(act, 8);
        form.setPadding(p, p, p, p);

        // One-element arrays hold state that lambdas must change, because Java lambdas can only
        // capture effectively final locals.
        String[] type = { existing == null ? "expense" : existing.type };
        Long[] catId = { existing == null ? null : existing.categoryId };
        Long[] accId = { existing == null ? null : existing.accountId };
        String[] freq = { existing == null ? "monthly" : existing.frequency };
        // New rules default to an expense, repeating monthly, starting at the start of today, with
        // no category or account.
        long[] startAt = { existing == null ? Dates.todayStart() : existing.startDate };

        // صف اختيار النوع (مصروف/إيراد).
        LinearLayout typeRow = Ui.row(act, Gravity.CENTER_VERTICAL);
        form.addView(typeRow);

        EditText amt = new EditText(act);
        amt.setHint("المبلغ");
        amt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amt.setTextDirection(View.TEXT_DIRECTION_LTR);
        amt.setBackgroundResource(R.drawable.bg_field);
        amt.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        if (existing != null) amt.setText(Money.editText(existing.amount));
        Ui.margin(amt, 0, 8, 0, 0);
        form.addView(amt);

        EditText desc = new EditText(act);
        desc.setHint("الوصف (مثال: إيجار الشقة)");
        desc.setBackgroundResource(R.drawable.bg_field);
        desc.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        if (existing != null) desc.setText(existing.description);
        Ui.margin(desc, 0, 8, 0, 0);
        form.addView(desc);

        TextView catPick = Ui.text(act, "الفئة: —", 13, R.attr.c_text, false);
        catPick.setBackgroundResource(R.drawable.bg_field);
        catPick.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        catPick.setClickable(true);
        Ui.margin(catPick, 0, 8, 0, 0);
        form.addView(catPick);

        TextView accPick = Ui.text(act, "الحساب: —", 13, R.attr.c_text, false);
        accPick.setBackgroundResource(R.drawable.bg_field);
        accPick.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        accPick.setClickable(true);
        Ui.margin(accPick, 0, 8, 0, 0);
        form.addView(accPick);

        HorizontalScrollView freqScroll = new HorizontalScrollView(act);
        freqScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout freqRow = Ui.row(act, Gravity.CENTER_VERTICAL);
        freqScroll.addView(freqRow);
        Ui.margin(freqScroll, 0, 8, 0, 0);
        form.addView(freqScroll);

        TextView startBtn = Ui.text(act, "البداية: " + Dates.longDate(startAt[0]), 13, R.attr.c_text, false);
        startBtn.setBackgroundResource(R.drawable.bg_field);
        startBtn.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        startBtn.setClickable(true);
        Ui.margin(startBtn, 0, 8, 0, 0);
        form.addView(startBtn);

        // The Runnable is stored in an array so the chip listeners created inside it can call
        // render again after changing the state.
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            // Both chip rows are cleared and rebuilt on each render, so the highlighted chip
            // always matches type[0] and freq[0].
            typeRow.removeAllViews();
            String[] typeLabels = { "مصروف", "إيراد" };
            String[] typeValues = { "expense", "income" };
            for (int i = 0; i < typeLabels.length; i++) {
                boolean on = typeValues[i].equals(type[0]);
                TextView c = Ui.chip(act, typeLabels[i], on);
                Ui.margin(c, 0, 0, 6, 0);
                String value = typeValues[i];
                // Changing the type clears the chosen category, because the category picker lists
                // categories filtered by type and the old choice could belong to the other type.
                c.setOnClickListener(v -> { type[0] = value; catId[0] = null; catPick.setText("الفئة: —"); render[0].run(); });
                typeRow.addView(c);
            }
            freqRow.removeAllViews();
            String[] freqLabels = { "يوميًا", "أسبوعيًا", "شهريًا", "سنويًا" };
            String[] freqValues = { "daily", "weekly", "monthly", "yearly" };
            for (int i = 0; i < freqLabels.length; i++) {
                boolean on = freqValues[i].equals(freq[0]);
                TextView c = Ui.chip(act, freqLabels[i], on);
                Ui.margin(c, 0, 0, 6, 0);
                String value = freqValues[i];
                c.setOnClickListener(v -> { freq[0] = value; render[0].run(); });
                freqRow.addView(c);
            }
            // The category and account labels are looked up again on every render, so they follow
            // catId and accId after a pick or a type change.
            Models.Category cat = catId[0] == null ? null : repo.category(catId[0]);
            catPick.setText("الفئة: " + (cat == null ? "—" : cat.name));
            Models.Account acc = accId[0] == null ? null : repo.account(accId[0]);
            accPick.setText("الحساب: " + (acc == null ? "—" : acc.name));
        };
        // The first render fills the chips and labels, including the stored category and account
        // when editing.
        render[0].run();

        catPick.setOnClickListener(v -> {
            // The picker lists categories for the currently selected type, so choosing a type
            // first limits which categories can be picked.
            List<Models.Category> cats = repo.categories(type[0], false);
            String[] items = new String[cats.size()];
            for (int i = 0; i < cats.size(); i++) items[i] = cats.get(i).name;
            new AlertDialog.Builder(act).setTitle("الفئة")
                    .setItems(items, (d, which) -> { catId[0] = cats.get(which).id; render[0].run(); })
                    .show();
        });
        accPick.setOnClickListener(v -> {
            List<Models.Account> accs = repo.accounts(false);
            String[] items = new String[accs.size()];
            for (int i = 0; i < accs.size(); i++) items[i] = accs.get(i).name;
            new AlertDialog.Builder(act).setTitle("الحساب")
                    .setItems(items, (d, which) -> { accId[0] = accs.get(which).id; render[0].run(); })
                    .show();
        });
        startBtn.setOnClickListener(v -> {
            // DatePickerDialog uses zero-based months while LocalDate uses 1 to 12; a start on
            // March 5 opens with month 2, and picking it gives back m = 2, which becomes
            // LocalDate.of(y, 3, 5).
            LocalDate choice = Dates.toLocalDate(startAt[0]);
            DatePickerDialog dp = new DatePickerDialog(act, (view, y, m, d) -> {
                // The picked date is stored as the start of that day, like the todayStart()
                // default.
                startAt[0] = Dates.startOfDay(LocalDate.of(y, m + 1, d));
                startBtn.setText("البداية: " + Dates.longDate(startAt[0]));
            }, choice.getYear(), choice.getMonthValue() - 1, choice.getDayOfMonth());
            dp.show();
        });

        // The save button gets a null listener here and is wired up in the show listener, because
        // a builder-set button always closes the dialog, while a direct click listener leaves it
        // open when validation fails.
        AlertDialog ad = new AlertDialog.Builder(act)
                .setTitle(existing == null ? "عملية متكررة جديدة" : "تعديل العملية المتكررة")
                .setView(form)
                .setPositiveButton("حفظ", null)
                .setNegativeButton("إلغاء", null).create();
        // The positive button only exists once the dialog is shown, so the listener is attached
        // from onShow.
        ad.setOnShowListener(dlg -> ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            long amount;
            // Unparseable input is reported and the dialog stays open; the checks then run in
            // order: amount greater than zero, category chosen, account chosen, each stopping at
            // the first failure.
            try { amount = Money.parse(amt.getText().toString()); }
            catch (RuntimeException ex) { toast("أدخل مبلغًا صحيحًا"); return; }
            if (amount <= 0) { toast("المبلغ يجب أن يكون أكبر من صفر"); return; }
            if (catId[0] == null) { toast("اختر الفئة"); return; }
            if (accId[0] == null) { toast("اختر الحساب"); return; }
            try {
                // A new rule is built from the form state; editing writes the same fields onto the
                // existing object before updateRecurring.
                if (existing == null) {
                    Models.Recurring r = new Models.Recurring();
                    r.type = type[0];
                    r.amount = amount;
                    r.categoryId = catId[0];
                    r.accountId = accId[0];
                    r.description = desc.getText().toString();
                    r.frequency = freq[0];
                    r.startDate = startAt[0];
                    repo.createRecurring(r);
                    toast("تمت إضافة العملية المتكررة");
                } else {
                    existing.type = type[0];
                    existing.amount = amount;
                    existing.categoryId = catId[0];
                    existing.accountId = accId[0];
                    existing.description = desc.getText().toString();
                    existing.frequency = freq[0];
                    // Since the start date is also copied into the next due date, saving an edit
                    // makes the rule due again from the chosen start date.
                    existing.nextDueAt = startAt[0]; // إعادة ضبط الاستحقاق القادم عند التعديل
                    existing.startDate = startAt[0];
                    repo.updateRecurring(existing);
                    toast("تم حفظ التعديل");
                }
                // The dialog closes and the screen reloads only after a successful save; a save
                // exception skips both and shows its message while the form stays open.
                ad.dismiss();
                act.reload();
            } catch (RuntimeException ex) {
                toast("تعذّر الحفظ: " + ex.getMessage());
            }
        }));
        ad.show();
    }
}
