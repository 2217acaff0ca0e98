/*
 * Lists debts for one direction at a time, either money owed to the user ("owed_to_me") or money
 * the user owes ("i_owe"), above a card with that direction's total, the amount still outstanding
 * and the amount already settled. The two tabs write the shared `direction` field and then call
 * act.reload(), and build() reads that field to choose the highlighted chip, the totals and the
 * list. Tapping a debt card pushes the inner DebtDetailScreen, which reads the debt again by id
 * and shows its payment history. From there the user can record a payment or delete the debt.
 * debtDialog both creates and edits a debt, and both dialogs check their input inside the
 * positive-button handler, so the dialog stays open until the input is valid.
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
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.Dates;
import com.melmevan.data.Debts;
import com.melmevan.data.Models;
import com.melmevan.data.Money;

import java.time.LocalDate;
import java.util.List;

/** قائمة الديون (لي عند غيري / عليّ لغيري) + تفاصيل كل دَين (المدفوع، المتبقي، شريط التقدم، سجل التحصيلات). */
public class DebtsScreen extends Screen {

    /**
     * Holds either "owed_to_me" or "i_owe". The tab click handlers set it before calling
     * act.reload(). It also gives a new debt its default direction in debtDialog.
     */
    private String direction = Debts.OWED_TO_ME; // التبويب المفتوح

    public DebtsScreen(MainActivity act) { super(act); }

    /**
     * Builds the list page from the repository's current state on every call, so a reload after a
     * tab switch or a save shows fresh totals.
     */
    @Override public View build() {
        LinearLayout root = page();
        root.addView(topBar("الديون والمستحقات", "أموال لك وأموال عليك",
                iconAction(R.drawable.ic_add, v -> debtDialog(null)), backButton()));

        LinearLayout body = content();
        Debts debts = repo.debts();

        // تبويبان: لي عند الناس / عليّ
        LinearLayout chips = Ui.row(act, Gravity.CENTER_VERTICAL);
        // A chip is drawn as selected only when its key equals the current `direction`, so exactly
        // one of the two tabs is highlighted.
        TextView owedChip = Ui.chip(act, "لي عند الناس", Debts.OWED_TO_ME.equals(direction));
        owedChip.setOnClickListener(v -> { direction = Debts.OWED_TO_ME; act.reload(); });
        chips.addView(owedChip);
        TextView oweChip = Ui.chip(act, "عليّ", Debts.I_OWE.equals(direction));
        Ui.margin(oweChip, 6, 0, 0, 0);
        oweChip.setOnClickListener(v -> { direction = Debts.I_OWE; act.reload(); });
        chips.addView(oweChip);
        body.addView(chips);

        boolean owedToMe = Debts.OWED_TO_ME.equals(direction);
        // The remaining total comes from Debts' own aggregate for the direction. The principal
        // total is summed here from the same direction's list, so the two figures can differ only
        // by what has been paid.
        long totalRemaining = owedToMe ? debts.totalOwedToMe() : debts.totalIOwe();
        long totalPrincipal = 0;
        for (Debts.Debt d : debts.debts(direction)) totalPrincipal += d.principal;

        LinearLayout summary = Ui.card(act);
        summary.addView(Ui.text(act, owedToMe ? "إجمالي المستحق لك" : "إجمالي المستحق عليك", 12.5f, R.attr.c_text_muted, false));
        summary.addView(Ui.number(act, money(totalRemaining), 24, owedToMe ? R.attr.c_income : R.attr.c_expense));
        // The settled figure is derived as principal minus remaining. For example, principals of
        // 1000 and 500 with 900 still remaining give "of 1500 · collected 600".
        summary.addView(caption("من أصل " + money(totalPrincipal)
                + " · " + (owedToMe ? "المحصّل " : "المسدَّد ")
                + money(totalPrincipal - totalRemaining)));
        summary.addView(caption("أصل الدين أصل أو التزام، ولا يُحتسب دخلًا ولا مصروفًا."));
        Ui.margin(summary, 0, 10, 0, 0);
        body.addView(summary);

        // Fetches the same direction's list a second time to render the cards. An empty list shows
        // the empty state instead of a section title.
        List<Debts.Debt> list = debts.debts(direction);
        if (list.isEmpty()) {
            body.addView(Ui.emptyState(act, R.drawable.ic_transfer,
                    owedToMe ? "لا توجد أموال مستحقة لك" : "لا توجد أموال مستحقة عليك",
                    "اضغط ＋ لتسجيل أول دين."));
        } else {
            body.addView(sectionTitle(owedToMe ? "مستحقات لك" : "مستحقات عليك"));
            for (Debts.Debt d : list) body.addView(debtCard(d));
        }

        root.addView(scroller(body));
        return root;
    }

