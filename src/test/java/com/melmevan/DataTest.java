/*
 * Pins two data-layer rules that reports depend on. The first is how Rows reads SQL NULL: null, a
 * fallback, 0 or false, depending on the getter. An unknown column throws. The second is that seed
 * categories are inserted once only. They must not come back after repeated migrations, after a
 * version reset to 0, or after the database is closed and reopened through App.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melmevan.data.Db;
import com.melmevan.data.Rows;
import com.melmevan.data.Schema;
import com.melmevan.data.Seed;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the data layer the reports rest on: NULL cells and the once-only seed. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    @Test public void sqlNullReadsBackAsNullZeroOrFallback() {
        Db db = Run.start().repo().db();
        // This yields one row with a NULL column x and a bound parameter n equal to 7.
        Rows r = db.query("SELECT NULL AS x, ? AS n", 7L);
        assertNull(r.str(0, "x"));
        assertEquals("none", r.strOr(0, "x", "none"));
        // NULL reads as 0 for numbers and false for booleans.
        assertEquals(0, r.lng(0, "x"));
        assertFalse(r.bool(0, "x"));
        assertEquals(7, r.lng(0, "n"));
        // A column missing from the result throws IllegalArgumentException rather than returning
        // null.
        try {
            r.str(0, "y");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test public void seedRunsOnceAcrossMigrationsAndRestarts() {
        MainActivity a = Run.start();
        int seeded = Seed.EXPENSE_CATEGORIES.length + Seed.INCOME_SOURCES.length;
        Db db = a.repo().db();
        assertEquals(seeded, db.query("SELECT COUNT(*) AS n FROM categories").integer(0, "n"));
        // Running migrate again, and again after forcing user_version back to 0, must not reinsert
        // seed rows. The version ends at Schema.VERSION.
        Schema.migrate(db);
        db.setUserVersion(0);
        Schema.migrate(db);
        assertEquals(Schema.VERSION, db.userVersion());
        // The database is closed and reopened through App to check the count survives a restart.
        App.get(a).closeDb();
        db = App.get(a).repo().db();
        assertEquals(seeded, db.query("SELECT COUNT(*) AS n FROM categories").integer(0, "n"));
    }
}
