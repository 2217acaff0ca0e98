/*
 * Tests savings goals in two ways. The UI test creates a goal from home, sets a target date
 * through a picker dialog, and makes a deposit and a withdrawal through entry dialogs on the
 * goal's screen. The API test uses Savings directly with a goal tied to an account, checking the
 * withdrawal cap and how months left and the required monthly amount follow the target date.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melmevan.data.Dates;
import com.melmevan.data.Repo;
import com.melmevan.data.Savings;
import com.melmevan.data.Savings.Goal;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: a goal created from home, then a deposit and a withdrawal on its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class SavingsTest {
    /**
     * Taps the button, types the amount into the dialog's only empty EditText, located by its
     * empty text, and confirms.
     */
    static void entry(MainActivity a, String button, String amount) {
        Run.tap(a, button);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Run.find(d.getWindow().getDecorView(), "")).setText(amount);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
    }

    @Test public void goalFromHomeTakesDepositAndWithdrawal() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        long cash = repo.createAccount("نقدي", "cash", 100_000);
        Run.tap(a, "أهداف الادخار");
        Run.tap(a, "＋ هدف جديد");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The form is the parent of the date label; its children are, in order, the name field,
        // the target field and the date button.
        ViewGroup form = (ViewGroup) Run.find(d.getWindow().getDecorView(), "الموعد المستهدف: بدون موعد").getParent();
        ((EditText) form.getChildAt(0)).setText("سفر");
        ((EditText) form.getChildAt(1)).setText("6000");
        // Opens a date picker; the next step accepts its preset date, which the summary below
        // shows as six months away.
        form.getChildAt(2).performClick();
        Run.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        // A target of 6,000.00 over 6 months gives 1,000.00 a month.
        assertNotNull(Run.find(a, "المتبقي 6,000.00 ج.م · 6 شهر متبقية · ادخر 1,000.00 ج.م شهريًا"));

        Run.tap(a, "سفر");
        entry(a, "＋ إيداع", "1500");
        entry(a, "− سحب", "500");
        assertNotNull(Run.find(a, "1,000.00 ج.م"));
        assertNotNull(Run.find(a, "5,000.00 ج.م"));
        assertNotNull(Run.find(a, "6 شهر"));
        // After depositing 1500 and withdrawing 500, 1,000.00 is saved and 5,000.00 remains.
        // 500000/6 = 83333.33 hundredths, shown as 833.34, which means the amount is rounded up.
        assertNotNull(Run.find(a, "833.34 ج.م"));
        assertNotNull(Run.find(a, "-500.00"));
        // These UI entries leave the cash account's balance unchanged.
        assertEquals(100_000, repo.accountBalance(cash));
    }

    @Test public void withdrawalCapAndDeadlineRules() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        Savings s = repo.savings();
        long cash = repo.createAccount("نقدي", "cash", 100_000);
        long box = repo.createAccount("ادخار", "bank", 0);
        Goal g = new Goal();
        g.name = "طوارئ";
        g.target = 30_000;
        g.accountId = box;
        long id = s.create(g);
        // The goal is tied to the box account, so the deposit from cash shows up in the box
        // balance.
        s.deposit(id, 20_000, Dates.todayStart(), null, cash);
        assertEquals(20_000, repo.accountBalance(box));
        try {
            // Withdrawing one unit more than is saved is refused, and the saved amount and the
            // entry list stay as they were.
            s.withdraw(id, 20_001, Dates.todayStart(), null, cash);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("amount_exceeds_saved", e.getMessage());
        }
        assertEquals(20_000, s.goal(id).saved);
        assertEquals(1, s.entries(id).size());
        // With no target date, both the months left and the required monthly amount are 0.
        assertEquals(0, s.monthsLeft(s.goal(id)));
        assertEquals(0, s.requiredMonthly(s.goal(id)));

        g = s.goal(id);
        g.targetDate = Dates.todayStart() - 86_400_000L;
        s.update(g);
        assertEquals(0, s.monthsLeft(s.goal(id)));
        // Once the date has passed, months left is 0 and the whole remaining 30_000 - 20_000 is
        // due.
        assertEquals(10_000, s.requiredMonthly(s.goal(id)));
        // The goal is changed in memory only; monthsLeft reads the object it is passed, and a
        // target of today counts as 1 month.
        g.targetDate = Dates.todayStart();
        assertEquals(1, s.monthsLeft(g));
        // Withdrawing exactly the saved amount is allowed and empties the box.
        s.withdraw(id, 20_000, Dates.todayStart(), null, cash);
        assertEquals(0, repo.accountBalance(box));
        assertTrue(s.goal(id).saved == 0 && s.totalSaved() == 0);
    }
}
