/*
 * Builds a form for creating or editing one transaction of the given type. build first seeds the
 * shared selection fields (date, categoryId, accountId, paymentMethod), from the stored
 * transaction when editing or from remembered settings for a new entry, and then lays out the
 * inputs. Each chip row reads those fields to highlight the current choice, writes them back on
 * tap and redraws itself. save checks the amount, category and account, creates or updates through
 * repo, attaches any picked receipt and returns to the previous screen. build must run before save
 * or the chip builders, because they use the views it creates.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.Dates;
import com.melmevan.data.Models;
import com.melmevan.data.Money;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

/** Add/edit an expense or income. */
public class TxFormScreen extends Screen {

    /**
     * Compared with "expense" to choose the layout and rules, and any other value gets the income
     * texts. It is also part of the settings keys, such as "last_" + type + "_category".
     */
    private final String type;
    /**
     * Null means a new entry, and an id that repo.txn does not find also falls back to new mode.
     */
    private final Long editingId;

    /**
     * Starts at the beginning of today as Dates computes it, and only pickDate replaces it with
     * another day's start.
     */
    private long date = Dates.todayStart();
    /**
     * Null means nothing is chosen yet, and save refuses to continue while either one is null.
     */
    private Long categoryId, accountId;
    private String paymentMethod = "cash";
    /**
     * Holds only the latest picked file name, so a second pick replaces the first. It is attached
     * only when save succeeds.
     */
    private String pendingReceipt;

    private EditText amountField, descField, notesField;
    private TextView dateValue, receiptLabel;
    private LinearLayout categoryChips, accountChips, paymentChips;

    public TxFormScreen(MainActivity act, String type, Long editingId) {
        super(act);
        this.type = type;
        this.editingId = editingId;
    }

