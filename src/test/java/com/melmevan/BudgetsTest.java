/*
 * Checks the monthly budget end to end and at the data layer. The first test enters a month total
 * in the home budget dialog and then adds an expense straight through the repository. It reloads
 * the activity and reads the remaining and overrun texts. The second test calls Reports directly:
 * it checks alert levels, which lines count as over budget, and how zero and negative amounts
 * clear a budget.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.melmevan.data.Models.BudgetLine;
import com.melmevan.data.Reports;
import com.melmevan.data.Repo;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.List;

/** Job 8: a month's budget is set from home and reported as exceeded once spending passes it. */
@RunWith(RobolectricTestRunner.class)
public class BudgetsTest {
    @Test public void budgetSetFromHomeShowsOverrunWhenPassed() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        long cash = repo.createAccount("نقدي", "cash", 500_000);
        // The first tap opens the budget screen; the same label is then tapped again there to open
        // the entry dialog.
        Run.tap(a, "تحديد الميزانية");
        assertNotNull(Run.find(a, "الميزانية الكلية للشهر"));
        Run.tap(a, "تحديد الميزانية");
        // The amount field is found by matching empty text.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Run.find(d.getWindow().getDecorView(), "")).setText("1000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        assertNotNull(Run.find(a, "المتبقي 1,000.00 ج.م"));

        // Amounts are in hundredths, so 125_000 is 1,250.00. Against the 1,000.00 budget that
        // leaves the 250.00 overrun asserted below.
        TransactionsTest.expense(repo, cash, 125_000, "إيجار");
        // The expense bypasses the UI, so the screen only shows it after a reload.
        a.reload();
        assertNotNull(Run.find(a, "تجاوزت بـ 250.00 ج.م"));
        assertNotNull(Run.find(a, "تجاوزت الميزانية"));
    }

    @Test public void overLimitRules() {
        // alertLevel(spent, budget): spending equal to the budget gives 3, one unit over gives 4,
        // and a zero budget gives 0 whatever was spent.
        assertEquals(3, Reports.alertLevel(1000, 1000));
        assertEquals(4, Reports.alertLevel(1001, 1000));
        assertEquals(0, Reports.alertLevel(5000, 0));

        MainActivity a = Run.start();
        Repo repo = a.repo();
        long cash = repo.createAccount("نقدي", "cash", 500_000);
        LocalDate t = LocalDate.now();
        String key = Reports.monthKey(t.getYear(), t.getMonthValue());
        long cat = repo.categories("expense", false).get(0).id;
        Reports rep = repo.reports();
        // Category 0 holds the month total (1,000.00); the first expense category gets 100.00.
        rep.setBudget(key, 0, 100_000);
        rep.setBudget(key, cat, 10_000);
        TransactionsTest.expense(repo, cash, 12_000, "x");
        // Only the category line is listed: 120.00 spent against 100.00 leaves -2_000. The
        // 1,000.00 total is not passed, so it is absent.
        List<BudgetLine> over = rep.alertLines(t.getYear(), t.getMonthValue());
        assertEquals(1, over.size());
        assertEquals(cat, over.get(0).categoryId);
        assertEquals(-2_000, over.get(0).remaining());

        // After setting 0 the category reads back as 0 and the month still has a budget. After the
        // total is set to -1, hasBudget is false.
        rep.setBudget(key, cat, 0);
        assertEquals(0, rep.budget(key, cat));
        assertTrue(rep.hasBudget(key));
        rep.setBudget(key, 0, -1);
        assertFalse(rep.hasBudget(key));
    }
}
