package com.melmevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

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

/** Job 1: tabs and the PIN gate at start; job 18: security screen and lock rules. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
        App.get(RuntimeEnvironment.getApplication()).setPinHash(Security.hashWithNewSalt("1234"));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(1003, r.requestCode);
        LockActivity l = Robolectric.buildActivity(LockActivity.class, r.intent).setup().get();
        for (String k : new String[]{"1", "2", "3", "4", "✔"}) Run.tap(l, k);
        assertTrue(l.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, null);
        Run.until(() -> m.repo() != null && Run.find(m, "الرئيسية") != null);
    }

    @Test public void securityScreenShowsPinAndWrongPinRetries() {
        MainActivity a = Run.start();
        a.push(new SecurityScreen(a));
        assertNotNull(Run.find(a, "غير مفعّل"));
        App.get(a).setPinHash(Security.hashWithNewSalt("1234"));
        a.reload();
        assertNotNull(Run.find(a, "مفعّل — بيطلب الرمز عند الفتح"));
        new Security.Attempts().recordSuccess();
        LockActivity l = Robolectric.buildActivity(LockActivity.class, new Intent()).setup().get();
        for (String k : new String[]{"9", "9", "9", "9", "✔"}) Run.tap(l, k);
        assertNotNull(Run.find(l, "الرمز غلط. جرّب تاني."));
        assertFalse(l.isFinishing());
    }

    @Test public void lockRules() {
        String h = Security.hashWithNewSalt("1234");
        assertTrue(Security.verify("1234", h));
        assertFalse(Security.verify("1235", h));
        assertFalse(Security.verify("1234", null));
        Security.Attempts at = new Security.Attempts();
        at.recordSuccess();
        for (int i = 0; i < 4; i++) at.recordFailure();
        assertFalse(at.locked());
        at.recordFailure();
        assertTrue(at.locked());
        assertTrue(at.secondsLeft() > 0);
        at.recordSuccess();
        assertFalse(at.locked());
    }
}
