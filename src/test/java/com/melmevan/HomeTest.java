/*
 * Checks the home screen's figures and its navigation. The test creates accounts, an expense, an
 * income, a savings deposit and a debt due soon through the repository. It returns to home and
 * asserts each computed amount and the attention line. Then opens visits every shortcut and the
 * top-bar icons in turn, checking each target title and that back returns home.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import com.melmevan.data.Dates;
import com.melmevan.data.Debts;
import com.melmevan.data.Repo;
import com.melmevan.data.Savings;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: home shows balances, month totals, accounts and latest transactions, and its shortcuts open their screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Runs the tap, checks the new screen's first text is the title, goes back, and checks home is
     * showing again.
     */
    static void opens(MainActivity a, Runnable tap, String title) {
        tap.run();
        Run.idle();
        assertEquals(title, Run.texts(a).get(0));
        a.back();
        Run.idle();
        assertEquals("محفظتي", Run.texts(a).get(0));
    }

    @Test public void homeShowsTheMoneyAndEveryShortcutOpensItsScreen() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        // With no accounts yet, the add-account shortcut leads to the accounts screen.
        opens(a, () -> Run.tap(a, "إضافة حساب"), "الحسابات");

        long cash = repo.createAccount("نقدي", "cash", 100_000);
        for (String n : new String[]{"بنك", "محفظة", "ادخار"}) repo.createAccount(n, "bank", 0);
        TransactionsTest.expense(repo, cash, 12_500, "فاتورة كهرباء");
        Run.add(repo, "income", cash, 50_000, System.currentTimeMillis(), "مرتب");
        Savings.Goal g = new Savings.Goal();
        g.name = "سفر";
        g.target = 100_000;
        // The deposit has no account, so it does not change the cash balance.
        repo.savings().deposit(repo.savings().create(g), 20_000, Dates.now(), null, null);
        Debts.Debt d = new Debts.Debt();
        d.direction = Debts.I_OWE;
        d.party = "أحمد";
        d.principal = 30_000;
        d.dueDate = Dates.startOfDay(Dates.today().plusDays(2));
        repo.debts().create(d, null);
        // Tapping the home tab rebuilds it with the data added directly.
        Run.tap(a, "الرئيسية");

        // 100,000 − 12,500 + 50,000 = 137,500, shown as 1,375.00.
        assertNotNull(Run.find(a, "1,375.00 ج.م"));
        assertNotNull(Run.find(a, "4 حسابات"));
        assertNotNull(Run.find(a, "500.00 ج.م"));
        assertNotNull(Run.find(a, "125.00 ج.م"));
        // The month's net is 500.00 income minus 125.00 expense.
        assertNotNull(Run.find(a, "+375.00 ج.م"));
        assertNotNull(Run.find(a, "نقدي"));
        assertNotNull(Run.find(a, "-125.00 ج.م"));
        assertNotNull(Run.find(a, "+500.00 ج.م"));
        // 200.00 is the savings deposit and 300.00 is the debt principal.
        assertNotNull(Run.find(a, "200.00 ج.م"));
        assertNotNull(Run.find(a, "300.00 ج.م"));
        // A debt due in two days produces the attention line naming the party and amount.
        assertNotNull(Run.find(a, "⚠ مستحقات قريبة أو متأخرة: أحمد (300.00 ج.م)"));

        // Each pair is a home label and the title of the screen it must open. The last entry is
        // the expense row, which opens its detail.
        String[][] shortcuts = {
                {"＋ مصروف", "مصروف جديد"}, {"＋ إيراد", "إيراد جديد"}, {"تحليل الإنفاق", "تحليل الإنفاق"},
                {"التخطيط", "التخطيط والتوقعات"}, {"تصدير", "التقارير والتصدير"}, {"تحديد الميزانية", "الميزانية"},
                {"أهداف الادخار", "أهداف الادخار"}, {"الديون والمستحقات", "الديون والمستحقات"},
                {"عرض كل الحسابات (4)", "الحسابات"}, {"عرض كل الحركات", "الحركات"}, {"فاتورة كهرباء", "مصروف"}};
        for (String[] s : shortcuts) opens(a, () -> Run.tap(a, s[0]), s[1]);
        ViewGroup bar = (ViewGroup) Run.find(a, "محفظتي").getParent().getParent();
        ViewGroup icons = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        // The top-bar icons are addressed by position: 0 opens reports and 2 opens settings.
        opens(a, () -> icons.getChildAt(0).performClick(), "التقارير");
        opens(a, () -> icons.getChildAt(2).performClick(), "الإعدادات");
    }
}