    /**
     * Builds one debt card with the counterparty name, a status chip, remaining versus principal,
     * a progress bar and a muted summary line. Tapping the card opens the detail screen.
     */
    private View debtCard(Debts.Debt d) {
        LinearLayout card = Ui.card(act);
        LinearLayout head = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView name = Ui.text(act, d.party, 15, R.attr.c_text, true);
        // Width 0 with weight 1 lets the name take all free space in the row, which pushes the
        // status chip to the end.
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(name);
        // The status chips are checked in priority order, so only the first match shows: settled,
        // then overdue, then due within 7 days. A debt that is due later gets no chip.
        if (d.settled()) {
            // The status chips are set non-clickable so a tap on them falls through to the card's
            // own click handler.
            TextView done = Ui.chip(act, "مكتمل", false); done.setClickable(false); head.addView(done);
        } else if (d.overdue()) {
            TextView late = Ui.chip(act, "متأخر", true); late.setClickable(false); head.addView(late);
        } else if (d.dueSoon(7)) {
            TextView soon = Ui.chip(act, "قريب", true); soon.setClickable(false); head.addView(soon);
        }
        card.addView(head);

        card.addView(Ui.number(act, money(d.remaining()) + " متبقٍ من " + money(d.principal), 13, R.attr.c_text));

        // Progress is paid divided by principal, and a principal of zero or less is drawn as 0 to
        // avoid dividing by zero. For example, 250 paid of 1000 gives 0.25. The bar uses the
        // income color for money owed to the user and the expense color otherwise.
        Charts.Progress bar = new Charts.Progress(act,
                d.principal <= 0 ? 0f : (float) d.paid / d.principal,
                Debts.OWED_TO_ME.equals(d.direction) ? R.attr.c_income : R.attr.c_expense);
        Ui.margin(bar, 0, 6, 0, 6);
        card.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        StringBuilder sub = new StringBuilder();
        sub.append(Debts.OWED_TO_ME.equals(d.direction) ? "محصّل " : "مسدَّد ").append(money(d.paid));
        // The fees segment is added only when fees are positive.
        if (d.fees > 0) sub.append(" · رسوم ").append(money(d.fees));
        if (d.dueDate != null) {
            sub.append(" · الاستحقاق ").append(Dates.shortDate(d.dueDate));
            // A negative daysLeft means the due date has passed. For example, -3 renders "(late 3
            // days)", 0 to 7 render "(in N days)", and anything above 7 adds nothing. A settled
            // debt never gets this suffix.
            int days = d.daysLeft();
            if (!d.settled()) {
                if (days < 0) sub.append(" (متأخر ").append(-days).append(" يوم)");
                else if (days <= 7) sub.append(" (بعد ").append(days).append(" يوم)");
            }
        }
        card.addView(Ui.text(act, sub.toString(), 11.5f, R.attr.c_text_muted, false));

        card.setClickable(true);
        // Only the id is handed to the detail screen, which loads the debt itself, so it always
        // shows the stored state rather than this card's snapshot.
        card.setOnClickListener(v -> act.push(new DebtDetailScreen(act, d.id)));
        Ui.margin(card, 0, 0, 0, 8);
        return card;
    }

    // ---------------------------------------------------------------------
    // نافذة تسجيل/تعديل دَين
    // ---------------------------------------------------------------------

