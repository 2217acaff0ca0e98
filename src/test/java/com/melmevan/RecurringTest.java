/*
 * Checks recurring rules from the UI and the repository. The UI test adds a rule on the recurring
 * tab by filling the amount and picking the first category and account. It expects that rule to be
 * generated once on the next start. The second test pins how Dates.step and occurrence clamp month
 * ends. It also checks that generateDue creates each due date once only, even after a generated
 * transaction is deleted and the rule's next date is rewound. Finally it checks that a long
 * backlog is generated in batches of at most 500.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melmevan.data.Dates;
import com.melmevan.data.Models.Recurring;
import com.melmevan.data.Models.Txn;
import com.melmevan.data.Repo;
import com.melmevan.data.Models.TxnFilter;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.List;

/** Job 9: a rule added on the recurring tab is generated once when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class RecurringTest {
    /**
     * Taps the chooser button with the given label and picks the first item in the list dialog it
     * opens.
     */
    static void pickFirst(AlertDialog form, String label) {
        Run.find(form.getWindow().getDecorView(), label).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Run.idle();
    }

    @Test public void ruleAddedOnTabIsGeneratedAtStart() {
        MainActivity a = Run.start();
        a.repo().createAccount("نقدي", "cash", 100_000);
        Run.tap(a, "المتكررة");
        ViewGroup bar = (ViewGroup) Run.find(a, "العمليات المتكررة").getParent().getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        // The amount field is the view found by matching empty text.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Run.find(form.getWindow().getDecorView(), "")).setText("250");
        pickFirst(form, "الفئة: —");
        pickFirst(form, "الحساب: —");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        // The new rule shows as an expense of 250.00 that is due today.
        assertNotNull(Run.find(a, "-250.00"));
        assertNotNull(Run.find(a, "الاستحقاق القادم: اليوم"));

        // A second start runs generation, so the rule reports one occurrence created.
        MainActivity again = Run.start();
        Run.tap(again, "المتكررة");
        assertTrue(Run.texts(again).toString(), Run.texts(again).stream().anyMatch(s -> s.endsWith("أُنشئت 1 مرة")));
    }

    @Test public void monthEndsClampAndEachDueDateIsGeneratedOnce() {
        LocalDate jan31 = LocalDate.of(2024, 1, 31);
        // Month ends clamp: the 31st steps to the last day of February, which is 29 in a leap year
        // and 28 otherwise. A yearly step from the 29th lands on the 28th.
        assertEquals(LocalDate.of(2024, 2, 29), Dates.step(jan31, "monthly", 1));
        assertEquals(LocalDate.of(2023, 2, 28), Dates.step(LocalDate.of(2023, 1, 31), "monthly", 1));
        assertEquals(LocalDate.of(2025, 2, 28), Dates.step(LocalDate.of(2024, 2, 29), "yearly", 1));
        // The second occurrence is counted from the start date rather than the clamped February
        // date, so it lands on the 31st again.
        assertEquals(LocalDate.of(2024, 3, 31), Dates.occurrence(jan31, "monthly", 1, 2));

        MainActivity a = Run.start();
        Repo repo = a.repo();
        Recurring r = new Recurring();
        r.amount = 5_000;
        r.accountId = repo.createAccount("نقدي", "cash", 0);
        r.categoryId = repo.categories("expense", false).get(0).id;
        // A monthly rule started two months ago is due on its start date and one and two months
        // later, which makes 3.
        r.startDate = Dates.startOfDay(Dates.today().minusMonths(2));
        long id = repo.createRecurring(r);
        assertEquals(3, repo.generateDue());
        assertEquals(0, repo.generateDue());
        TxnFilter f = new TxnFilter();
        List<Txn> made = repo.search(f);
        assertEquals(3, made.size());
        // After a generated transaction is deleted and next_due_at is wound back to the start,
        // generateDue creates nothing. Each due date stays used, and the next due date moves past
        // today.
        repo.deleteTxn(made.get(0).id);
        repo.db().exec("UPDATE recurring_rules SET next_due_at=? WHERE id=?", r.startDate, id);
        assertEquals(0, repo.generateDue());
        assertTrue(repo.recurring(id).nextDueAt > Dates.todayStart());

        Recurring daily = new Recurring();
        daily.amount = 100;
        daily.accountId = r.accountId;
        daily.categoryId = r.categoryId;
        daily.frequency = "daily";
        // A daily rule started 600 days ago has 601 due dates including today. The first call
        // generates 500 and the second the remaining 101.
        daily.startDate = Dates.startOfDay(Dates.today().minusDays(600));
        repo.createRecurring(daily);
        assertEquals(500, repo.generateDue());
        assertEquals(101, repo.generateDue());
    }
}
