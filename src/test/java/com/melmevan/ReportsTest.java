/*
 * Tests the monthly and yearly reports. The first test opens the reports screen from the home top
 * bar and reads the shown values. The second checks the Reports model when the previous month and
 * the whole year are empty. The third checks that an archived account drops out of the year-end
 * balance just as it drops out of the home total. Amounts are stored in hundredths, so 100_000
 * shows as 1,000.00.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import com.melmevan.data.Dates;
import com.melmevan.data.Models.MonthReport;
import com.melmevan.data.Models.YearReport;
import com.melmevan.data.Reports;
import com.melmevan.data.Repo;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** Job 14: the monthly and yearly reports, opened from the home top bar. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Reads the value shown next to a label, assuming each label sits in a row whose second child
     * holds its value.
     */
    static String value(MainActivity a, String label) {
        ViewGroup row = (ViewGroup) Run.find(a, label).getParent();
        return String.valueOf(((android.widget.TextView) row.getChildAt(1)).getText());
    }

    @Test public void monthAndYearReportsFromHome() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        long cash = repo.createAccount("نقدي", "cash", 100_000);
        LocalDate first = Dates.today().withDayOfMonth(1);
        Run.add(repo, "expense", cash, 100_000, Dates.startOfDay(first.minusMonths(1)), "إيجار قديم");
        // This month: expense 1,200.00 and income 3,000.00 give a net of +1,800.00 over 2
        // transactions. Compared with last month's 1,000.00, the change is (1200-1000)/1000 =
        // +20%.
        Run.add(repo, "expense", cash, 120_000, Dates.startOfDay(first), "إيجار");
        Run.add(repo, "income", cash, 300_000, Dates.startOfDay(first), "مرتب");
        // In 2020 only March (500.00) and July (800.00) have spending, totalling 1,300.00. The
        // shown monthly average of 650.00 is 1300/2, not 1300/12.
        Run.add(repo, "expense", cash, 50_000, Dates.startOfDay(LocalDate.of(2020, 3, 5)), "مارس");
        Run.add(repo, "expense", cash, 80_000, Dates.startOfDay(LocalDate.of(2020, 7, 5)), "يوليو");
        Run.tap(a, "الرئيسية");
        // The home title's grandparent is the top bar; the first child of its last child is the
        // reports button.
        ViewGroup bar = (ViewGroup) Run.find(a, "محفظتي").getParent().getParent();
        ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(0).performClick();
        Run.idle();

        assertEquals("التقارير", Run.texts(a).get(0));
        assertNotNull(Run.find(a, "3,000.00 ج.م"));
        assertEquals("+1,800.00 ج.م", ((android.widget.TextView) ((ViewGroup) Run.find(a, "صافي الشهر")
                .getParent()).getChildAt(1)).getText().toString());
        assertEquals("2", value(a, "عدد الحركات"));
        assertEquals("1,000.00 ج.م", value(a, "الشهر السابق"));
        assertEquals("+20%", value(a, "التغير عن الشهر السابق"));
        assertNotNull(Run.find(a, "إيجار"));
        assertNotNull(Run.find(a, "الراتب الشهري"));

        Run.tap(a, "تقرير السنة");
        Run.tap(a, "2020");
        assertNotNull(Run.find(a, "1,300.00 ج.م"));
        assertEquals("650.00 ج.م", value(a, "متوسط المصروف الشهري"));
        assertEquals("يوليو · 800.00 ج.م", value(a, "أعلى شهر إنفاقًا"));
        assertEquals("مارس · 500.00 ج.م", value(a, "أقل شهر إنفاقًا"));
        // With no earlier transactions, the 2020 opening balance is the account's 1,000.00; 1000 -
        // 1300 gives the -300.00 end and the -1,300.00 change.
        assertEquals("1,000.00 ج.م", value(a, "الرصيد بداية السنة"));
        assertEquals("-300.00 ج.م", value(a, "الرصيد نهاية السنة"));
        assertEquals("-1,300.00 ج.م", value(a, "تغيّر الرصيد خلال السنة"));
    }

    @Test public void emptyPreviousMonthAndEmptyYearGiveNoComparison() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        long cash = repo.createAccount("نقدي", "cash", 0);
        // Both January expenses fall on the same day, one hour apart, and total 60_000; December
        // is empty, so the previous expense and the change percent are both 0.
        Run.add(repo, "expense", cash, 40_000, Dates.startOfDay(LocalDate.of(2021, 1, 10)), "يناير");
        Run.add(repo, "expense", cash, 20_000, Dates.startOfDay(LocalDate.of(2021, 1, 10)) + 3_600_000, null);
        Reports reports = repo.reports();
        MonthReport jan = reports.month(2021, 1);
        assertEquals(0, jan.previousExpense);
        assertEquals(0, jan.expenseChangePercent);
        assertEquals(60_000, jan.dailyAverage);
        // The second-largest expense has a null description and is listed under its category's
        // name.
        assertEquals("الطعام والمشروبات", jan.topExpenses.get(1).name);
        MonthReport feb = reports.month(2021, 2);
        // February has no spending, so measured against January's 60_000 the change is -100.
        assertEquals(60_000, feb.previousExpense);
        assertEquals(-100, feb.expenseChangePercent);

        // A year with no transactions reports zeros and a null top category.
        YearReport empty = reports.year(2019);
        assertEquals(0, empty.highestExpenseMonth);
        assertEquals(0, empty.averageMonthlyExpense);
        assertNull(empty.topCategory);
    }

    @Test public void archivedAccountsLeaveTheYearEndBalanceAsTheyLeaveTheHomeTotal() {
        Repo repo = Run.start().repo();
        repo.createAccount("نقدي", "cash", 200_000);
        long old = repo.createAccount("قديم", "cash", 50_000);
        // The archived account still holds 50_000 - 30_000 = 20_000, yet it is left out of both
        // totals.
        TransactionsTest.expense(repo, old, 30_000, "x");
        repo.setAccountArchived(old, true);
        assertEquals(200_000, repo.totalBalance());
        assertEquals(repo.totalBalance(), repo.reports().year(Dates.today().getYear()).endBalance);
    }
}
