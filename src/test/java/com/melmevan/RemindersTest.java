/*
 * Checks under Robolectric that the daily reminder alarm is armed at start, stays armed while any
 * notification-type switch is on and is cancelled once all are off. It also checks that firing the
 * alarm posts the planned notification and that a boot broadcast arms it again. A second test
 * calls NotificationPlanner.plan directly with a budget overrun and per-type toggles.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Switch;

import com.melmevan.data.NotificationPlanner;
import com.melmevan.data.Repo;
import com.melmevan.data.Reports;
import com.melmevan.ui.MainActivity;
import com.melmevan.ui.SettingsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Job 19: the start and the reminder switches arm the daily alarm, the alarm posts what is planned, boot arms it again. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    @Test public void startArmsTheAlarmSwitchesKeepItWhileOneIsOnItPostsAndBootRearms() throws Exception {
        MainActivity a = Run.start();
        // Robolectric keeps one AlarmManager per context: the start arms the application's
        assertNotNull(shadowOf(App.get(a).getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        // The remaining asserts read the activity's own AlarmManager shadow, which is separate
        // from the application's one checked above.
        AlarmManager am = a.getSystemService(AlarmManager.class);
        ShadowAlarmManager alarms = shadowOf(am);
        a.push(new SettingsScreen(a));
        Run.tap(a, "إعدادات كل التنبيهات");
        List<Switch> switches = Run.all(a, Switch.class);
        // The screen shows one switch per planner type; the test takes index 0 to be the expense
        // reminder, as the preference key checked below confirms.
        assertEquals(NotificationPlanner.TYPES.length, switches.size());
        Switch reminder = switches.get(0);
        assertTrue(reminder.isChecked());
        reminder.performClick();
        // The default passed here is true, so this only passes if turning the switch off actually
        // wrote false under the type's key.
        assertFalse(App.get(a).prefs().getBoolean(NotificationPlanner.TYPE_EXPENSE_REMINDER, true));
        reminder.performClick();
        // The reminder is back on and every other type is turned off, so exactly one switch is on.
        for (Switch s : switches.subList(1, switches.size())) s.performClick();
        assertNotNull(alarms.peekNextScheduledAlarm());
        reminder.performClick();
        // With every switch off the alarm is cancelled, not just left to post nothing.
        assertNull(alarms.peekNextScheduledAlarm());
        reminder.performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The re-armed alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Sending the PendingIntent stands in for the alarm firing; idling then runs the
        // receiver's posted work.
        alarm.operation.send();
        Run.idle();
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications())
            titles.add(shadowOf(n).getContentTitle().toString());
        // Only the reminder type is enabled and nothing was logged today, so exactly one
        // notification is posted.
        assertEquals(List.of("لسه مسجلتش مصروفات النهارده"), titles);

        // Cancelling first proves that the alarm seen after the boot broadcast was newly armed by
        // the receiver.
        am.cancel(alarm.operation);
        assertNull(alarms.peekNextScheduledAlarm());
        a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(a.getPackageName()));
        Run.idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * The budget is 10_000 (100.00) on the first expense category, and Run.add files the 12_000
     * expense under that same category, so the month is 20.00 over. Because an expense was logged
     * today, no reminder is planned and only the budget message remains. The lambda acts as the
     * per-type enabled check: all types on gives one message, and budget off gives none.
     */
    @Test public void planFollowsTogglesTodayAndBudget() {
        Repo repo = Run.start().repo();
        LocalDate t = LocalDate.now();
        long cash = repo.createAccount("نقدي", "cash", 500_000);
        long cat = repo.categories("expense", false).get(0).id;
        repo.reports().setBudget(Reports.monthKey(t.getYear(), t.getMonthValue()), cat, 10_000);
        TransactionsTest.expense(repo, cash, 12_000, "x");
        assertTrue(NotificationPlanner.loggedToday(repo, t));
        List<NotificationPlanner.Message> all = NotificationPlanner.plan(repo, t, true, k -> true);
        assertEquals(1, all.size());
        assertEquals(NotificationPlanner.TYPE_BUDGET, all.get(0).type);
        assertTrue(all.get(0).title.startsWith("تجاوزت الميزانية: "));
        assertTrue(NotificationPlanner.plan(repo, t, true,
                k -> !k.equals(NotificationPlanner.TYPE_BUDGET)).isEmpty());
    }
}
