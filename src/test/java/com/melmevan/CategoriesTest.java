/*
 * Exercises category management through the UI and through Repo. The UI test opens Settings from
 * the home top bar, adds an income source, renames it, then deletes it once a transaction uses it.
 * That delete archives the category rather than removing it. The repository test covers the other
 * rules. An unused category is removed outright, while one used only by a recurring rule is
 * archived and the rule keeps generating. Names are trimmed, blank names are refused, and unknown
 * kinds are refused.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.melmevan.data.Dates;
import com.melmevan.data.Models.Category;
import com.melmevan.data.Models.Recurring;
import com.melmevan.data.Repo;
import com.melmevan.data.Seed;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 7: categories are added, renamed and archived from Settings › manage categories. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    /**
     * Returns the first category of the kind whose name matches exactly, or null when none does.
     */
    static Category named(Repo repo, String kind, String name) {
        for (Category c : repo.categories(kind, true)) if (c.name.equals(name)) return c;
        return null;
    }

    @Test public void addRenameAndArchiveFromSettings() {
        MainActivity a = Run.start();
        Repo repo = a.repo();
        // A fresh start holds exactly the seeded expense categories.
        assertEquals(Seed.EXPENSE_CATEGORIES.length, repo.categories("expense", false).size());
        // the settings icon is the last action of the home top bar
        ViewGroup bar = (ViewGroup) Run.find(a, "محفظتي").getParent().getParent();
        ViewGroup actions = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        Run.idle();
        Run.tap(a, "إدارة الفئات");
        assertNotNull(Run.find(a, Seed.EXPENSE_CATEGORIES[0][0]));

        // This switches the list to income sources.
        Run.tap(a, "مصادر الإيراد");
        assertNotNull(Run.find(a, Seed.INCOME_SOURCES[0][0]));
        // The last child of the categories top bar is the add button, which opens the name dialog.
        ViewGroup top = (ViewGroup) Run.find(a, "الفئات").getParent().getParent();
        top.getChildAt(top.getChildCount() - 1).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The first EditText in the dialog is the name.
        AccountsTest.edits(d.getWindow().getDecorView(), new java.util.ArrayList<>()).get(0).setText("إيجار شقة");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        Category c = named(repo, "income", "إيجار شقة");
        assertNotNull(c);
        assertNotNull(Run.find(a, "إيجار شقة"));

        Run.tap(a, "إيجار شقة");
        // Tapping the row opens its edit dialog, which AccountsTest.fill completes with the new
        // name.
        AccountsTest.fill("إيجار المحل");
        assertEquals("إيجار المحل", repo.category(c.id).name);
        assertNotNull(Run.find(a, "إيجار المحل"));

        // a used category is archived by delete, and drops out of the form's choices
        long acc = repo.createAccount("نقدي", "cash", 0);
        com.melmevan.data.Models.Txn t = new com.melmevan.data.Models.Txn();
        t.type = "income"; t.amount = 100; t.accountId = acc; t.categoryId = c.id;
        t.occurredAt = System.currentTimeMillis();
        repo.createTxn(t);
        a.reload();
        Run.tap(a, "مصادر الإيراد");
        Run.tap(a, "إيجار المحل");
        // The neutral button of the edit dialog starts the delete, and a confirmation dialog
        // follows whose positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Run.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        assertTrue(repo.category(c.id).archived);
        // The archived row shows its transaction count and an archived tag.
        assertNotNull(Run.find(a, "1 حركة · مؤرشفة"));
        List<Category> live = repo.categories("income", false);
        assertFalse(live.stream().anyMatch(x -> x.id == c.id));
        // The old transaction still resolves its category's current name after archiving.
        assertEquals("إيجار المحل", repo.txn(t.id).categoryName);
    }

    @Test public void deletingRemovesAnUnusedCategoryAndArchivesOneOnlyARuleUses() {
        Repo repo = Run.start().repo();
        // Surrounding spaces are trimmed from the stored name.
        long id = repo.createCategory("expense", "  هدايا  ", null);
        assertEquals("هدايا", repo.category(id).name);
        // false means nothing used the category, so it was removed and now reads as null.
        assertFalse(repo.deleteCategory(id));
        assertNull(repo.category(id));
        Recurring r = new Recurring();
        r.amount = 5_000;
        r.accountId = repo.createAccount("نقدي", "cash", 0);
        r.categoryId = repo.createCategory("expense", "اشتراكات", null);
        r.startDate = Dates.startOfDay(Dates.today());
        repo.createRecurring(r);
        // true means it was archived, because a recurring rule refers to it.
        assertTrue(repo.deleteCategory(r.categoryId));
        assertTrue(repo.category(r.categoryId).archived);
        // A rule starting today still produces one transaction although its category is archived.
        assertEquals(1, repo.generateDue());
        // Empty and all-space names are both refused with the same message.
        for (String bad : new String[]{"", "   "}) {
            try { repo.createCategory("expense", bad, null); throw new AssertionError(bad); }
            catch (IllegalArgumentException e) { assertEquals("category_name_required", e.getMessage()); }
        }
        // A kind other than the accepted ones, here transfer, is refused.
        try { repo.createCategory("transfer", "x", null); throw new AssertionError(); }
        catch (IllegalArgumentException e) { assertEquals("category_kind_invalid", e.getMessage()); }
    }
}
