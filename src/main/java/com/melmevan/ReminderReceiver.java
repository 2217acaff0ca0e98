/*
 * Runs when the daily alarm broadcast arrives. It gives up early unless some type is switched on
 * and the system allows notifications. It then asks NotificationPlanner for today's messages,
 * filtered through the per-type switches, and posts them under consecutive ids starting at 100.
 */
package com.melmevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmevan.data.NotificationPlanner;
import com.melmevan.data.Repo;

import java.time.LocalDate;
import java.util.List;

/** Fires once a day: asks {@link NotificationPlanner} what is missing and posts it. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            if (!Notifications.anyTypeEnabled(ctx)) return;
            if (!Notifications.permitted(ctx)) return;

            // The checks above come first because the first repo() call in a process opens and
            // migrates the database.
            Repo repo = App.get(ctx).repo();
            LocalDate today = LocalDate.now();

            List<NotificationPlanner.Message> messages = NotificationPlanner.plan(
                repo, today, NotificationPlanner.loggedToday(repo, today),
                key -> Notifications.typeEnabled(ctx, key));

            int id = 100;
            for (NotificationPlanner.Message m : messages) {
                Notifications.post(ctx, m, id++);
                if (id > 104) break; // at most five notifications (ids 100-104) per run
            }
        } catch (RuntimeException ignored) {
            // receivers must never crash
        }
    }
}
