/*
 * Holds the reminder plumbing. Per-type switches live in the app preferences, keyed by the first
 * entry of each NotificationPlanner.TYPES row, and they decide whether the daily alarm is armed.
 * scheduleDaily and cancelDaily build the same broadcast PendingIntent, so a cancel matches the
 * armed alarm. When the alarm fires, ReminderReceiver plans messages and hands each one to post,
 * which creates the channel before notifying.
 */
package com.melmevan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melmevan.data.NotificationPlanner;
import com.melmevan.ui.MainActivity;

import java.util.Calendar;

/** Owns the daily reminder alarm, the notification channel, and the on/off switches.
 *
 *  A repeating alarm fires every day at a fixed hour; the receiver checks what is missing and posts
 *  it. */
public final class Notifications {

    /**
     * The channel created in ensureChannel and the builder in post both use this id, so the two
     * must stay equal.
     */
    public static final String CHANNEL_ID = "mahfazti_reminders";

    /** Hour of day (24h) for the daily check. */
    private static final int DAILY_HOUR = 20;

    /**
     * Request code for the alarm PendingIntent; scheduling and cancelling must share it for the
     * system to treat both as the same intent.
     */
    public static final int REQUEST_DAILY = 2001;

    private Notifications() { }

    // --- Channel ---

    /** Idempotent: Android keeps the original settings once a channel exists. */
    public static void ensureChannel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "تنبيهات محفظتي", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("تذكير بتسجيل المصروفات وتنبيهات الميزانية والديون");
        nm.createNotificationChannel(ch);
    }

    /** Whether the user has actually allowed notifications. The switches below are our own
     *  preference and can be on while this is off, which is why both are checked. */
    public static boolean permitted(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm != null && nm.areNotificationsEnabled();
    }

    /** Post one message; tapping it opens the main screen. */
    public static void post(Context ctx, NotificationPlanner.Message m, int id) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Creating the channel on every post makes sure it exists even when no other path has
        // created it yet.
        ensureChannel(ctx);

        Intent open = new Intent(ctx, MainActivity.class);
        // Using the notification id as request code gives each posted notification its own
        // PendingIntent instead of one shared, overwritten intent.
        PendingIntent tap = PendingIntent.getActivity(
            ctx, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(ctx, CHANNEL_ID)
            .setContentTitle(m.title)
            .setContentText(m.body)
            .setSmallIcon(R.drawable.ic_wallet)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build();
        try { nm.notify(id, n); } catch (RuntimeException ignored) { }
    }

    // --- Switches ---

    public static boolean typeEnabled(Context ctx, String key) {
        // A key never written reads as true, so every type starts enabled.
        return App.get(ctx).prefs().getBoolean(key, true);
    }

    public static void setTypeEnabled(Context ctx, String key, boolean on) {
        App.get(ctx).prefs().edit().putBoolean(key, on).apply();
        // Switching any type on re-arms the alarm; it is cancelled only once every type is off.
        if (on) scheduleDaily(ctx); else if (!anyTypeEnabled(ctx)) cancelDaily(ctx);
    }

    /** When every switch is off there is no reason to keep waking the phone. */
    public static boolean anyTypeEnabled(Context ctx) {
        for (String[] t : NotificationPlanner.TYPES)
            if (typeEnabled(ctx, t[0])) return true;
        return false;
    }

    // --- Alarm ---

    /** Arm the daily inexact alarm for the next occurrence of DAILY_HOUR. Re-arming replaces the
     *  previous alarm, so this is safe to call repeatedly. */
    public static void scheduleDaily(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, DAILY_HOUR);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Example: called at 21:30, the calendar points at 20:00 today, which has passed, so it
        // moves to 20:00 tomorrow. Called at 08:00, it stays at 20:00 today. An exactly equal time
        // also rolls forward.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
        PendingIntent pi = dailyIntent(ctx);
        try {
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pi);
        } catch (RuntimeException ignored) { }
    }

    public static void cancelDaily(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am != null) am.cancel(dailyIntent(ctx));
    }

    private static PendingIntent dailyIntent(Context ctx) {
        Intent i = new Intent(ctx, ReminderReceiver.class);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(ctx, REQUEST_DAILY, i, flags);
    }
}
