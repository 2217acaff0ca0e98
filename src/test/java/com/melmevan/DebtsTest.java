/*
 * Follows a debt through the UI and through the Debts API. The UI test records a 1,000.00 loan
 * from home, which takes the money from cash. It collects 400.00 on the detail screen, which
 * returns it, and then flips the direction in the edit dialog. The API test checks the payment
 * rules. A payment larger than what remains is refused. Settling clears the overdue and attention
 * lists. Fees are kept apart from the principal but are still taken from the account. A fee-only
 * payment is accepted after settlement.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melmevan.data.Dates;
import com.melmevan.data.Debts;
import com.melmevan.data.Debts.Debt;
import com.melmevan.data.Repo;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: a loan recorded from home, partly collected on its detail screen, then edited to the other direction. */
@RunWith(RobolectricTestRunner.class)
public class DebtsTest {
    @Test public void loanIsRecordedAndPartlyCollected() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        // 500_000 is 5,000.00 in hundredths.
        long cash = repo.createAccount("نقدي", "cash", 500_000);
        Run.tap(a, "الديون والمستحقات");
        ViewGroup bar = (ViewGroup) Run.find(a, "الديون والمستحقات").getParent().getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        Run.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The direction option's grandparent is the form: child 1 is the party name and child 2 is
        // the amount.
        ViewGroup form = (ViewGroup) Run.find(d.getWindow().getDecorView(), "لي عند شخص").getParent().getParent();
        ((EditText) form.getChildAt(1)).setText("أحمد");
        ((EditText) form.getChildAt(2)).setText("1000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        assertNotNull(Run.find(a, "1,000.00 ج.م متبقٍ من 1,000.00 ج.م"));
        // The loan moved 1,000.00 out of cash: 500,000 − 100,000 = 400,000.
        assertEquals(400_000, repo.accountBalance(cash));

        Run.tap(a, "أحمد");
        Run.tap(a, "تسجيل تحصيل");
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Run.find(d.getWindow().getDecorView(), "1000.00")).setText("400");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        assertNotNull(Run.find(a, "600.00 ج.م"));
        assertNotNull(Run.find(a, "تحصيل"));
        // Collecting 400.00 returns it to cash: 400,000 + 40,000 = 440,000.
        assertEquals(440_000, repo.accountBalance(cash));

        ViewGroup top = (ViewGroup) Run.find(a, "مستحق لك").getParent().getParent();
        // The last child of the detail top bar opens the edit dialog.
        top.getChildAt(top.getChildCount() - 1).performClick();
        Run.idle();
        d = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the opposite direction turns the receivable into a debt owed.
        Run.find(d.getWindow().getDecorView(), "عليّ لشخص").performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        assertNotNull(Run.find(a, "مستحق عليك"));
    }

    @Test public void paymentsStopAtRemainingAndFeesStayApart() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        Debts debts = repo.debts();
        long cash = repo.createAccount("نقدي", "cash", 0);
        Debt d = new Debt();
        d.direction = Debts.I_OWE;
        d.party = "بنك";
        d.principal = 50_000;
        // A due date ten days before today makes the debt overdue.
        d.dueDate = Dates.todayStart() - 10 * 86_400_000L;
        long id = debts.create(d, cash);
        assertTrue(debts.debt(id).overdue());
        try {
            // 50,001 is one more than the 50,000 remaining, so it is refused.
            debts.pay(id, 50_001, 0, Dates.todayStart(), null, cash);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("amount_exceeds_remaining", e.getMessage());
        }
        debts.pay(id, 50_000, 1_000, Dates.todayStart(), null, cash);
        Debt paid = debts.debt(id);
        assertTrue(paid.settled());
        assertFalse(paid.overdue());
        assertEquals(1_000, paid.fees);
        // The cash account started at 0. Borrowing added 50,000, and the payment took 50,000 plus
        // the 1,000 fee, leaving -1,000.
        assertEquals(-1_000, repo.accountBalance(cash));
        assertEquals(0, debts.totalIOwe());
        // A settled debt no longer appears among those needing attention within 7 days.
        assertTrue(debts.needingAttention(7).isEmpty());
        // A zero-amount payment carrying only a fee and no account is still accepted, giving two
        // payment rows.
        debts.pay(id, 0, 500, Dates.todayStart(), null, null);
        assertEquals(2, debts.payments(id).size());
    }
}
