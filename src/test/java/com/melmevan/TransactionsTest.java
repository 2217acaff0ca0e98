/*
 * Tests the transactions tab: both saved expenses are listed, typing in the search field keeps
 * only the match, and tapping it opens its detail screen.
 */
package com.melmevan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.melmevan.data.Repo;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the transactions tab lists, searches and opens transactions. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    /**
     * Dated now so that the expense falls in today's lists; it uses the first expense category.
     */
    static long expense(Repo repo, long account, long amount, String description) {
        return Run.add(repo, "expense", account, amount, System.currentTimeMillis(), description);
    }

    @Test public void searchKeepsTheMatchingTransactionAndOpensIt() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        long cash = repo.createAccount("نقدي", "cash", 100_000);
        expense(repo, cash, 12_500, "فاتورة كهرباء");
        expense(repo, cash, 3_000, "قهوة");
        Run.tap(a, "الحركات");
        assertNotNull(Run.find(a, "فاتورة كهرباء"));
        assertNotNull(Run.find(a, "قهوة"));

        // The search box is the first visible EditText; idling lets the filtered list rebuild.
        Run.first(a, EditText.class).setText("كهرباء");
        Run.idle();
        assertNotNull(Run.find(a, "فاتورة كهرباء"));
        assertNull(Run.find(a, "قهوة"));

        Run.tap(a, "فاتورة كهرباء");
        assertNotNull(Run.find(a, "مصروف"));
        // 12_500 hundredths shows as -125.00.
        assertNotNull(Run.find(a, "-125.00"));
    }
}
