/*
 * Tests two settings: choosing USD, confirmed in a dialog, stores the currency code and shows its
 * symbol; tapping the dark option recreates the activity, which is then read back from the same
 * controller.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.melmevan.ui.MainActivity;
import com.melmevan.ui.SettingsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 17: settings switch the currency symbol and recreate the app in the dark theme. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test public void currencyAndDarkTheme() {
        // The controller is kept because recreation replaces the activity, and c.get() returns the
        // new one.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = Run.ready(c.get());
        a.push(new SettingsScreen(a));
        Run.tap(a, "USD $");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        assertEquals("USD", a.repo().currency());
        assertNotNull(Run.find(a, "الإعدادات"));
        // On failure, the list of shown texts is printed as the message.
        assertTrue(Run.texts(a).toString(), Run.texts(a).stream().anyMatch(t -> t.startsWith("العملة الافتراضية $.")));

        assertFalse(a.isDark());
        Run.tap(a, "غامق");
        MainActivity b = Run.ready(c.get());
        assertTrue(b.isDark());
        assertEquals("dark", App.get(b).themeMode());
    }
}
