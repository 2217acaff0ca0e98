/*
 * Builds a read-only detail page for one transaction, fetched from the repository by id each time
 * build runs. The page has an amount card tinted by type, info rows for whichever optional fields
 * are set, receipt images read from app storage, and edit and delete buttons. Deleting goes
 * through two dialogs in order: a confirmation that deletes the record and leaves the screen, then
 * an undo offer that restores it and reloads the activity.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.Dates;
import com.melmevan.data.Models;
import com.melmevan.data.Repo;

import java.io.File;
import java.util.List;

public class TxDetailScreen extends Screen {

    /**
     * The only state kept; the transaction itself is looked up again on every build, so a rebuild
     * after editing shows current data.
     */
    private final long txnId;

    public TxDetailScreen(MainActivity act, long txnId) {
        super(act);
        this.txnId = txnId;
    }

    @Override
    public View build() {
        Models.Txn t = repo.txn(txnId);
        LinearLayout page = page();
        // Returns early with just a back bar and an empty state, so no edit or delete button can
        // point at a record that is gone.
        if (t == null) {
            page.addView(topBar("الحركة", null, null, backButton()));
            page.addView(Ui.emptyState(act, R.drawable.ic_info, "الحركة غير موجودة", "ربما تم حذفها."));
            return page;
        }
        boolean exp = "expense".equals(t.type);
        boolean inc = "income".equals(t.type);
        page.addView(topBar(Repo.typeLabel(t.type), Dates.relativeDay(t.occurredAt), null, backButton()));

        LinearLayout body = content();

        // --- المبلغ ---
        LinearLayout amountCard = Ui.column(act);
        amountCard.setGravity(Gravity.CENTER);
        int pad = Ui.dp(act, 20);
        amountCard.setPadding(pad, pad, pad, pad);
        amountCard.setBackground(Ui.rounded(act,
                exp ? R.attr.c_expense_soft : inc ? R.attr.c_income_soft : R.attr.c_surface_alt, 20));
        int color = exp ? R.attr.c_expense : inc ? R.attr.c_income : R.attr.c_text;
        // Income always gets "+" and expense "-"; any other type gets "+" only for a positive
        // amount, so 50 shows "+" before plain(50) while zero or a negative amount gets no
        // prepended sign.
        String sign = inc ? "+" : exp ? "-" : t.amount > 0 ? "+" : "";
        TextView amt = Ui.number(act, sign + plain(t.amount), 30, color);
        amt.setGravity(Gravity.CENTER);
        amountCard.addView(amt);
        TextView dl = Ui.text(act, Repo.typeLabel(t.type) + " · " + Dates.longDate(t.occurredAt), 12, R.attr.c_text_muted, false);
        dl.setGravity(Gravity.CENTER);
        Ui.margin(dl, 0, 6, 0, 0);
        amountCard.addView(dl);
        body.addView(amountCard);

        // --- البطاقة التعريفية ---
        LinearLayout info = Ui.card(act);
        if (t.categoryName != null) info.addView(infoRow("الفئة", t.categoryName));
        if (t.accountName != null) {
            // For income the account is labelled as the receiving one; other types use the generic
            // label.
            info.addView(infoRow(inc ? "الحساب المستلم" : "الحساب", t.accountName));
        }
        if (t.toAccountName != null) info.addView(infoRow("إلى حساب", t.toAccountName));
        if (t.paymentMethod != null) info.addView(infoRow("طريقة الدفع", Repo.paymentLabel(t.paymentMethod)));
        if (t.description != null && !t.description.isEmpty()) info.addView(infoRow("الوصف", t.description));
        if (t.notes != null && !t.notes.isEmpty()) info.addView(infoRow("ملاحظات", t.notes));
        // This check and the reconciliation check are independent, so a transaction carrying both
        // ids shows two "source" rows.
        if (t.recurringRuleId != null) {
            info.addView(infoRow("المصدر", "أُنشئت تلقائيًا من عملية متكررة"));
        }
        if (t.reconciliationId != null) info.addView(infoRow("المصدر", "تسوية رصيد حساب"));
        Ui.margin(info, 0, 12, 0, 0);
        body.addView(info);

        // --- المرفقات ---
        List<Models.Attachment> atts = repo.attachments(txnId);
        // The section title is added whenever attachment records exist, even if every file turns
        // out to be missing and no image follows.
        if (!atts.isEmpty()) {
            body.addView(sectionTitle("صورة الفاتورة"));
            for (Models.Attachment a : atts) {
                // Receipt files live under "receipts/" in the app's private files directory; a
                // record whose file is absent is skipped silently.
                File f = new File(act.getFilesDir(), "receipts/" + a.fileName);
                if (!f.exists()) continue;
                ImageView iv = new ImageView(act);
                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
                iv.setBackgroundResource(R.drawable.bg_card);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 180));
                ip.bottomMargin = Ui.dp(act, 8);
                iv.setLayoutParams(ip);
                iv.setClickable(true);
                // Each image opens a larger view of its own file, captured per loop iteration.
                iv.setOnClickListener(v -> showFull(f));
                body.addView(iv);
            }
        }

        // --- أزرار ---
        TextView editBtn = Ui.button(act, "تعديل", R.drawable.bg_btn_primary, R.attr.c_on_primary);
        // Opens the form with this transaction's type and id, so it edits the existing record
        // rather than creating one.
        editBtn.setOnClickListener(v -> act.push(new TxFormScreen(act, t.type, t.id)));
        Ui.margin(editBtn, 0, 16, 0, 0);
        body.addView(editBtn);

        TextView delBtn = Ui.button(act, "حذف", R.drawable.bg_btn_ghost, R.attr.c_expense);
        delBtn.setOnClickListener(v -> confirmDelete(t.id));
        Ui.margin(delBtn, 0, 10, 0, 0);
        body.addView(delBtn);

        page.addView(scroller(body));
        return page;
    }

    /**
     * The label takes zero width with weight 1, absorbing all spare space so the value sits
     * against the row's end.
     */
    private View infoRow(String label, String value) {
        LinearLayout r = Ui.row(act, Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(act, 7), 0, Ui.dp(act, 7));
        TextView l = Ui.text(act, label, 12.5f, R.attr.c_text_muted, false);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(l);
        TextView v = Ui.text(act, value, 13.5f, R.attr.c_text, true);
        v.setGravity(Gravity.END);
        r.addView(v);
        return r;
    }

    /**
     * Decodes the file again rather than reusing the thumbnail bitmap, and shows it fitted whole
     * inside a dialog.
     */
    private void showFull(File f) {
        ImageView iv = new ImageView(act);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
        new AlertDialog.Builder(act).setTitle("الفاتورة").setView(iv)
                .setPositiveButton("إغلاق", null).show();
    }

    private void confirmDelete(long id) {
        new AlertDialog.Builder(act)
                .setTitle("حذف الحركة")
                .setMessage("سيتم حذف هذه الحركة من السجل والأرصدة. هل تريد المتابعة؟")
                .setPositiveButton("حذف", (d, w) -> {
                    // The record is deleted and this screen popped before the undo dialog appears,
                    // so undo runs after the detail page is already gone.
                    repo.deleteTxn(id);
                    act.back();
                    // رسالة مع خيار التراجع
                    new AlertDialog.Builder(act)
                            .setTitle("تم حذف الحركة")
                            .setMessage("يمكنك استعادتها الآن إذا كان الحذف بالخطأ.")
                            .setPositiveButton("تراجع", (d2, w2) -> {
                                // Restoring uses the same id, then the activity reloads so
                                // whatever screen is showing picks up the restored transaction.
                                repo.restoreTxn(id);
                                act.reload();
                                toast("تمت استعادة الحركة");
                            })
                            .setNegativeButton("تم", null).show();
                })
                .setNegativeButton("إلغاء", null).show();
    }
}