    @Override
    public View build() {
        // existing is also captured by the save and delete click lambdas further down.
        Models.Txn existing = editingId != null ? repo.txn(editingId) : null;
        boolean editing = existing != null;
        if (editing) {
            date = existing.occurredAt;
            categoryId = existing.categoryId;
            accountId = existing.accountId;
            paymentMethod = existing.paymentMethod != null ? existing.paymentMethod : "cash";
        } else {
            // Reads the id that save stores as text after a new entry. The empty default means
            // nothing is remembered.
            String lastCat = repo.setting("last_" + type + "_category", "");
            if (!lastCat.isEmpty()) {
                try {
                    long id = Long.parseLong(lastCat);
                    Models.Category c = repo.category(id);
                    // An archived or missing category is skipped, which leaves the category
                    // unselected.
                    if (c != null && !c.archived) categoryId = id;
                } catch (NumberFormatException ignored) {}
            }
            String lastAcc = repo.setting("last_" + type + "_account", "");
            if (!lastAcc.isEmpty()) {
                try {
                    long id = Long.parseLong(lastAcc);
                    Models.Account a = repo.account(id);
                    if (a != null && !a.archived) accountId = id;
                } catch (NumberFormatException ignored) {}
            }
            List<Models.Account> accounts = repo.accounts(false);
            // With no usable remembered account and exactly one account in the list, that account
            // is preselected. With two or more, the user must tap one.
            if (accountId == null && accounts.size() == 1) accountId = accounts.get(0).id;
            // One key is shared by expenses and incomes, unlike the per-type category and account
            // keys.
            paymentMethod = repo.setting("last_payment_method", "cash");
        }

        boolean isExpense = "expense".equals(type);
        String title = editing ? (isExpense ? "تعديل مصروف" : "تعديل إيراد")
                : (isExpense ? "مصروف جديد" : "إيراد جديد");

        LinearLayout page = page();
        page.addView(topBar(title, isExpense ? "المبلغ أولًا، والباقي اختياري" : "سجّل الدخل ومصدره",
                null, backButton()));

        LinearLayout content = content();

        // amount card
        LinearLayout amtCard = Ui.card(act);
        amtCard.addView(Ui.text(act, "المبلغ (" + Money.symbol(act.currency()) + ")", 12, R.attr.c_text_muted, false));
        amountField = new EditText(act);
        amountField.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountField.setTextSize(30);
        amountField.setTypeface(Ui.bold(act));
        amountField.setTextColor(Ui.color(act, isExpense ? R.attr.c_expense : R.attr.c_income));
        amountField.setHint("0.00");
        amountField.setHintTextColor(Ui.color(act, R.attr.c_text_muted));
        amountField.setBackground(null);
        amountField.setPadding(0, Ui.dp(act, 6), 0, 0);
        // Forces left-to-right direction for the number whatever direction the rest of the layout
        // uses.
        amountField.setTextDirection(View.TEXT_DIRECTION_LTR);
        amountField.setGravity(Gravity.START);
        // Only edit mode prefills the amount, and a new form shows just the "0.00" hint.
        if (editing) amountField.setText(Money.editText(existing.amount));
        amountField.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        amtCard.addView(amountField);
        content.addView(amtCard);

        // date
        LinearLayout dateRow = Ui.row(act, Gravity.CENTER_VERTICAL);
        dateRow.setBackgroundResource(R.drawable.bg_field);
        dateRow.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12));
        dateRow.addView(Ui.icon(act, R.drawable.ic_calendar, R.attr.c_text_muted, 18));
        TextView dl = Ui.text(act, "التاريخ", 13, R.attr.c_text_muted, false);
        Ui.margin(dl, 8, 0, 0, 0);
        dateRow.addView(dl);
        dateValue = Ui.text(act, Dates.longDate(date), 13.5f, R.attr.c_text, true);
        dateValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dateValue.setGravity(Gravity.END);
        dateRow.addView(dateValue);
        dateRow.setClickable(true);
        dateRow.setOnClickListener(v -> pickDate());
        Ui.margin(dateRow, 0, 10, 0, 0);
        content.addView(dateRow);

        // category
        content.addView(sectionTitle(isExpense ? "الفئة" : "المصدر"));
        HorizontalScrollView catScroll = new HorizontalScrollView(act);
        catScroll.setHorizontalScrollBarEnabled(false);
        categoryChips = Ui.row(act, Gravity.CENTER_VERTICAL);
        catScroll.addView(categoryChips);
        content.addView(catScroll);
        // Called after the container exists. The builder clears and refills it, so it is safe to
        // run again on every selection.
        buildCategoryChips();

        // account
        content.addView(sectionTitle("الحساب"));
        HorizontalScrollView accScroll = new HorizontalScrollView(act);
        accScroll.setHorizontalScrollBarEnabled(false);
        accountChips = Ui.row(act, Gravity.CENTER_VERTICAL);
        accScroll.addView(accountChips);
        content.addView(accScroll);
        buildAccountChips();

        // payment method — expenses only
        if (isExpense) {
            content.addView(sectionTitle("طريقة الدفع"));
            HorizontalScrollView payScroll = new HorizontalScrollView(act);
            payScroll.setHorizontalScrollBarEnabled(false);
            paymentChips = Ui.row(act, Gravity.CENTER_VERTICAL);
            payScroll.addView(paymentChips);
            content.addView(payScroll);
            buildPaymentChips();
        }

        // description
        content.addView(sectionTitle("الوصف"));
        descField = field(editing ? existing.description : null, "مثال: غداء، بنزين، فاتورة كهرباء");
        content.addView(descField);

        // notes
        content.addView(sectionTitle("ملاحظات (اختياري)"));
        notesField = field(editing ? existing.notes : null, "أي تفاصيل إضافية");
        notesField.setSingleLine(false);
        notesField.setMinLines(2);
        content.addView(notesField);

        // receipt
        content.addView(sectionTitle("صورة الفاتورة (اختياري)"));
        LinearLayout recRow = Ui.row(act, Gravity.CENTER_VERTICAL);
        recRow.setBackgroundResource(R.drawable.bg_field);
        recRow.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12));
        recRow.addView(Ui.icon(act, R.drawable.ic_camera, R.attr.c_text_muted, 18));
        receiptLabel = Ui.text(act, "إرفاق صورة", 13, R.attr.c_text, false);
        Ui.margin(receiptLabel, 8, 0, 0, 0);
        recRow.addView(receiptLabel);
        recRow.setClickable(true);
        // act.pickImage hands the chosen file name back to onReceiptPicked.
        recRow.setOnClickListener(v -> act.pickImage(this::onReceiptPicked));
        content.addView(recRow);
        if (editing) {
            // Shows how many images are already stored. A new pick is added beside them and
            // replaces none of them.
            int n = repo.attachments(existing.id).size();
            if (n > 0) receiptLabel.setText("صورة مرفقة (" + n + ") — اضغط لإضافة أخرى");
        }

        // save
        TextView save = Ui.button(act, "حفظ",
                isExpense ? R.drawable.bg_btn_expense : R.drawable.bg_btn_income, R.attr.c_on_primary);
        // Null sends save down the create path, and the captured transaction sends it down the
        // update path.
        save.setOnClickListener(v -> save(editing ? existing : null));
        Ui.margin(save, 0, 18, 0, 0);
        content.addView(save);

        if (editing) {
            TextView delete = Ui.button(act, "حذف هذه الحركة", R.drawable.bg_btn_ghost, R.attr.c_expense);
            delete.setOnClickListener(v -> confirmDelete(existing.id));
            Ui.margin(delete, 0, 10, 0, 0);
            content.addView(delete);
        }

        page.addView(scroller(content));
        return page;
    }

    private EditText field(String value, String hint) {
        EditText et = new EditText(act);
        et.setText(value == null ? "" : value);
        et.setHint(hint);
        et.setHintTextColor(Ui.color(act, R.attr.c_text_muted));
        et.setTextColor(Ui.color(act, R.attr.c_text));
        et.setTypeface(Ui.regular(act));
        et.setTextSize(13.5f);
        et.setBackgroundResource(R.drawable.bg_field);
        et.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12));
        return et;
    }

    // ---- chips ----

    private void buildCategoryChips() {
        // Clearing first lets each tap rebuild the whole row with the new highlight instead of
        // toggling single chips.
        categoryChips.removeAllViews();
        List<Models.Category> cats = repo.categories(type, false);
        // With no categories a message stands before the add chip, so the first one can be made
        // here.
        if (cats.isEmpty()) {
            categoryChips.addView(Ui.text(act, "لا توجد فئات. أضف فئة أولًا.", 13, R.attr.c_text_muted, false));
        }
        for (Models.Category c : cats) {
            // The null check guards the unboxing of categoryId before it is compared with the
            // primitive id.
            boolean selected = categoryId != null && categoryId == c.id;
            TextView tv = Ui.chip(act, c.name, selected);
            Ui.margin(tv, 0, 0, 6, 0);
            tv.setOnClickListener(v -> { categoryId = c.id; buildCategoryChips(); });
            categoryChips.addView(tv);
        }
        // A trailing chip that opens addCategory, added after the real categories.
        TextView add = Ui.chip(act, "＋ فئة", false);
        add.setOnClickListener(v -> addCategory());
        categoryChips.addView(add);
    }

    private void buildAccountChips() {
        accountChips.removeAllViews();
        List<Models.Account> accounts = repo.accounts(false);
        if (accounts.isEmpty()) {
            accountChips.addView(Ui.text(act, "أضف حسابًا أولًا من شاشة الحسابات.", 13, R.attr.c_expense, false));
            return;
        }
        for (Models.Account a : accounts) {
            // Same null guard and unboxing as the category chips.
            boolean selected = accountId != null && accountId == a.id;
            TextView tv = Ui.chip(act, a.name, selected);
            Ui.margin(tv, 0, 0, 6, 0);
            tv.setOnClickListener(v -> { accountId = a.id; buildAccountChips(); });
            accountChips.addView(tv);
        }
    }

    private void buildPaymentChips() {
        paymentChips.removeAllViews();
        // keys and labels are parallel arrays matched by index, with the key stored and the label
        // shown. A paymentMethod that is not among the keys highlights no chip but is still saved
        // as it is.
        String[] keys = {"cash", "card", "wallet", "bank", "other"};
        String[] labels = {"نقدًا", "بطاقة", "محفظة إلكترونية", "تحويل بنكي", "أخرى"};
        for (int i = 0; i < keys.length; i++) {
            boolean selected = keys[i].equals(paymentMethod);
            TextView tv = Ui.chip(act, labels[i], selected);
            Ui.margin(tv, 0, 0, 6, 0);
            final String key = keys[i];
            tv.setOnClickListener(v -> { paymentMethod = key; buildPaymentChips(); });
            paymentChips.addView(tv);
        }
    }

    /**
     * The new category is created for the current type and selected at once.
     */
    private void addCategory() {
        EditText input = new EditText(act);
        input.setHint("اسم الفئة");
        input.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8));
        new AlertDialog.Builder(act)
                .setTitle("فئة جديدة")
                .setView(input)
                .setPositiveButton("إضافة", (d, w) -> {
                    String name = input.getText().toString().trim();
                    // An empty name only shows a message, and the dialog still closes, so the user
                    // reopens it to try again.
                    if (name.isEmpty()) { toast("اكتب اسم الفئة"); return; }
                    // The id returned by repo becomes the selection before the chips are rebuilt
                    // to show it.
                    categoryId = repo.createCategory(type, name, null);
                    buildCategoryChips();
                    toast("تمت إضافة الفئة");
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    private void pickDate() {
        LocalDate cur = Dates.toLocalDate(date);
        DatePickerDialog dlg = new DatePickerDialog(act,
                (view, year, month, dom) -> {
                    // The picker reports zero-based months while LocalDate expects one-based
                    // months. Choosing March gives month 2, and 2 + 1 = 3.
                    date = Dates.startOfDay(LocalDate.of(year, month + 1, dom));
                    dateValue.setText(Dates.longDate(date));
                },
                cur.getYear(), cur.getMonthValue() - 1, cur.getDayOfMonth());
        dlg.show();
    }

    private void onReceiptPicked(String fileName) {
        pendingReceipt = fileName;
        // Guards against a callback arriving before build has created the label.
        if (receiptLabel != null) receiptLabel.setText("تم إرفاق صورة — اضغط للتبديل");
    }

    private void save(Models.Txn existing) {
        long amount;
        try {
            // Any runtime failure from parsing, such as an empty or malformed field, is reported
            // as an invalid amount.
            amount = Money.parse(amountField.getText().toString());
        } catch (RuntimeException e) {
            toast("أدخل مبلغًا صحيحًا");
            amountField.requestFocus();
            return;
        }
        // Zero and negative values are both rejected after a successful parse, and focus returns
        // to the amount.
        if (amount <= 0) {
            toast("المبلغ يجب أن يكون أكبر من صفر");
            amountField.requestFocus();
            return;
        }
        // The category and account checks move no focus, because they are chip choices.
        if (categoryId == null) { toast("اختر الفئة"); return; }
        if (accountId == null) { toast("اختر الحساب"); return; }

        try {
            if (existing == null) {
                Models.Txn t = new Models.Txn();
                t.type = type;
                t.amount = amount;
                t.occurredAt = date;
                t.categoryId = categoryId;
                t.accountId = accountId;
                // Income always stores a null payment method, even though paymentMethod holds a
                // value loaded from settings.
                t.paymentMethod = "expense".equals(type) ? paymentMethod : null;
                t.description = descField.getText().toString();
                t.notes = notesField.getText().toString();
                // The attachment is added after the insert because it needs the new transaction's
                // id.
                long id = repo.createTxn(t);
                if (pendingReceipt != null) {
                    // The size comes from the receipts folder and is 0 when the file is not there.
                    repo.addAttachment(id, pendingReceipt, "image/*", fileSize(pendingReceipt));
                }
                // Choices are remembered only when creating, so editing an old entry does not
                // change the next form's defaults.
                repo.setSetting("last_" + type + "_category", String.valueOf(categoryId));
                repo.setSetting("last_" + type + "_account", String.valueOf(accountId));
                repo.setSetting("last_payment_method", paymentMethod);
                toast("تم تسجيل " + ("expense".equals(type) ? "المصروف" : "الإيراد"));
            } else {
                existing.amount = amount;
                existing.occurredAt = date;
                existing.categoryId = categoryId;
                existing.accountId = accountId;
                existing.paymentMethod = "expense".equals(type) ? paymentMethod : null;
                existing.description = descField.getText().toString();
                existing.notes = notesField.getText().toString();
                repo.updateTxn(existing);
                if (pendingReceipt != null) {
                    repo.addAttachment(existing.id, pendingReceipt, "image/*", fileSize(pendingReceipt));
                }
                toast("تم حفظ التعديل");
            }
            // Reached only on success, and every error path keeps the form open with its input
            // intact.
            act.back();
        } catch (IllegalArgumentException e) {
            toast(messageFor(e.getMessage()));
        } catch (RuntimeException e) {
            toast("تعذّر الحفظ: " + e.getMessage());
        }
    }

    /**
     * Maps known validation codes to messages. Null gives a generic message, and an unknown code
     * is shown raw after a prefix.
     */
    private String messageFor(String code) {
        if (code == null) return "بيانات ناقصة";
        switch (code) {
            case "amount_required": return "المبلغ مطلوب";
            case "date_required": return "التاريخ مطلوب";
            case "account_required": return "الحساب مطلوب";
            case "category_required": return "الفئة مطلوبة";
            case "account_name_required": return "اسم الحساب مطلوب";
            default: return "بيانات غير صحيحة: " + code;
        }
    }

    private long fileSize(String fileName) {
        // Receipts are looked up under a "receipts" folder inside the app's internal files
        // directory.
        File f = new File(act.getFilesDir(), "receipts/" + fileName);
        // A missing file yields 0 rather than an error, so saving still goes ahead.
        return f.exists() ? f.length() : 0;
    }

    private void confirmDelete(long id) {
        new AlertDialog.Builder(act)
                .setTitle("حذف الحركة")
                .setMessage("هل تريد حذف هذه الحركة؟ يمكنك التراجع بعد الحذف.")
                .setPositiveButton("حذف", (d, w) -> {
                    // Runs only after the user confirms, then shows a message and leaves the
                    // screen.
                    repo.deleteTxn(id);
                    toast("تم الحذف");
                    act.back();
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }
}
