/*
 * Tests the tabs and the PIN gate at start, the security screen's PIN set, change and remove
 * flows, the biometric switch and the handling of biometric prompt errors, and the rules behind
 * PIN hashing, lockout after failed attempts and biometric status. LockActivity instances are
 * built from the intents that MainActivity started and driven by tapping their keypad keys.
 */
package com.melmevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.widget.Switch;

import com.melmevan.data.Biometric;
import com.melmevan.data.Security;
import com.melmevan.ui.LockActivity;
import com.melmevan.ui.MainActivity;
import com.melmevan.ui.SecurityScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;

/** Job 1: tabs and the PIN gate at start; job 18: PIN set, changed and removed on the security screen, biometric switch and prompt errors, lock rules. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * unlocked is a static field that outlives a single test, so it is cleared before each one;
     * otherwise an earlier unlock would skip the PIN gate.
     */
    @Before public void relock() throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("unlocked");
        f.setAccessible(true);
        f.set(null, false);
    }

    @Test public void tabsOpenAndPinGatesStart() {
        MainActivity a = Run.start();
        for (String t : new String[]{"الحركات", "الحسابات", "المتكررة", "الرئيسية"}) {
            Run.tap(a, t);
            assertNotNull(Run.find(a, t));
        }
        // Once a PIN hash is stored, a new MainActivity starts the lock screen for result with
        // request code 1003 and only finishes starting after RESULT_OK comes back.
        App.get(RuntimeEnvironment.getApplication()).setPinHash(Security.hashWithNewSalt("1234"));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(1003, r.requestCode);
        LockActivity l = Robolectric.buildActivity(LockActivity.class, r.intent).setup().get();
        for (String k : new String[]{"1", "2", "3", "4", "✔"}) Run.tap(l, k);
        assertTrue(l.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, null);
        Run.ready(m);
    }

    @Test public void securityScreenSetsChangesAndRemovesPinWithBiometricAndWrongPinRetries() {
        MainActivity a = Run.start();
        ((ShadowBiometricManager) Shadow.extract(a.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        a.push(new SecurityScreen(a));
        assertNotNull(Run.find(a, "غير مفعّل"));
        // Without a PIN, the biometric switch is disabled even though the hardware reports it can
        // authenticate.
        assertFalse(Run.first(a, Switch.class).isEnabled());
        Run.tap(a, "تعيين رمز");
        LockActivity set = Robolectric.buildActivity(LockActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Entering 1234 and then a different 5678 shows the mismatch message and starts the set
        // flow over; entering 1234 twice then finishes it.
        for (String k : new String[]{"1", "2", "3", "4", "✔", "5", "6", "7", "8", "✔"}) Run.tap(set, k);
        assertNotNull(Run.find(set, "الرمزان غير متطابقين. ابدأ من جديد."));
        for (String k : new String[]{"1", "2", "3", "4", "✔", "1", "2", "3", "4", "✔"}) Run.tap(set, k);
        assertTrue(set.isFinishing());
        assertTrue(Security.verify("1234", App.get(a).pinHash()));
        a.reload();
        assertNotNull(Run.find(a, "مفعّل — بيطلب الرمز عند الفتح"));
        Switch bio = Run.first(a, Switch.class);
        assertTrue(bio.isEnabled());
        bio.performClick();
        assertTrue(App.get(a).biometricEnabled());

        Run.tap(a, "تغيير الرمز");
        LockActivity change = Robolectric.buildActivity(LockActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The change flow first asks for the current PIN; a wrong one shows the error. The
        // sequence after that is the old PIN, then the new 5678 entered twice.
        for (String k : new String[]{"5", "5", "5", "5", "✔"}) Run.tap(change, k);
        assertNotNull(Run.find(change, "الرمز غلط. جرّب تاني."));
        for (String k : new String[]{"1", "2", "3", "4", "✔", "5", "6", "7", "8", "✔", "5", "6", "7", "8", "✔"}) Run.tap(change, k);
        assertTrue(change.isFinishing());
        assertTrue(Security.verify("5678", App.get(a).pinHash()));

        // Records a success to reset the attempt state before a new lock screen is opened.
        new Security.Attempts().recordSuccess();
        // A plain Intent opens the lock screen to unlock rather than to set a PIN; with biometrics
        // enabled it also opens a prompt.
        LockActivity l = Robolectric.buildActivity(LockActivity.class, new Intent()).setup().get();
        for (String k : new String[]{"9", "9", "9", "9", "✔"}) Run.tap(l, k);
        assertNotNull(Run.find(l, "الرمز غلط. جرّب تاني."));
        assertFalse(l.isFinishing());
        // A cancelled prompt shows the cancel message; tapping the biometric button opens a new
        // prompt, which then fails with no enrolled biometrics.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
        Run.idle();
        assertNotNull(Run.find(l, Biometric.message(Biometric.CANCELED)));
        Run.tap(l, "فتح بالبصمة");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "");
        Run.idle();
        assertNotNull(Run.find(l, Biometric.message(Biometric.NOT_ENROLLED)));
        // The no-biometrics error also turns the biometric setting off.
        assertFalse(App.get(a).biometricEnabled());

        Run.tap(a, "إزالة الرمز");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle();
        // After confirming removal, the hash is null and the status goes back to not set.
        assertNull(App.get(a).pinHash());
        assertNotNull(Run.find(a, "غير مفعّل"));
    }

    @Test public void lockRules() {
        String h = Security.hashWithNewSalt("1234");
        assertTrue(Security.verify("1234", h));
        assertFalse(Security.verify("1235", h));
        assertFalse(Security.verify("1234", null));
        Security.Attempts at = new Security.Attempts();
        at.recordSuccess();
        // Four failures do not lock, the fifth does, and a success clears the lock.
        for (int i = 0; i < 4; i++) at.recordFailure();
        assertFalse(at.locked());
        at.recordFailure();
        assertTrue(at.locked());
        assertTrue(at.secondsLeft() > 0);
        at.recordSuccess();
        assertFalse(at.locked());
        // the first missing capability names the reason
        assertEquals(Biometric.NO_HARDWARE, Biometric.resolve(true, false, false, false, false));
        assertEquals(Biometric.HW_UNAVAILABLE, Biometric.resolve(true, true, false, false, false));
        assertEquals(Biometric.NOT_ENROLLED, Biometric.resolve(true, true, false, true, false));
        // The last flag is false in every case, including the one that resolves to OK.
        assertEquals(Biometric.OK, Biometric.resolve(true, true, true, true, false));
    }
}
