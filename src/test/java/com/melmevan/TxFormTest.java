/*
 * Tests the transaction form end to end. It covers an expense with an attached receipt, an income
 * from the home quick button, an edit from the detail screen and a transfer between accounts. It
 * also covers a detail screen that shows a receipt and supports delete and undo, and the form's
 * validation order and remembered choices. Amounts typed in the form are stored in hundredths, so
 * 45.50 becomes 4_550.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.melmevan.data.Models.Txn;
import com.melmevan.data.Repo;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 4 and 5: the transaction form (with a receipt), transfers, and the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class TxFormTest {
    /**
     * Climbs from the text to its nearest clickable ancestor inside a dialog; it assumes the text
     * exists and that some ancestor is clickable.
     */
    static void tapIn(Dialog d, String text) {
        View v = Run.find(d.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        Run.idle();
    }

    /**
     * Types into the i-th visible EditText, counted in layout order.
     */
    static void type(MainActivity a, int i, String s) { Run.all(a, EditText.class).get(i).setText(s); }

    @Test public void addsExpenseWithReceiptIncomeTransferAndEdits() throws Exception {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        long cash = repo.createAccount("نقدي", "cash", 100_000);
        a.showTab(MainActivity.TAB_HOME);

        // the middle "+" of the bottom bar, then the expense row of the chooser
        ViewGroup nav = (ViewGroup) Run.find(a, "الحركات").getParent().getParent();
        ((ViewGroup) nav.getChildAt(2)).getChildAt(0).performClick();
        // The latest dialog is the type chooser that the bottom-bar button opened.
        tapIn(ShadowDialog.getLatestDialog(), "تسجيل مصروف");
        type(a, 0, "45.50");
        Run.tap(a, "الطعام والمشروبات");
        type(a, 1, "غداء");
        // Attaching starts ACTION_OPEN_DOCUMENT for result; the test returns a 5-byte cache file's
        // Uri, so the stored attachment's byteSize is 5.
        Run.tap(a, "إرفاق صورة");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File img = new File(a.getCacheDir(), "receipt.jpg");
        try (FileOutputStream o = new FileOutputStream(img)) { o.write(new byte[]{1, 2, 3, 4, 5}); }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        Run.idle();
        assertNotNull(Run.find(a, "تم إرفاق صورة — اضغط للتبديل"));
        Run.tap(a, "حفظ");
        // Saving returns to the home screen.
        assertNotNull(Run.find(a, "محفظتي"));

        Txn e = repo.recent(1).get(0);
        assertEquals("expense", e.type);
        assertEquals(4_550, e.amount);
        assertEquals("غداء", e.description);
        assertEquals(5, repo.attachments(e.id).get(0).byteSize);

        // income from the home quick button
        Run.tap(a, "＋ إيراد");
        type(a, 0, "200");
        Run.tap(a, "الراتب الشهري");
        Run.tap(a, "حفظ");
        assertEquals(20_000, repo.recent(1).get(0).amount);
        assertEquals("income", repo.recent(1).get(0).type);

        // edit the expense from its detail screen
        Run.tap(a, "الحركات");
        Run.tap(a, "غداء");
        Run.tap(a, "تعديل");
        // The edit form is pre-filled with the stored 4_550 shown as 45.50.
        assertEquals("45.50", Run.first(a, EditText.class).getText().toString());
        type(a, 0, "60");
        Run.tap(a, "حفظ");
        assertEquals(6_000, repo.txn(e.id).amount);

        // transfer from the accounts tab
        long bank = repo.createAccount("بنك", "bank", 0);
        Run.tap(a, "الحسابات");
        Run.tap(a, "تحويل بين الحسابات");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText of the transfer dialog is the amount; 150 becomes 15_000.
        AccountsTest.edits(d.getWindow().getDecorView(), new java.util.ArrayList<>()).get(0).setText("150");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        // The edit replaced 4_550 with 6_000, so cash is 100_000 - 6_000 + 20_000 - 15_000 =
        // 99_000, and the bank receives the 15_000.
        assertEquals(100_000 - 6_000 + 20_000 - 15_000, repo.accountBalance(cash));
        assertEquals(15_000, repo.accountBalance(bank));
    }

    @Test public void detailShowsReceiptDeletesAndUndoes() throws Exception {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        long id = TransactionsTest.expense(repo, repo.createAccount("نقدي", "cash", 0), 2_000, "دواء");
        File dir = new File(a.getFilesDir(), "receipts");
        dir.mkdirs();
        // A 4x4 PNG is written into files/receipts and registered as the transaction's attachment,
        // so the detail screen has a real image to show.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(dir, "r.png")));
        repo.addAttachment(id, "r.png", "image/*", 1);
        Run.tap(a, "الحركات");
        Run.tap(a, "دواء");
        assertNotNull(Run.find(a, "صورة الفاتورة"));
        assertNotNull(Run.find(a, "الطعام والمشروبات"));
        // The receipt image is shown as a clickable ImageView.
        assertTrue(Run.all(a, ImageView.class).stream().anyMatch(i -> i.isClickable()));

        Run.tap(a, "حذف");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        // Deleting sets deletedAt instead of removing the row, and the transaction disappears from
        // the list.
        assertNotNull(repo.txn(id).deletedAt);
        assertNull(Run.find(a, "دواء"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        assertNull(repo.txn(id).deletedAt);
        assertNotNull(Run.find(a, "دواء"));
    }

    @Test public void formRefusesBadInputThenRemembersChoices() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        repo.createAccount("نقدي", "cash", 0);
        long bank = repo.createAccount("بنك", "bank", 0);
        a.showTab(MainActivity.TAB_HOME);
        Run.tap(a, "＋ مصروف");
        // Checks run in this order: an empty or non-numeric amount gives the same message, zero is
        // refused as not above zero, and a valid amount still needs a category.
        String[][] steps = {{"", "أدخل مبلغًا صحيحًا"}, {"abc", "أدخل مبلغًا صحيحًا"},
                {"0", "المبلغ يجب أن يكون أكبر من صفر"}, {"10", "اختر الفئة"}};
        for (String[] s : steps) {
            type(a, 0, s[0]);
            Run.tap(a, "حفظ");
            assertEquals(s[1], ShadowToast.getTextOfLatestToast());
        }
        Run.tap(a, "التعليم");
        Run.tap(a, "حفظ");
        assertEquals("اختر الحساب", ShadowToast.getTextOfLatestToast());
        // With a category but no account, saving still fails and nothing is stored.
        assertTrue(repo.recent(5).isEmpty());
        Run.tap(a, "بنك");
        Run.tap(a, "بطاقة");
        Run.tap(a, "حفظ");

        // Only the amount is typed; 5 is stored as 500, and the category, the bank account and the
        // card payment method are carried over from the last saved expense.
        Run.tap(a, "＋ مصروف");
        type(a, 0, "5");
        Run.tap(a, "حفظ");
        Txn t = repo.recent(1).get(0);
        assertEquals(500, t.amount);
        assertEquals("التعليم", t.categoryName);
        assertEquals(bank, (long) t.accountId);
        assertEquals("card", t.paymentMethod);

        // with no income category left, the form still offers the add chip
        for (com.melmevan.data.Models.Category c : repo.categories("income", false)) repo.deleteCategory(c.id);
        Run.tap(a, "＋ إيراد");
        Run.tap(a, "＋ فئة");
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        AccountsTest.edits(add.getWindow().getDecorView(), new java.util.ArrayList<>()).get(0).setText("مكافأة");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        type(a, 0, "30");
        Run.tap(a, "نقدي");
        Run.tap(a, "حفظ");
        assertEquals("مكافأة", repo.recent(1).get(0).categoryName);
    }
}