    private void debtDialog(Debts.Debt editing) {
        // Shared form for a new debt (editing == null) and for editing an existing one. The
        // optional values live in one-element arrays so the click lambdas can change them after
        // the form is built.
        LinearLayout form = Ui.column(act);
        int pad = Ui.dp(act, 8);
        form.setPadding(pad, pad, pad, pad);

        // A new debt starts in the tab currently open, and an edited debt starts in its own stored
        // direction.
        String[] direction = { editing == null ? this.direction : editing.direction };
        LinearLayout toggle = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView owed = Ui.chip(act, "لي عند شخص", Debts.OWED_TO_ME.equals(direction[0]));
        TextView owe = Ui.chip(act, "عليّ لشخص", Debts.I_OWE.equals(direction[0]));
        Ui.margin(owe, 6, 0, 0, 0);
        // The toggle only swaps the two chip backgrounds and records the choice. The rest of the
        // form is not rebuilt.
        owed.setOnClickListener(v -> { direction[0] = Debts.OWED_TO_ME; owed.setBackgroundResource(R.drawable.bg_chip_selected); owe.setBackgroundResource(R.drawable.bg_chip); });
        owe.setOnClickListener(v -> { direction[0] = Debts.I_OWE; owe.setBackgroundResource(R.drawable.bg_chip_selected); owed.setBackgroundResource(R.drawable.bg_chip); });
        toggle.addView(owed); toggle.addView(owe);
        form.addView(toggle);

        EditText partyField = new EditText(act);
        partyField.setHint("اسم الشخص أو الجهة");
        partyField.setBackgroundResource(R.drawable.bg_field);
        partyField.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        if (editing != null) partyField.setText(editing.party);
        Ui.margin(partyField, 0, 8, 0, 0);
        form.addView(partyField);

        EditText amountField = new EditText(act);
        amountField.setHint("المبلغ (" + Money.symbol(act.currency()) + ")");
        amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Forces left-to-right text so that digits and the decimal point read correctly inside the
        // right-to-left layout.
        amountField.setTextDirection(View.TEXT_DIRECTION_LTR);
        amountField.setBackgroundResource(R.drawable.bg_field);
        amountField.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        // Money.editText turns the stored principal back into text the user can edit.
        if (editing != null) amountField.setText(Money.editText(editing.principal));
        Ui.margin(amountField, 0, 8, 0, 0);
        form.addView(amountField);

        // تاريخ الاستحقاق (اختياري)
        Long[] dueDate = { editing == null ? null : editing.dueDate };
        TextView dueView = Ui.text(act, "تاريخ الاستحقاق: " + (dueDate[0] == null ? "بدون" : Dates.shortDate(dueDate[0])), 13, R.attr.c_text, false);
        dueView.setBackgroundResource(R.drawable.bg_field);
        dueView.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        Ui.margin(dueView, 0, 8, 0, 0);
        form.addView(dueView);
        dueView.setOnClickListener(v -> {
            // The picker opens on the stored due date, or on one month from today if none is set
            // yet.
            LocalDate base = dueDate[0] == null ? Dates.today().plusMonths(1) : Dates.toLocalDate(dueDate[0]);
            // DatePickerDialog months are zero-based, so the code adds 1 when reading the picked
            // month and subtracts 1 when seeding the picker. For example, picking March arrives as
            // m = 2 and is stored as month 3.
            DatePickerDialog dp = new DatePickerDialog(act, (dpk, y, m, d) -> {
                // The picked date is stored as the start of that day, matching how givenDate is
                // set when the debt is saved.
                dueDate[0] = Dates.startOfDay(LocalDate.of(y, m + 1, d));
                dueView.setText("تاريخ الاستحقاق: " + Dates.shortDate(dueDate[0]));
            }, base.getYear(), base.getMonthValue() - 1, base.getDayOfMonth());
            dp.show();
        });

        // الحساب (اختياري — يسجّل خروج الأصل عند الإقراض أو دخوله عند الاقتراض)
        Long[] accountId = { editing == null ? firstAccountId() : null };
        TextView acctView = Ui.text(act, editing != null
                ? "الحساب: (يُدار من شاشة التفاصيل)"
                : "الحساب: " + (accountId[0] == null ? "بدون" : nameOfAccount(accountId[0])), 13, R.attr.c_text, false);
        acctView.setBackgroundResource(R.drawable.bg_field);
        acctView.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        Ui.margin(acctView, 0, 8, 0, 0);
        form.addView(acctView);
        if (editing == null) {
            acctView.setOnClickListener(v -> {
                List<Models.Account> accounts = repo.accounts(false);
                // The list has one extra entry because index 0 means "no account movement", so a
                // choice of `which` maps to accounts.get(which - 1). For example, which = 2
                // selects the second account.
                String[] names = new String[accounts.size() + 1];
                names[0] = "بدون حركة على الحساب";
                for (int i = 0; i < accounts.size(); i++) names[i + 1] = accounts.get(i).name;
                new AlertDialog.Builder(act).setTitle("الحساب")
                        .setItems(names, (d, which) -> {
                            accountId[0] = which == 0 ? null : accounts.get(which - 1).id;
                            acctView.setText("الحساب: " + (accountId[0] == null ? "بدون" : nameOfAccount(accountId[0])));
                        }).show();
            });
        }
        form.addView(caption(editing == null
                ? "لو اخترت حسابًا، هيتسجّل خروج/دخول المبلغ على الحساب كأصل أو التزام، مش مصروف ولا إيراد."
                : "تعديل الاسم أو المبلغ أو الموعد. الدفعات المسجلة لا تتغير."));

        // The positive button is created with a null listener, and its real handler is attached in
        // the show listener. A button is only available from getButton once the dialog is shown,
        // and this handler replaces the default click behaviour, so a failed check leaves the form
        // open.
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(editing == null ? "دين جديد" : "تعديل الدين")
                .setView(form).setPositiveButton("حفظ", null).setNegativeButton("إلغاء", null).create();
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The checks run in order and each stops at its first failure: a blank name, then text
            // that Money.parse rejects with a RuntimeException, then an amount of zero or less.
            String party = partyField.getText().toString().trim();
            if (party.isEmpty()) { toast("اكتب اسم الشخص أو الجهة"); return; }
            long amount;
            try { amount = Money.parse(amountField.getText().toString()); }
            catch (RuntimeException ex) { toast("أدخل مبلغًا صحيحًا"); return; }
            if (amount <= 0) { toast("المبلغ يجب أن يكون أكبر من صفر"); return; }
            try {
                if (editing == null) {
                    Debts.Debt d = new Debts.Debt();
                    d.direction = direction[0];
                    d.party = party;
                    d.principal = amount;
                    // A new debt is dated the start of today, and its due date may stay null.
                    d.givenDate = Dates.todayStart();
                    d.dueDate = dueDate[0];
                    // The chosen account id, which may be null, is passed along with the new debt
                    // to Debts.create.
                    repo.debts().create(d, accountId[0]);
                    toast("تم تسجيل الدين");
                } else {
                    editing.direction = direction[0]; editing.party = party; editing.principal = amount; editing.dueDate = dueDate[0];
                    repo.debts().update(editing);
                    toast("تم حفظ التعديل");
                }
                // The dialog is dismissed and the screen reloaded only after the repository call
                // returns. Any RuntimeException from it is shown in a toast instead.
                dialog.dismiss(); act.reload();
            } catch (RuntimeException ex) { toast("تعذّر الحفظ: " + ex.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * Returns the id of the first entry from repo.accounts(false), or null when that list is
     * empty. Both dialogs use it as their default account.
     */
    private Long firstAccountId() {
        List<Models.Account> accounts = repo.accounts(false);
        return accounts.isEmpty() ? null : accounts.get(0).id;
    }

    /**
     * Falls back to a dash when the id no longer resolves to an account.
     */
    private String nameOfAccount(long accountId) {
        Models.Account a = repo.account(accountId);
        return a == null ? "—" : a.name;
    }

    // ---------------------------------------------------------------------
    // تفاصيل الدَّين: المدفوع، المتبقي، شريط التقدم، سجل التحصيلات
    // ---------------------------------------------------------------------

    public class DebtDetailScreen extends Screen {
        /**
         * The detail screen keeps only the id and reads the debt again on each build, so edits,
         * payments and deletions show up after a reload.
         */
        private final long debtId;
        public DebtDetailScreen(MainActivity act, long debtId) { super(act); this.debtId = debtId; }

        /**
         * When the id no longer resolves, for example after a deletion, the screen shows a "not
         * found" page with only a back button.
         */
        @Override public View build() {
            Debts debts = repo.debts();
            Debts.Debt d = debts.debt(debtId);
            LinearLayout root = page();
            if (d == null) {
                root.addView(topBar("الدين", null, null, backButton()));
                root.addView(Ui.emptyState(act, R.drawable.ic_info, "الدين غير موجود", "ربما تم حذفه."));
                return root;
            }
            boolean owedToMe = Debts.OWED_TO_ME.equals(d.direction);
            root.addView(topBar(d.party,
                    owedToMe ? "مستحق لك" : "مستحق عليك",
                    iconAction(R.drawable.ic_edit, v -> debtDialog(d)), backButton()));

            LinearLayout body = content();

            // بطاقة الملخص
            LinearLayout summary = Ui.card(act);
            summary.addView(Ui.text(act, "المتبقي", 12.5f, R.attr.c_text_muted, false));
            summary.addView(Ui.number(act, money(d.remaining()), 26, owedToMe ? R.attr.c_income : R.attr.c_expense));
            summary.addView(detailRow("أصل الدين", money(d.principal)));
            summary.addView(detailRow(owedToMe ? "المحصّل" : "المسدَّد", money(d.paid)));
            // The fees row appears only when fees are positive, and its label marks them as an
            // expense.
            if (d.fees > 0) summary.addView(detailRow("رسوم/فوائد (مصروف)", money(d.fees)));
            summary.addView(detailRow("تاريخ الدين", Dates.longDate(d.givenDate)));
            if (d.dueDate != null) {
                String dueText = Dates.longDate(d.dueDate);
                // A settled debt is marked complete. Otherwise the negated daysLeft is shown as
                // days late when the debt is overdue, or daysLeft as days remaining. For example,
                // daysLeft -5 reads "late 5 days".
                if (d.settled()) dueText += " · مكتمل";
                else if (d.overdue()) dueText += " · متأخر " + (-d.daysLeft()) + " يوم";
                else dueText += " · باقٍ " + d.daysLeft() + " يوم";
                summary.addView(detailRow("الاستحقاق", dueText));
            }
            if (d.notes != null && !d.notes.isEmpty()) summary.addView(detailRow("ملاحظات", d.notes));
            body.addView(summary);

            // The payment button is hidden once the debt is settled.
            if (!d.settled()) {
                TextView pay = Ui.button(act, owedToMe ? "تسجيل تحصيل" : "تسجيل سداد",
                        R.drawable.bg_btn_primary, R.attr.c_on_primary);
                pay.setOnClickListener(v -> paymentDialog(d));
                Ui.margin(pay, 0, 12, 0, 0);
                body.addView(pay);
            }

            body.addView(sectionTitle("سجل الدفعات"));
            // Payments are listed in the order the repository returns them. Each row shows the
            // date, an optional fee and an optional note, with the amount on the trailing side.
            List<Debts.Payment> payments = debts.payments(debtId);
            if (payments.isEmpty()) {
                body.addView(Ui.emptyState(act, R.drawable.ic_list, "لا توجد دفعات بعد",
                        owedToMe ? "سجّل أول تحصيل من هذا الدين." : "سجّل أول سداد لهذا الدين."));
            } else {
                for (Debts.Payment p : payments) {
                    LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
                    row.setBackgroundResource(R.drawable.bg_card);
                    int pp = Ui.dp(act, 12);
                    row.setPadding(pp, pp, pp, pp);
                    LinearLayout txt = Ui.column(act);
                    txt.addView(Ui.text(act, owedToMe ? "تحصيل" : "سداد", 13, R.attr.c_text, true));
                    String note = Dates.longDate(p.paidAt);
                    if (p.fee > 0) note += " · رسوم " + money(p.fee);
                    if (p.note != null) note += " · " + p.note;
                    txt.addView(Ui.text(act, note, 11.5f, R.attr.c_text_muted, false));
                    txt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    row.addView(txt);
                    row.addView(Ui.number(act, money(p.amount), 13, owedToMe ? R.attr.c_income : R.attr.c_expense));
                    Ui.margin(row, 0, 0, 0, 6);
                    body.addView(row);
                }
            }

            TextView delete = Ui.button(act, "حذف الدين", R.drawable.bg_btn_ghost, R.attr.c_expense);
            // Deletion asks for confirmation first. After Debts.delete the screen pops itself with
            // act.back(), since this debt id no longer exists.
            delete.setOnClickListener(v -> new AlertDialog.Builder(act).setTitle("حذف الدين")
                    .setMessage("سيُحذف الدين وسجل دفعاته. الحركات المالية المسجلة على الحسابات تبقى في السجل.")
                    .setPositiveButton("حذف", (di, w) -> { repo.debts().delete(debtId); toast("تم حذف الدين"); act.back(); })
                    .setNegativeButton("إلغاء", null).show());
            Ui.margin(delete, 0, 14, 0, 0);
            body.addView(delete);

            root.addView(scroller(body));
            return root;
        }

        /**
         * Records one payment against this debt. The amount field is prefilled with the full
         * remaining balance, so the default is to settle the debt.
         */
        private void paymentDialog(Debts.Debt d) {
            boolean owedToMe = Debts.OWED_TO_ME.equals(d.direction);
            LinearLayout form = Ui.column(act);
            int pad = Ui.dp(act, 8);
            form.setPadding(pad, pad, pad, pad);

            form.addView(Ui.text(act, "المتبقي " + money(d.remaining()), 12.5f, R.attr.c_text_muted, false));

            EditText amountField = new EditText(act);
            amountField.setHint(owedToMe ? "المبلغ المحصّل من الأصل" : "المبلغ المسدَّد من الأصل");
            amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            amountField.setTextDirection(View.TEXT_DIRECTION_LTR);
            amountField.setBackgroundResource(R.drawable.bg_field);
            amountField.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
            amountField.setText(Money.editText(d.remaining()));
            Ui.margin(amountField, 0, 8, 0, 0);
            form.addView(amountField);

            EditText feeField = new EditText(act);
            feeField.setHint("رسوم أو فوائد (اختياري — تُسجَّل مصروفًا)");
            feeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            feeField.setTextDirection(View.TEXT_DIRECTION_LTR);
            feeField.setBackgroundResource(R.drawable.bg_field);
            feeField.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
            Ui.margin(feeField, 0, 8, 0, 0);
            form.addView(feeField);

            // Like a new debt, the payment defaults to the first active account, and the user can
            // switch to another account or to none.
            Long[] accountId = { firstAccountId() };
            TextView acctView = Ui.text(act, "الحساب: " + (accountId[0] == null ? "بدون" : nameOfAccount(accountId[0])), 13, R.attr.c_text, false);
            acctView.setBackgroundResource(R.drawable.bg_field);
            acctView.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
            Ui.margin(acctView, 0, 8, 0, 0);
            form.addView(acctView);
            acctView.setOnClickListener(v -> {
                List<Models.Account> accounts = repo.accounts(false);
                String[] names = new String[accounts.size() + 1];
                names[0] = "بدون حركة على الحساب";
                for (int i = 0; i < accounts.size(); i++) names[i + 1] = accounts.get(i).name;
                new AlertDialog.Builder(act).setTitle("الحساب")
                        .setItems(names, (di, which) -> {
                            accountId[0] = which == 0 ? null : accounts.get(which - 1).id;
                            acctView.setText("الحساب: " + (accountId[0] == null ? "بدون" : nameOfAccount(accountId[0])));
                        }).show();
            });
            form.addView(caption("أصل الدين حركة أصل/التزام، والرسوم فقط هي اللي تُحتسب مصروفًا."));

            AlertDialog dialog = new AlertDialog.Builder(act)
                    .setTitle(owedToMe ? "تحصيل دفعة" : "سداد دفعة")
                    .setView(form).setPositiveButton("تسجيل", null).setNegativeButton("إلغاء", null).create();
            dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // A blank field counts as 0, and any other text goes through Money.parseOrZero.
                long amount = amountField.getText().toString().trim().isEmpty() ? 0 : Money.parseOrZero(amountField.getText().toString());
                long fee = feeField.getText().toString().trim().isEmpty() ? 0 : Money.parseOrZero(feeField.getText().toString());
                // The payment is rejected only when both values are zero or less. A fee-only entry
                // such as amount 0 and fee 50 passes.
                if (amount <= 0 && fee <= 0) { toast("أدخل مبلغًا"); return; }
                try {
                    // The payment is dated the start of today, with no note and the chosen
                    // account, which may be null.
                    repo.debts().pay(debtId, amount, fee, Dates.todayStart(), null, accountId[0]);
                    dialog.dismiss();
                    toast(owedToMe ? "تم تسجيل التحصيل" : "تم تسجيل السداد");
                    act.reload();
                } catch (IllegalArgumentException ex) {
                    toast("amount_exceeds_remaining".equals(ex.getMessage()) ? "المبلغ أكبر من المتبقي" : "تعذّر الحفظ: " + ex.getMessage());
                } catch (RuntimeException ex) { toast("تعذّر الحفظ: " + ex.getMessage()); }
            }));
            dialog.show();
        }
    }
}
