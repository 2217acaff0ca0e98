/*
 * Builds the savings-goals list screen and, in a nested class, the detail screen for one goal,
 * reading everything from repo.savings() and repo.accounts(). The list shows total saved against
 * total target, then one card per goal, and tapping a card pushes the detail screen by id. The
 * create/edit dialog and the deposit/withdraw dialog keep picked values in one-element arrays that
 * their lambdas capture. Each dialog validates in a positive-button listener attached after
 * showing, and calls act.reload() only after a successful save so the screens rebuild from the
 * repository.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melmevan.R;
import com.melmevan.data.Dates;
import com.melmevan.data.Money;
import com.melmevan.data.Savings;

import java.time.LocalDate;

/** Savings goals: money allocated internally, counted as neither income nor expense;
 *  progress tracking, monthly planning, deposit/withdraw. */
public class SavingsScreen extends Screen {

    public SavingsScreen(MainActivity act) { super(act); }

    @Override
    public View build() {
        // Every call rebuilds the whole view tree and re-queries the repository, which is how
        // act.reload() brings in changes made by the dialogs.
        var root = page();
        root.addView(topBar("أهداف الادخار", "المال المخصص لأهدافك",
                iconAction(R.drawable.ic_add, v -> goalDialog(null)), backButton()));
        var body = content();

        var savings = repo.savings();
        var goals = savings.goals(false);
        long totalSaved = savings.totalSaved();
        long totalTarget = savings.totalTarget();

        // Overall summary
        var summary = Ui.card(act);
        summary.addView(Ui.text(act, "إجمالي المدخر في الأهداف", 12.5f, R.attr.c_text_muted, false));
        summary.addView(Ui.number(act, money(totalSaved), 24f, R.attr.c_income));
        // The guard keeps a zero target from dividing by zero. Casting to float first avoids long
        // division, so saved 1500 over target 6000 gives 0.25 instead of 0.
        if (totalTarget > 0) {
            summary.addView(caption("من أصل " + money(totalTarget) + " مستهدفة"));
            var bar = new Charts.Progress(act, (float) totalSaved / totalTarget, R.attr.c_income);
            Ui.margin(bar, 0, 8, 0, 0);
            summary.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        summary.addView(caption("التخصيص لهدف حركة داخلية: لا يُحتسب دخلًا ولا مصروفًا."));
        body.addView(summary);

        // With no goals, the screen offers a create button instead of a goal list. The top-bar add
        // action opens the same dialog in either case.
        if (goals.isEmpty()) {
            body.addView(Ui.emptyState(act, R.drawable.ic_wallet, "لا توجد أهداف بعد",
                    "أضف هدفًا (سيارة، سفر، صندوق طوارئ) وابدأ تسجيل الإيداعات."));
            var add = Ui.button(act, "＋ هدف جديد", R.drawable.bg_btn_primary, R.attr.c_on_primary);
            add.setOnClickListener(v -> goalDialog(null));
            Ui.margin(add, 0, 8, 0, 0);
            body.addView(add);
        } else {
            body.addView(sectionTitle("أهدافك"));
            for (var g : goals) body.addView(goalCard(g));
        }

        root.addView(scroller(body));
        return root;
    }

    private View goalCard(Savings.Goal g) {
        var card = Ui.card(act);
        var head = Ui.row(act, Gravity.CENTER_VERTICAL);
        var name = Ui.text(act, g.name, 15f, R.attr.c_text, true);
        // Zero width with weight 1 makes the name take all the free space, which pushes the
        // percentage to the row's end.
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(name);
        head.addView(Ui.text(act, g.percent() + "%", 13f, R.attr.c_income, true));
        card.addView(head);

        card.addView(Ui.number(act, money(g.saved) + " / " + money(g.target), 13.5f, R.attr.c_text));
        // This uses the same zero-target guard as the summary bar, applied per goal.
        var bar = new Charts.Progress(act, g.target <= 0 ? 0f : (float) g.saved / g.target, R.attr.c_income);
        Ui.margin(bar, 0, 6, 0, 6);
        card.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        StringBuilder foot = new StringBuilder("المتبقي " + money(g.remaining()));
        // A positive month count shows the monthly plan. If the count is not positive and a target
        // date is set, the footer says the deadline has passed. With neither, only the remaining
        // amount is shown.
        int months = repo.savings().monthsLeft(g);
        if (months > 0) {
            foot.append(" · ").append(months).append(" شهر متبقية · ")
                .append("ادخر ").append(money(repo.savings().requiredMonthly(g))).append(" شهريًا");
        } else if (g.targetDate != null) {
            foot.append(" · الموعد فات");
        }
        card.addView(Ui.text(act, foot.toString(), 11.5f, R.attr.c_text_muted, false));

        card.setClickable(true);
        // Only the id is passed, so the detail screen re-reads the goal on every build and can
        // notice that it was deleted.
        card.setOnClickListener(v -> act.push(new GoalDetailScreen(act, g.id)));
        Ui.margin(card, 0, 0, 0, 8);
        return card;
    }

    /* ── Goal create/edit ─────────────────────────────────────────── */

    private void goalDialog(Savings.Goal existing) {
        var form = Ui.column(act);
        int p = Ui.dp(act, 8);
        form.setPadding(p, p, p, p);

        var name = new EditText(act);
        name.setHint("اسم الهدف (مثال: سيارة، سفر)");
        name.setBackgroundResource(R.drawable.bg_field);
        name.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        if (existing != null) name.setText(existing.name);
        form.addView(name);

        var amount = new EditText(act);
        amount.setHint("المبلغ المستهدف (" + Money.symbol(act.currency()) + ")");
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setTextDirection(View.TEXT_DIRECTION_LTR);
        amount.setBackgroundResource(R.drawable.bg_field);
        amount.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        if (existing != null) amount.setText(Money.editText(existing.target));
        Ui.margin(amount, 0, 8, 0, 0);
        form.addView(amount);

        // Optional target date
        final Long[] dateMs = {existing == null ? null : existing.targetDate};
        var dateBtn = Ui.text(act, "الموعد المستهدف: "
                + (dateMs[0] == null ? "بدون موعد" : Dates.longDate(dateMs[0])), 13f, R.attr.c_text, false);
        dateBtn.setBackgroundResource(R.drawable.bg_field);
        dateBtn.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        Ui.margin(dateBtn, 0, 8, 0, 0);
        form.addView(dateBtn);
        dateBtn.setOnClickListener(v -> {
            // With no date chosen yet, the picker opens six months from today.
            LocalDate seed = dateMs[0] != null ? Dates.toLocalDate(dateMs[0]) : Dates.today().plusMonths(6);
            new DatePickerDialog(act, (dp, y, m, d) -> {
                // DatePickerDialog months are zero-based, hence m + 1 here and getMonthValue() - 1
                // when seeding. Picking March gives m = 2, which becomes month 3. The stored value
                // is the start of that day.
                dateMs[0] = Dates.startOfDay(LocalDate.of(y, m + 1, d));
                dateBtn.setText("الموعد المستهدف: " + Dates.longDate(dateMs[0]));
            }, seed.getYear(), seed.getMonthValue() - 1, seed.getDayOfMonth()).show();
        });

        // Optional separate savings account for the goal
        final Long[] accId = {existing == null ? null : existing.accountId};
        var accBtn = Ui.text(act, "حساب الادخار: " + (accId[0] == null ? "بدون (تخصيص داخل نفس الحساب)" : nameOfAccount(accId[0])),
                13f, R.attr.c_text, false);
        accBtn.setBackgroundResource(R.drawable.bg_field);
        accBtn.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        Ui.margin(accBtn, 0, 8, 0, 0);
        form.addView(accBtn);
        accBtn.setOnClickListener(v -> {
            var accounts = repo.accounts(false);
            // Slot 0 is the "no separate account" choice, so the array is one longer than the
            // account list, and pick w maps to accounts.get(w - 1).
            var names = new String[accounts.size() + 1];
            names[0] = "بدون حساب منفصل";
            for (int i = 0; i < accounts.size(); i++) names[i + 1] = accounts.get(i).name;
            new AlertDialog.Builder(act).setTitle("حساب الادخار")
                .setItems(names, (d, w) -> {
                    accId[0] = w == 0 ? null : accounts.get(w - 1).id;
                    accBtn.setText("حساب الادخار: " + (accId[0] == null ? "بدون (تخصيص داخل نفس الحساب)" : nameOfAccount(accId[0])));
                }).show();
        });

        // The positive button gets a null listener here and a real one in onShow. A plain
        // AlertDialog button closes the dialog on any tap, and its button only exists once shown,
        // so overriding it then keeps the dialog open when validation fails.
        var dlg = new AlertDialog.Builder(act)
                .setTitle(existing == null ? "هدف ادخار جديد" : "تعديل الهدف")
                .setView(form).setPositiveButton("حفظ", null).setNegativeButton("إلغاء", null).create();
        dlg.setOnShowListener(x -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The checks run in order: non-empty trimmed name, then a parsable amount, then an
            // amount above zero. Each failure shows a toast and returns, leaving the dialog open.
            String n = name.getText().toString().trim();
            if (n.isEmpty()) { toast("اكتب اسم الهدف"); return; }
            long target;
            try { target = Money.parse(amount.getText().toString()); }
            catch (RuntimeException e) { toast("أدخل مبلغًا صحيحًا"); return; }
            // This rejects input such as "0", which parses but would leave a goal with nothing to
            // reach.
            if (target <= 0) { toast("المبلغ يجب أن يكون أكبر من صفر"); return; }
            try {
                // Only a new goal gets a start date (today). An edit leaves the existing start
                // date and saved amount as they are.
                if (existing == null) {
                    var g = new Savings.Goal();
                    g.name = n; g.target = target; g.startDate = Dates.todayStart();
                    g.targetDate = dateMs[0]; g.accountId = accId[0];
                    repo.savings().create(g);
                    toast("تم إنشاء الهدف");
                } else {
                    existing.name = n; existing.target = target;
                    existing.targetDate = dateMs[0]; existing.accountId = accId[0];
                    repo.savings().update(existing);
                    toast("تم حفظ التعديل");
                }
                // Dismissing and reloading happen only after create or update returns. On an
                // exception the form stays open with its input kept.
                dlg.dismiss(); act.reload();
            } catch (RuntimeException e) {
                toast("تعذّر الحفظ: " + e.getMessage());
            }
        }));
        dlg.show();
    }

    /**
     * Shows a dash when the id no longer resolves to an account.
     */
    private String nameOfAccount(long id) {
        var a = repo.account(id);
        return a == null ? "—" : a.name;
    }

    /* ── Goal detail: progress + contribution log ─────────────────── */

    public class GoalDetailScreen extends Screen {
        private final long goalId;
        public GoalDetailScreen(MainActivity a, long goalId) { super(a); this.goalId = goalId; }

        @Override
        public View build() {
            var sv = repo.savings();
            var g = sv.goal(goalId);
            var root = page();
            // A missing goal gets a plain page with a back button and no edit action.
            if (g == null) {
                root.addView(topBar("الهدف", null, null, backButton()));
                root.addView(Ui.emptyState(act, R.drawable.ic_info, "الهدف غير موجود", "ربما تم حذفه."));
                return root;
            }
            root.addView(topBar(g.name, g.percent() + "% مكتمل", iconAction(R.drawable.ic_edit,
                    v -> editGoal(g)), backButton()));
            var body = content();

            var card = Ui.card(act);
            card.addView(Ui.number(act, money(g.saved), 26f, R.attr.c_income));
            card.addView(Ui.text(act, "من أصل " + money(g.target), 12.5f, R.attr.c_text_muted, false));
            var bar = new Charts.Progress(act, g.target <= 0 ? 0f : (float) g.saved / g.target, R.attr.c_income);
            Ui.margin(bar, 0, 10, 0, 8);
            card.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            card.addView(detailRow("المتبقي", money(g.remaining())));
            // This uses the same positive-month rule as the list card, but adds no overdue note.
            // The target date, if any, gets its own row below.
            int months = sv.monthsLeft(g);
            if (months > 0) {
                card.addView(detailRow("المدة المتبقية", months + " شهر"));
                card.addView(detailRow("المطلوب شهريًا", money(sv.requiredMonthly(g))));
            }
            if (g.targetDate != null) card.addView(detailRow("الموعد المستهدف", Dates.longDate(g.targetDate)));
            // The linked account is looked up at build time, so a missing account shows a dash.
            if (g.accountId != null) {
                var acc = repo.account(g.accountId);
                card.addView(detailRow("حساب الادخار", acc == null ? "—" : acc.name));
            }
            body.addView(card);

            // Deposit / withdraw buttons
            var actions = Ui.row(act, Gravity.CENTER_VERTICAL);
            var dep = Ui.button(act, "＋ إيداع", R.drawable.bg_btn_income, R.attr.c_on_primary);
            dep.setOnClickListener(v -> entryDialog(g, true));
            actions.addView(dep, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            var wd = Ui.button(act, "− سحب", R.drawable.bg_btn_ghost, R.attr.c_text);
            var wlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            wlp.setMarginStart(Ui.dp(act, 8));
            wd.setOnClickListener(v -> entryDialog(g, false));
            actions.addView(wd, wlp);
            Ui.margin(actions, 0, 12, 0, 0);
            body.addView(actions);

            // Contribution log
            body.addView(sectionTitle("سجل الحركات"));
            var entries = sv.entries(goalId);
            if (entries.isEmpty()) {
                body.addView(Ui.emptyState(act, R.drawable.ic_list, "لا توجد إيداعات بعد",
                        "اضغط «إيداع» لتسجيل أول مبلغ في الهدف."));
            } else {
                for (var e : entries) {
                    var row = Ui.row(act, Gravity.CENTER_VERTICAL);
                    row.setBackgroundResource(R.drawable.bg_card);
                    int pp = Ui.dp(act, 12);
                    row.setPadding(pp, pp, pp, pp);
                    var left = Ui.column(act);
                    // The sign of the amount picks the label. Positive amounts read as deposits
                    // and everything else as withdrawals, so a zero amount would show as a
                    // withdrawal. Only positive amounts get a leading "+".
                    left.addView(Ui.text(act, e.amount > 0 ? "إيداع" : "سحب", 13f, R.attr.c_text, true));
                    left.addView(Ui.text(act, Dates.longDate(e.occurredAt)
                            + (e.note == null ? "" : " · " + e.note), 11.5f, R.attr.c_text_muted, false));
                    left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    row.addView(left);
                    row.addView(Ui.number(act, (e.amount > 0 ? "+" : "") + plain(e.amount), 13f,
                            e.amount > 0 ? R.attr.c_income : R.attr.c_expense));
                    Ui.margin(row, 0, 0, 0, 6);
                    body.addView(row);
                }
            }

            // Delete goal (its log goes; linked transactions stay)
            var del = Ui.button(act, "حذف الهدف", R.drawable.bg_btn_ghost, R.attr.c_expense);
            // The delete runs only after confirmation, then act.back() leaves this screen because
            // it would now show the not-found page.
            del.setOnClickListener(v -> new AlertDialog.Builder(act)
                    .setTitle("حذف الهدف")
                    .setMessage("سيُحذف الهدف وسجل إيداعاته. الحركات المالية المرتبطة تبقى في سجل الحركات.")
                    .setPositiveButton("حذف", (d, w) -> { repo.savings().delete(goalId); toast("تم حذف الهدف"); act.back(); })
                    .setNegativeButton("إلغاء", null).show());
            Ui.margin(del, 0, 14, 0, 0);
            body.addView(del);

            root.addView(scroller(body));
            return root;
        }

        /**
         * Reuses the list screen's dialog. Its successful save mutates g and triggers a reload
         * that rebuilds this screen.
         */
        private void editGoal(Savings.Goal g) { goalDialog(g); }

        private void entryDialog(Savings.Goal g, boolean deposit) {
            var form = Ui.column(act);
            int p = Ui.dp(act, 8);
            form.setPadding(p, p, p, p);

            var amount = new EditText(act);
            amount.setHint("المبلغ");
            amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            amount.setTextDirection(View.TEXT_DIRECTION_LTR);
            amount.setBackgroundResource(R.drawable.bg_field);
            amount.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
            form.addView(amount);

            var note = new EditText(act);
            note.setHint("ملاحظة (اختياري)");
            note.setBackgroundResource(R.drawable.bg_field);
            note.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
            Ui.margin(note, 0, 8, 0, 0);
            form.addView(note);

            // Account: none by default when the goal has its own account, otherwise the first account
            final Long[] accId = {g.accountId != null ? null : firstAccountId()};
            var accBtn = Ui.text(act, "الحساب: " + (accId[0] == null ? "بدون" : nameOfAccount(accId[0])),
                    13f, R.attr.c_text, false);
            accBtn.setBackgroundResource(R.drawable.bg_field);
            accBtn.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
            Ui.margin(accBtn, 0, 8, 0, 0);
            form.addView(accBtn);
            // Unlike the goal dialog, this list has no "none" entry. Once an account is picked,
            // this dialog cannot set the value back to null.
            accBtn.setOnClickListener(v -> {
                var accounts = repo.accounts(false);
                String[] names = new String[accounts.size()];
                for (int i = 0; i < accounts.size(); i++) names[i] = accounts.get(i).name;
                new AlertDialog.Builder(act).setTitle("الحساب")
                        .setItems(names, (d, w) -> {
                            // Pick w indexes the account list directly, with no offset.
                            accId[0] = accounts.get(w).id;
                            accBtn.setText("الحساب: " + nameOfAccount(accId[0]));
                        }).show();
            });

            form.addView(caption(deposit
                    ? "الإيداع تخصيص داخلي أو تحويل لحساب الادخار، ولا يُحتسب مصروفًا."
                    : "السحب يعيد المال من الهدف، ولا يُحتسب إيرادًا."));

            var dlg = new AlertDialog.Builder(act)
                    .setTitle(deposit ? "إيداع في الهدف" : "سحب من الهدف")
                    .setView(form).setPositiveButton(deposit ? "إيداع" : "سحب", null)
                    .setNegativeButton("إلغاء", null).create();
            // This uses the same deferred positive-button pattern as goalDialog, so a bad amount
            // or a failed save keeps the dialog open.
            dlg.setOnShowListener(x -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                long amt;
                try { amt = Money.parse(amount.getText().toString()); }
                catch (RuntimeException e) { toast("أدخل مبلغًا صحيحًا"); return; }
                // Zero and negative amounts are rejected here. Whether an entry adds or removes
                // money is set by the deposit flag, not by the sign of the input.
                if (amt <= 0) { toast("المبلغ يجب أن يكون أكبر من صفر"); return; }
                try {
                    if (deposit) {
                        // Both deposit and withdraw record the entry at the start of today, with
                        // the note text as typed.
                        repo.savings().deposit(goalId, amt, Dates.todayStart(), note.getText().toString(), accId[0]);
                        toast("تم تسجيل الإيداع");
                    } else {
                        repo.savings().withdraw(goalId, amt, Dates.todayStart(), note.getText().toString(), accId[0]);
                        toast("تم تسجيل السحب");
                    }
                    dlg.dismiss(); act.reload();
                } catch (IllegalArgumentException e) {
                    toast("amount_exceeds_saved".equals(e.getMessage())
                            ? "المبلغ أكبر من المدخر في الهدف" : "تعذّر الحفظ: " + e.getMessage());
                } catch (RuntimeException e) {
                    toast("تعذّر الحفظ: " + e.getMessage());
                }
            }));
            dlg.show();
        }

        /**
         * Returns null when there are no accounts. Long.valueOf boxes the id for the nullable
         * array slot.
         */
        private Long firstAccountId() {
            var accounts = repo.accounts(false);
            return accounts.isEmpty() ? null : Long.valueOf(accounts.get(0).id);
        }
    }
}
