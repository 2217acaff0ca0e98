/*
 * Covers the plan, the forecast and the spending analysis. The first test enters four plan values
 * in the dialog and checks the derived monthly surplus and the year-end projection. It also checks
 * the goal's required monthly saving and runs a 20% category-cut scenario. The second compares
 * this month's spending with last month's and shows the note when there is no earlier month. The
 * third calls Analysis directly. It checks the fallbacks to past income and spending, the
 * scenario's cap, the negative-plan note, and that an invalid plan is refused without replacing
 * the stored one.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melmevan.data.Analysis;
import com.melmevan.data.Dates;
import com.melmevan.data.Reports;
import com.melmevan.data.Repo;
import com.melmevan.data.Savings.Goal;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

/** Jobs 12 and 13: the plan with its year-end and goal forecast, and the month's spending analysis. */
@RunWith(RobolectricTestRunner.class)
public class PlanAnalysisTest {
    @Test public void planSavedFromTheDialogDrivesForecastAndGoal() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        Goal g = new Goal();
        g.name = "سيارة";
        g.target = 400_000;
        g.targetDate = Dates.startOfDay(Dates.today().plusMonths(4));
        // A 4,000.00 goal four months away, with 500.00 already saved, needs (4,000 − 500) / 4 =
        // 875.00 a month.
        repo.savings().deposit(repo.savings().create(g), 50_000, Dates.now(), null, null);
        Run.tap(a, "التخطيط");
        Run.tap(a, "تعديل الخطة");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The first empty field's parent holds the four plan fields, which are filled in order.
        ViewGroup form = (ViewGroup) Run.find(d.getWindow().getDecorView(), "").getParent();
        String[] values = {"5000", "2000", "1000", "600"};
        for (int i = 0; i < 4; i++) ((EditText) form.getChildAt(i)).setText(values[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();

        // 1,400.00 equals 5,000 − 2,000 − 1,000 − 600. The 500.00 is the amount already saved
        // toward the goal.
        assertNotNull(Run.find(a, "1,400.00 ج.م"));
        assertNotNull(Run.find(a, "500.00 ج.م"));
        // The months left count the current month, so the final month gives 1.
        int left = 13 - Dates.today().getMonthValue();
        assertEquals(String.valueOf(left), ((android.widget.TextView) ((ViewGroup) Run.find(a,
                "الشهور المتبقية في السنة").getParent()).getChildAt(1)).getText().toString());
        // The year-end projection is the 500 already saved plus 1,400 for each remaining month.
        assertNotNull(Run.find(a, String.format(java.util.Locale.US, "%,d.00 ج.م", 500 + 1400 * left)));
        assertNotNull(Run.find(a, "سيارة"));
        assertNotNull(Run.find(a, "المطلوب شهريًا 875.00 ج.م · باقي 4 شهر"));
        // The shortfall is 875 needed minus 600 planned, which is 275.00 a month.
        assertNotNull(Run.find(a, "✖ يحتاج 275.00 ج.م زيادة شهريًا"));
        assertNotNull(Run.find(a, "• هدف «سيارة» يحتاج 875.00 ج.م شهريًا، وخططت لادخار 600.00 ج.م."));

        Run.tap(a, "اختيار فئة وتجربة التخفيض");
        // The first list pick chooses the first category; the second chooses the option the result
        // reports as a 20% cut.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        android.view.View result = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertNotNull(Run.find(result, "لو قللت «الطعام والمشروبات» بنسبة 20%"));
        assertNotNull(Run.find(result, "1,400.00 ج.م"));
    }

    @Test public void analysisComparesTheMonthWithThePreviousOne() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        long cash = repo.createAccount("نقدي", "cash", 500_000);
        LocalDate first = Dates.today().withDayOfMonth(1);
        Run.add(repo, "expense", cash, 100_000, Dates.startOfDay(first.minusMonths(1)), null);
        Run.add(repo, "expense", cash, 150_000, Dates.startOfDay(first), null);
        Run.tap(a, "تحليل الإنفاق");
        // This month shows 1,500.00 against 1,000.00 last month, a 50% rise.
        assertNotNull(Run.find(a, "1,500.00 ج.م"));
        assertNotNull(Run.find(a, "1,000.00 ج.م"));
        assertNotNull(Run.find(a, "+50%"));
        assertNotNull(Run.find(a, "▲ +50%"));
        assertNotNull(Run.find(a, "• إنفاقك هذا الشهر أعلى من متوسط آخر 1 أشهر بنحو 50%."));

        // Stepping back one month leaves no earlier month with data, so the comparison note
        // appears instead.
        Run.tap(a, "‹ السابق");
        assertNotNull(Run.find(a, "1,000.00 ج.م"));
        assertNotNull(Run.find(a, "لا توجد أشهر سابقة كافية للمقارنة."));
    }

    @Test public void planFallsBackToPastIncomeAndScenarioToPastSpending() {
        Repo repo = Run.start().repo();
        Analysis an = repo.analysis();
        long cash = repo.createAccount("نقدي", "cash", 0);
        LocalDate first = Dates.today().withDayOfMonth(1);
        int y = first.getYear(), m = first.getMonthValue();
        Run.add(repo, "income", cash, 60_000, Dates.startOfDay(first.minusMonths(1)), null);
        Run.add(repo, "expense", cash, 30_000, Dates.startOfDay(first.minusMonths(1)), null);
        Run.add(repo, "income", cash, 120_000, Dates.startOfDay(first.minusMonths(3)), null);
        long food = repo.categories("expense", false).get(0).id;

        // With no plan saved, expected income comes from past months: 60,000 a month ago and
        // 120,000 three months ago give 90,000.
        Analysis.Forecast f = an.forecast(y, m);
        assertEquals(90_000, f.expectedIncome);
        assertEquals(90_000, f.expectedSurplus);
        // The scenario result is baseline spending, savings from a 50% cut, the new monthly
        // surplus (90,000 + 7,500), and that surplus times the months left.
        long[] sc = an.scenario(y, m, food, 50);
        assertEquals(15_000, sc[0]);
        assertEquals(7_500, sc[1]);
        assertEquals(97_500, sc[2]);
        assertEquals(97_500L * f.monthsRemainingInYear, sc[3]);
        // A 150% cut saves only the whole 15,000 baseline, never more.
        assertEquals(15_000, an.scenario(y, m, food, 150)[1]);

        Analysis.Plan p = new Analysis.Plan();
        p.monthKey = Reports.monthKey(y, m);
        p.expectedIncome = 100_000;
        p.fixedExpenses = 200_000;
        an.savePlan(p);
        f = an.forecast(y, m);
        // Income of 100,000 against 200,000 fixed costs projects 0 rather than a negative total,
        // and adds the negative-plan note.
        assertEquals(0, f.projectedYearEndSavings);
        assertTrue(f.notes.contains("خطتك الشهرية سالبة: المصروفات والالتزامات أكبر من الدخل المتوقع."));
        // A negative commitment is refused, and the stored plan keeps its earlier income.
        p.commitments = -1;
        try {
            an.savePlan(p);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(100_000, an.plan(p.monthKey).expectedIncome);
        }
    }
}
