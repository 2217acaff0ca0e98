/*
 * Builds the accounts page: a banner with the repository's total balance, a caption for balances
 * held in archived accounts, the account list, and up to five recent reconciliations. It also
 * opens the dialogs that add or edit, transfer between, settle, archive and delete accounts. Every
 * dialog reads from the shared repo and, after a successful write, calls act.reload() so the page
 * is rebuilt from fresh data. The per-account menu dispatches on the item index, so the order in
 * menuItems and the switch cases must stay in step. Save buttons are wired after the dialog is
 * shown, which keeps the dialog open when validation fails.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.AccountRemoval;
import com.melmevan.data.Dates;
import com.melmevan.data.Models.Account;
import com.melmevan.data.Models.Reconciliation;
import com.melmevan.data.Money;
import com.melmevan.data.Repo;

import java.time.LocalDate;
import java.util.List;

/** Accounts: current balances and transfers between accounts. */
public class AccountsScreen extends Screen {

    public AccountsScreen(MainActivity a) { super(a); }

    @Override public View build() {
        LinearLayout root = page();
        root.addView(topBar("الحسابات", "أرصدتك وحركاتك الداخلية",
                iconAction(R.drawable.ic_add, v -> accountDialog(null)), null));

        LinearLayout content = content();
        // Passes true here, while the transfer dialogs pass false. The loops below test a.archived
        // on each entry, so archived accounts are handled wherever they appear in this list.
        List<Account> accounts = repo.accounts(true);

        // total banner
        LinearLayout banner = Ui.column(act);
        banner.setBackground(Ui.rounded(act, R.attr.c_primary, 20));
        int bp = Ui.dp(act, 18); banner.setPadding(bp, bp, bp, bp);
        banner.addView(Ui.text(act, "إجمالي الأرصدة", 12.5f, R.attr.c_on_primary, false));
        banner.addView(Ui.number(act, money(repo.totalBalance()), 28, R.attr.c_on_primary));
        content.addView(banner);

        // balance excluded from the total (archived accounts) — informational only
        long archivedTotal = 0;
        // Sums only archived balances, and the caption appears only when that sum is nonzero. For
        // example, archived balances of 500 and -500 give 0, so no caption is shown even though
        // archived accounts exist.
        for (Account a : accounts) if (a.archived) archivedTotal += a.balance;
        if (archivedTotal != 0) {
            content.addView(caption("منها " + money(archivedTotal) + " في حسابات مؤرشفة — "
                    + "ظاهرة على سطورها تحت، ومش داخلة في الإجمالي فوق."));
        }

        LinearLayout actions = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView transfer = Ui.button(act, "تحويل بين الحسابات", R.drawable.bg_btn_ghost,
                R.attr.c_text);
        transfer.setOnClickListener(v -> transferDialog());
        // Width 0 with weight 1 for both buttons, so they split the row evenly.
        actions.addView(transfer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView add = Ui.button(act, "＋ حساب جديد", R.drawable.bg_btn_primary,
                R.attr.c_on_primary);
        add.setOnClickListener(v -> accountDialog(null));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Only the second button gets a start margin, which makes the gap sit between the two
        // buttons.
        ap.setMarginStart(Ui.dp(act, 10));
        actions.addView(add, ap);
        Ui.margin(actions, 0, 12, 0, 0);
        content.addView(actions);

        if (accounts.isEmpty()) {
            content.addView(Ui.emptyState(act, R.drawable.ic_wallet,
                    "لا توجد حسابات", "أضف حسابًا (نقد، بنك، محفظة) واكتب رصيده الحالي للبدء."));
        } else {
            content.addView(sectionTitle("حساباتك"));
            for (Account a : accounts) {
                // Each lambda captures its own loop variable, so tapping a row opens the menu for
                // that row's account.
                View row = accountRow(a, true, v -> accountMenu(a));
                if (a.archived) {
                    // dim archived accounts; they stay visible and editable
                    row.setAlpha(0.55f);
                }
                Ui.margin(row, 0, 0, 0, 8);
                content.addView(row);
            }
        }

        // ── reconciliation history ──
        List<Reconciliation> recons = repo.reconciliations(null);
        if (!recons.isEmpty()) {
            content.addView(sectionTitle("سجل التسويات"));
            content.addView(caption("التسوية تعدّل الرصيد ليطابق الواقع، ولا تُحتسب دخلًا أو مصروفًا."));
            int shown = 0;
            for (Reconciliation r : recons) {
                // The post-increment lets iterations with shown 0 through 4 through, and the sixth
                // iteration sees 5 and breaks. This shows the first five entries in the order the
                // repository returns them.
                if (shown++ >= 5) break; // show at most five
                LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
                row.setBackgroundResource(R.drawable.bg_card);
                int rp = Ui.dp(act, 12);
                row.setPadding(rp, rp, rp, rp);
                LinearLayout txt = Ui.column(act);
                // A reconciliation without an account name shows a dash instead of null.
                txt.addView(Ui.text(act, r.accountName != null ? r.accountName : "—",
                        13.5f, R.attr.c_text, true));
                // The " · note" suffix is added only when the note is non-null and non-empty, so a
                // blank note leaves no stray separator.
                txt.addView(Ui.text(act, Dates.longDate(r.createdAt)
                        + (r.note != null && !r.note.isEmpty() ? " · " + r.note : ""),
                        11.5f, R.attr.c_text_muted, false));
                // Weight 1 on the text column takes the leftover width and pushes the amount added
                // next to the row's end.
                txt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // After the text column comes the correction amount. A "+" is prefixed only when
                // the adjustment is greater than 0; zero and negative values are shown as plain()
                // renders them.
                row.addView(txt);
                // the correction, signed
                row.addView(Ui.number(act,
                        (r.adjustment > 0 ? "+" : "") + plain(r.adjustment),
                        13.5f, R.attr.c_text));
                Ui.margin(row, 0, 0, 0, 6);
                content.addView(row);
            }
        }

        root.addView(scroller(content));
        return root;
    }

    private void accountMenu(Account a) {
        // Index 0 edits, 1 transfers, 2 settles, 3 toggles archiving and 4 deletes. These indices
        // must match the array order in menuItems.
        String[] items = menuItems(a);
        new AlertDialog.Builder(act)
                .setTitle(a.name)
                .setItems(items, (d, which) -> {
                    switch (which) {
                        case 0: accountDialog(a); break;
                        case 1: transferDialogFrom(a); break;
                        case 2: settleDialog(a); break;
                        case 3:
                            // Writes the inverted flag. The toast below then reads a.archived as
                            // the state before the toggle: true means the account was just
                            // unarchived.
                            repo.setAccountArchived(a.id, !a.archived);
                            act.reload();
                            toast(a.archived ? "تم إلغاء الأرشفة"
                                    : "تمت الأرشفة (البيانات محفوظة)");
                            break;
                        case 4: deleteAccountDialog(a); break;
                    }
                }).show();
    }

    /** Items of the per-account menu; their order matches the indices in accountMenu. */
    public static String[] menuItems(Account a) {
        // Index 3's label flips between unarchive and archive depending on the account's current
        // state, while its position stays fixed for the switch in accountMenu.
        return new String[]{
                "تعديل الاسم والرصيد الافتتاحي", "تحويل من هذا الحساب",
                "تسوية الرصيد",
                a.archived ? "إلغاء الأرشفة" : "أرشفة الحساب",
                "حذف الحساب"};
    }

    /** Confirm before removing an account, showing what it is still used by. */
    public void deleteAccountDialog(Account a) {
        // Usage is read once when the dialog opens, so the message and the confirm label describe
        // the account as it was at that moment.
        Repo.AccountUsage u = repo.accountUsage(a.id);
        new AlertDialog.Builder(act)
                .setTitle(AccountRemoval.title())
                .setMessage(AccountRemoval.message(a.name, money(a.balance), u))
                .setPositiveButton(AccountRemoval.confirmLabel(u), (d, w) -> {
                    // The int returned by removeAccount is handed as is to
                    // AccountRemoval.resultText, which picks the toast text.
                    int result = repo.removeAccount(a.id);
                    act.reload();
                    toast(AccountRemoval.resultText(result));
                }).setNegativeButton("إلغاء", null).show();
    }

    // ── add / edit ───────────────────────────────────────────────────────────
    private void accountDialog(Account existing) {
        // Builds the add/edit form with a name field, type chips and an opening balance. A null
        // existing means create; otherwise the fields are prefilled and saving updates that
        // account's id.
        LinearLayout f = Ui.column(act);
        int p = Ui.dp(act, 8); f.setPadding(p, p, p, p);

        EditText name = new EditText(act);
        name.setHint("اسم الحساب (مثال: نقد في المحفظة)");
        name.setTextColor(Ui.color(act, R.attr.c_text));
        name.setHintTextColor(Ui.color(act, R.attr.c_text_muted));
        if (existing != null) name.setText(existing.name);
        name.setBackgroundResource(R.drawable.bg_field);
        name.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        f.addView(name);

        TextView typeLbl = Ui.text(act, "نوع الحساب", 12, R.attr.c_text_muted, false);
        Ui.margin(typeLbl, 2, 12, 2, 6);
        f.addView(typeLbl);
        // The two arrays are parallel by index: types holds the stored value and typeNames the
        // label. If an existing account's type is in neither, no chip is highlighted, but chosen
        // keeps the old value and saves it unchanged unless a chip is tapped.
        String[] types = {"cash", "bank", "ewallet", "wallet", "other"};
        String[] typeNames = {"نقد", "حساب بنكي", "محفظة إلكترونية", "محفظة", "أخرى"};
        // A one-element array, so the chip click lambdas can replace the selection from inside the
        // closure.
        final String[] chosen = {existing != null ? existing.type : "cash"};
        LinearLayout typeRow = Ui.row(act, Gravity.CENTER_VERTICAL);
        HorizontalScrollView hs = new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(typeRow);
        f.addView(hs);
        // Held in an array so the Runnable can call itself from the chip listeners it creates.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            // Redraws every chip on each tap, so only the chip whose type equals chosen[0] is
            // rendered as selected.
            typeRow.removeAllViews();
            for (int i = 0; i < types.length; i++) {
                boolean on = types[i].equals(chosen[0]);
                TextView c = Ui.chip(act, typeNames[i], on);
                Ui.margin(c, 0, 0, 6, 0);
                final String t = types[i];
                c.setOnClickListener(v -> { chosen[0] = t; refresh[0].run(); });
                typeRow.addView(c);
            }
        };
        refresh[0].run();

        // The label carries the symbol of the activity's current currency, so the user knows what
        // unit to type.
        TextView balLbl = Ui.text(act, "الرصيد الافتتاحي (" + Money.symbol(act.currency()) + ")",
                12, R.attr.c_text_muted, false);
        Ui.margin(balLbl, 2, 12, 2, 6);
        f.addView(balLbl);
        EditText balance = new EditText(act);
        balance.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        balance.setHint("0.00");
        balance.setTextColor(Ui.color(act, R.attr.c_text));
        balance.setHintTextColor(Ui.color(act, R.attr.c_text_muted));
        // Forces left-to-right text so digits and the decimal point keep their order inside a
        // right-to-left layout.
        balance.setTextDirection(View.TEXT_DIRECTION_LTR);
        // Prefills the opening balance, not the current balance, because the field edits the
        // opening value.
        if (existing != null) balance.setText(Money.editText(existing.openingBalance));
        balance.setBackgroundResource(R.drawable.bg_field);
        balance.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        f.addView(balance);

        // The positive button gets a null listener here and is wired in the show listener below.
        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle(existing == null ? "حساب جديد" : "تعديل الحساب")
                .setView(f)
                .setPositiveButton("حفظ", null)
                .setNegativeButton("إلغاء", null)
                .create();
        // getButton only returns the button once the dialog is shown. Setting our own click
        // listener replaces the default one that would dismiss, so the early returns on bad input
        // leave the form open.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String nm = name.getText().toString().trim();
            if (nm.isEmpty()) { toast("اكتب اسم الحساب"); return; }
            long bal;
            // An empty balance field counts as "0". Any RuntimeException from Money.parse becomes
            // a toast and keeps the dialog open.
            try { bal = Money.parse(balance.getText().toString().isEmpty() ? "0" : balance.getText().toString()); }
            catch (RuntimeException e) { toast("أدخل رصيدًا صحيحًا"); return; }
            // Repository failures show the exception message and also keep the dialog open, so the
            // user can correct the input.
            try {
                if (existing == null) {
                    repo.createAccount(nm, chosen[0], bal);
                    toast("تمت إضافة الحساب");
                } else {
                    repo.updateAccount(existing.id, nm, chosen[0], bal);
                    toast("تم حفظ التعديل");
                }
                // Dismisses only after a successful write, then reloads so the new or edited
                // account appears.
                dlg.dismiss(); act.reload();
            } catch (RuntimeException e) { toast("تعذّر الحفظ: " + e.getMessage()); }
        }));
        dlg.show();
    }

    // ── transfer ─────────────────────────────────────────────────────────────
    private void transferDialog() {
        // Uses the first account from accounts(false) as the default source.
        List<Account> accounts = repo.accounts(false);
        // A transfer needs two distinct accounts, so fewer than two stops here with a toast.
        if (accounts.size() < 2) { toast("تحتاج حسابين على الأقل للتحويل"); return; }
        transferDialogFrom(accounts.get(0));
    }

    private void transferDialogFrom(Account defaultFrom) {
        final List<Account> accounts = repo.accounts(false);
        // Queries the list again because this method is also entered from the account menu.
        // defaultFrom need not be in this list; its id is used as given.
        if (accounts.size() < 2) { toast("تحتاج حسابين على الأقل للتحويل"); return; }

        LinearLayout f = Ui.column(act);
        int p = Ui.dp(act, 8); f.setPadding(p, p, p, p);

        final long[] from = {defaultFrom.id};
        // The destination defaults to the first account, or to the second when the first is
        // already the source. For example, with accounts A and B and source A, the destination is
        // B.
        final long[] to = {defaultFrom.id == accounts.get(0).id ? accounts.get(1).id : accounts.get(0).id};
        // The date defaults to the start of today and is replaced by the date picker.
        final long[] date = {Dates.todayStart()};

        TextView fromView = Ui.text(act, "من: " + nameOf(from[0]), 13, R.attr.c_text, true);
        fromView.setBackgroundResource(R.drawable.bg_field);
        fromView.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        fromView.setClickable(true);
        f.addView(fromView);

        TextView toView = Ui.text(act, "إلى: " + nameOf(to[0]), 13, R.attr.c_text, true);
        toView.setBackgroundResource(R.drawable.bg_field);
        toView.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        toView.setClickable(true);
        Ui.margin(toView, 0, 8, 0, 0);
        f.addView(toView);

        fromView.setOnClickListener(v -> {
            String[] names = new String[accounts.size()];
            for (int i = 0; i < accounts.size(); i++) names[i] = accounts.get(i).name;
            new AlertDialog.Builder(act).setTitle("من حساب")
                    .setItems(names, (d, which) -> {
                        from[0] = accounts.get(which).id;
                        // Prevents source and destination from coinciding by moving the
                        // destination to the first account, or to the second if the first was
                        // picked. For example, with list A, B, C, destination B, picking source B
                        // (which=1) moves the destination to A.
                        if (to[0] == from[0]) to[0] = accounts.get(which == 0 ? 1 : 0).id;
                        fromView.setText("من: " + nameOf(from[0]));
                        toView.setText("إلى: " + nameOf(to[0]));
                    }).show();
        });
        toView.setOnClickListener(v -> {
            String[] names = new String[accounts.size()];
            for (int i = 0; i < accounts.size(); i++) names[i] = accounts.get(i).name;
            new AlertDialog.Builder(act).setTitle("إلى حساب")
                    .setItems(names, (d, which) -> {
                        to[0] = accounts.get(which).id;
                        // Picking the source again as the destination only warns. The check on
                        // submit is what actually blocks it.
                        if (to[0] == from[0]) toast("لا يمكن التحويل لنفس الحساب");
                        toView.setText("إلى: " + nameOf(to[0]));
                    }).show();
        });

        EditText amount = new EditText(act);
        amount.setHint("المبلغ");
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setTextDirection(View.TEXT_DIRECTION_LTR);
        amount.setBackgroundResource(R.drawable.bg_field);
        amount.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        Ui.margin(amount, 0, 8, 0, 0);
        f.addView(amount);

        TextView dateView = Ui.text(act, "التاريخ: " + Dates.longDate(date[0]), 13, R.attr.c_text, false);
        dateView.setBackgroundResource(R.drawable.bg_field);
        dateView.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        dateView.setClickable(true);
        Ui.margin(dateView, 0, 8, 0, 0);
        f.addView(dateView);
        dateView.setOnClickListener(v -> {
            LocalDate cur = Dates.toLocalDate(date[0]);
            // DatePickerDialog months run from 0 to 11, hence getMonthValue() - 1 going in and m +
            // 1 coming back out.
            new android.app.DatePickerDialog(act, (dp, y, m, d) -> {
                // Stored as the start of the chosen day, matching the todayStart default.
                date[0] = Dates.startOfDay(LocalDate.of(y, m + 1, d));
                dateView.setText("التاريخ: " + Dates.longDate(date[0]));
            }, cur.getYear(), cur.getMonthValue() - 1, cur.getDayOfMonth()).show();
        });

        EditText note = new EditText(act);
        note.setHint("ملاحظة (اختياري)");
        note.setBackgroundResource(R.drawable.bg_field);
        note.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        Ui.margin(note, 0, 8, 0, 0);
        f.addView(note);

        TextView hint = Ui.text(act,
                "التحويل بين حساباتك حركة داخلية: لا يزيد الإيرادات ولا المصروفات.",
                11.5f, R.attr.c_text_muted, false);
        Ui.margin(hint, 2, 10, 2, 0);
        f.addView(hint);

        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("تحويل بين الحسابات")
                .setView(f).setPositiveButton("تحويل", null)
                .setNegativeButton("إلغاء", null).create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Re-checks here because the destination picker lets source and destination coincide.
            if (from[0] == to[0]) { toast("اختر حسابين مختلفين"); return; }
            long amt;
            try { amt = Money.parse(amount.getText().toString()); }
            catch (RuntimeException e) { toast("أدخل مبلغًا صحيحًا"); return; }
            // Zero and negative amounts are rejected after parsing; a parse failure is reported
            // separately above.
            if (amt <= 0) { toast("المبلغ يجب أن يكون أكبر من صفر"); return; }
            try {
                // The note is passed exactly as typed and may be empty. The dialog closes and the
                // page reloads only if transfer does not throw.
                repo.transfer(from[0], to[0], amt, date[0], note.getText().toString());
                dlg.dismiss(); toast("تم التحويل"); act.reload();
            } catch (RuntimeException e) { toast("تعذّر التحويل: " + e.getMessage()); }
        }));
        dlg.show();
    }

    /**
     * Reconcile this account's balance with what is actually in it; the
     * difference is recorded as a settlement. If the repository reports no
     * difference, the user is told the balance already matches.
     */
    private void settleDialog(Account a) {
        LinearLayout f = Ui.column(act);
        int p = Ui.dp(act, 8); f.setPadding(p, p, p, p);

        // Reads the balance fresh from the repository rather than from a.balance, and uses it to
        // prefill the field. Accepting the prefilled value unchanged should settle nothing.
        long current = repo.accountBalance(a.id);
        f.addView(Ui.text(act, "الرصيد المسجل الآن: " + money(current), 13, R.attr.c_text, false));
        f.addView(caption("اكتب الرصيد الفعلي الموجود معك الآن، وسيُسجَّل الفرق كتسوية."));

        EditText amount = new EditText(act);
        amount.setHint("الرصيد الفعلي");
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setTextDirection(View.TEXT_DIRECTION_LTR);
        amount.setText(Money.editText(current));
        amount.setBackgroundResource(R.drawable.bg_field);
        amount.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        Ui.margin(amount, 0, 8, 0, 0);
        f.addView(amount);

        EditText note = new EditText(act);
        note.setHint("سبب الفرق (اختياري)");
        note.setBackgroundResource(R.drawable.bg_field);
        note.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        Ui.margin(note, 0, 8, 0, 0);
        f.addView(note);

        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("تسوية رصيد: " + a.name)
                .setView(f).setPositiveButton("تسوية", null)
                .setNegativeButton("إلغاء", null).create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            long actual;
            try { actual = Money.parse(amount.getText().toString()); }
            catch (RuntimeException e) { toast("أدخل رصيدًا صحيحًا"); return; }
            try {
                // settle takes the actual balance and returns the applied difference; 0 means the
                // records already matched. The success toast shows the new actual balance, not the
                // difference.
                long applied = repo.settle(a.id, actual, note.getText().toString());
                dlg.dismiss();
                if (applied == 0) toast("الرصيد مطابق بالفعل، لا حاجة لتسوية");
                else toast("تمت التسوية: " + money(actual));
                // Reloads in both the zero and the nonzero case, so the reconciliation history and
                // the balances refresh.
                act.reload();
            } catch (RuntimeException e) { toast("تعذّرت التسوية: " + e.getMessage()); }
        }));
        dlg.show();
    }

    /**
     * Resolves an id to a display name for the from/to fields, showing a dash when the repository
     * has no account with that id.
     */
    private String nameOf(long accountId) {
        Account a = repo.account(accountId);
        return a == null ? "—" : a.name;
    }
}
