/*
 * Drives the accounts tab through a started MainActivity, reaching its dialogs through
 * Robolectric's ShadowAlertDialog and checking the outcome directly in Repo. The first test adds,
 * edits, reconciles, archives and removes accounts through the UI. The second calls Repo and
 * AccountRemoval directly to pin down when removal deletes an account and when it only archives
 * it.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melmevan.data.AccountRemoval;
import com.melmevan.data.Models.Account;
import com.melmevan.data.Repo;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 6: accounts are added, edited, reconciled, archived and removed from the accounts tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Walks the view tree depth-first in child order, so the index used in fill matches the order
     * in which the fields appear in the dialog.
     */
    static List<EditText> edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            edits(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Fills the latest dialog's fields in order and presses its positive button. */
    static void fill(String... values) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> e = edits(d.getWindow().getDecorView(), new ArrayList<>());
        // A null value leaves that field as it is, and fields beyond the given values are not
        // touched.
        for (int i = 0; i < values.length; i++) if (values[i] != null) e.get(i).setText(values[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
    }

    /**
     * item is the position in the list dialog that opens on tapping the account. This test uses 0
     * to edit, 2 to reconcile, 3 to archive and 4 to remove.
     */
    static void menu(MainActivity a, String account, int item) {
        Run.tap(a, account);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Run.idle();
    }

    @Test public void addEditSettleArchiveAndRemove() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        Run.tap(a, "الحسابات");
        Run.tap(a, "＋ حساب جديد");
        fill("محفظة", "1,000");
        Account acc = repo.accounts(true).get(0);
        // "1,000" is accepted with its grouping comma and stored in minor units: 1,000 × 100 =
        // 100,000.
        assertEquals(100_000, acc.balance);

        menu(a, "محفظة", 0);
        fill("محفظتي النقدية", "1200");
        acc = repo.account(acc.id);
        assertEquals("محفظتي النقدية", acc.name);
        assertEquals(120_000, acc.openingBalance);

        menu(a, "محفظتي النقدية", 2);
        fill("1150", "فرق عد");
        // Reconciling to 1150 sets the balance to 115,000, and the recorded adjustment is 115,000
        // − 120,000 = −5,000.
        assertEquals(115_000, repo.accountBalance(acc.id));
        assertEquals(-5_000, repo.reconciliations(acc.id).get(0).adjustment);

        menu(a, "محفظتي النقدية", 3);
        assertTrue(repo.account(acc.id).archived);
        // With the only account archived, the total balance is 0, so archived balances are left
        // out of the total.
        assertEquals(0, repo.totalBalance());

        // used (by the settlement): removal archives; unused: removal deletes
        menu(a, "محفظتي النقدية", 4);
        fill();
        assertTrue(repo.account(acc.id).archived);
        Run.tap(a, "＋ حساب جديد");
        fill("فارغ", "");
        menu(a, "فارغ", 4);
        fill();
        // The blank-balance account has no use, so removing it deletes it. Only the archived
        // account remains in accounts(true).
        assertEquals(1, repo.accounts(true).size());
    }

    @Test public void removalDeletesOnlyAnAccountNothingUses() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        long empty = repo.createAccount("أ", "cash", 5_000);
        // An account with an opening balance but no transactions has empty usage, so it gets the
        // permanent-delete label and is really deleted.
        assertEquals("حذف نهائي", AccountRemoval.confirmLabel(repo.accountUsage(empty)));
        assertEquals(AccountRemoval.DELETED, repo.removeAccount(empty));
        assertNull(repo.account(empty));

        // a soft-deleted transaction still counts as use
        long withDeleted = repo.createAccount("ب", "cash", 0);
        // The expense is created and then soft-deleted, yet the account's usage is still not
        // empty.
        repo.deleteTxn(TransactionsTest.expense(repo, withDeleted, 100, "x"));
        Repo.AccountUsage u = repo.accountUsage(withDeleted);
        assertFalse(u.isEmpty());
        assertEquals("أرشفة الحساب", AccountRemoval.confirmLabel(u));
        assertEquals(AccountRemoval.ARCHIVED, repo.removeAccount(withDeleted));
        assertTrue(repo.account(withDeleted).archived);

        // the receiving side of a transfer counts too
        long from = repo.createAccount("ج", "cash", 1_000), to = repo.createAccount("د", "cash", 0);
        repo.transfer(from, to, 500, System.currentTimeMillis(), "");
        // A transfer counts as use for the receiving account too, so that account is archived
        // rather than deleted.
        assertEquals(1, repo.accountUsage(to).transfers);
        assertEquals(AccountRemoval.ARCHIVED, repo.removeAccount(to));
        assertTrue(repo.account(to).archived);
    }
}
