/*
 * Runs on a broadcast, checks the stored per-type switches through Notifications and, if any is
 * on, arms the daily alarm again, swallowing any runtime error.
 */
package com.melmevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms the daily reminder after the phone restarts.
 *
 *  Re-schedules only while at least one category is still on. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            if (Notifications.anyTypeEnabled(ctx)) Notifications.scheduleDaily(ctx);
        } catch (RuntimeException ignored) { /* receivers must never crash */ }
    }
}
