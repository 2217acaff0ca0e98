/*
 * Builds the notification settings page on each build() call, reading the current state each time.
 * When Notifications.permitted reports that the system blocks the app, a warning card comes first,
 * with a button that opens the system notification settings. Each entry of
 * NotificationPlanner.TYPES, where index 0 is the preference key and index 1 its label, becomes a
 * row with a description and a switch. The switch writes each choice straight back through
 * Notifications.setTypeEnabled. label and desc map keys to display text for the toast and the row
 * subtitle.
 */
package com.melmevan.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.NotificationPlanner;

/** Notification settings: one switch per notification type, plus a warning when the system
 *  blocks notifications for the app. */
public class NotificationsScreen extends Screen {

    public NotificationsScreen(MainActivity a) { super(a); }

    @Override public View build() {
        LinearLayout root = page();
        root.addView(topBar("التنبيهات", "تذكيرات من بياناتك أنت", null, backButton()));
        LinearLayout body = content();

        // Checked on each build, so the card is gone once a later build finds notifications
        // allowed.
        if (!com.melmevan.Notifications.permitted(act)) {
            LinearLayout warn = Ui.card(act);
            warn.addView(Ui.text(act, "التنبيهات ممنوعة من إعدادات أندرويد", 13.5f, R.attr.c_expense, true));
            warn.addView(caption("التطبيق مش هيقدر يعرض تنبيهات لحد ما تسمح له من إعدادات النظام."));
            TextView go = Ui.button(act, "فتح إعدادات التنبيهات", R.drawable.bg_btn_ghost, R.attr.c_text);
            go.setOnClickListener(v -> {
                try {
                    // Raw action and extra names open the per-app notification settings; if no
                    // activity handles them, the exception is caught and a toast tells the user to
                    // open them by hand.
                    act.startActivity(new android.content.Intent(
                            "android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", act.getPackageName()));
                } catch (RuntimeException e) { toast("افتح إعدادات التطبيق من النظام"); }
            });
            Ui.margin(go, 0, 10, 0, 0);
            warn.addView(go);
            body.addView(warn);
        }

        LinearLayout card = Ui.card(act);
        for (String[] t : NotificationPlanner.TYPES) {
            LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 8));
            LinearLayout labels = Ui.column(act);
            labels.addView(Ui.text(act, t[1], 13.5f, R.attr.c_text, true));
            labels.addView(Ui.text(act, desc(t[0]), 11.5f, R.attr.c_text_muted, false));
            labels.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(labels);
            Switch sw = new Switch(act);
            // Set before the listener is attached, so the initial state triggers neither a write
            // nor a toast.
            sw.setChecked(com.melmevan.Notifications.typeEnabled(act, t[0]));
            // Captures this row's key for the listener.
            String key = t[0];
            sw.setOnCheckedChangeListener((v, on) -> {
                com.melmevan.Notifications.setTypeEnabled(act, key, on);
                // label looks the key up again in TYPES to name the type that was switched.
                toast((on ? "تم تشغيل: " : "تم إيقاف: ") + label(key));
            });
            row.addView(sw);
            card.addView(row);
        }
        body.addView(card);

        body.addView(caption("الفحص بيتم مرة واحدة يوميًا الساعة ٨ مساءً على جهازك، وبدون أي اتصال بالإنترنت. "
                + "التنبيهات مش بتظهر على شاشة القفل بأرقام مالية."));
        root.addView(scroller(body));
        return root;
    }

    private String label(String key) {
        for (String[] t : NotificationPlanner.TYPES) if (t[0].equals(key)) return t[1];
        // Falls back to the raw key when no TYPES entry matches.
        return key;
    }

    private String desc(String key) {
        switch (key) {
            case NotificationPlanner.TYPE_BILLS: return "قبل الاستحقاق بثلاثة أيام";
            case NotificationPlanner.TYPE_RECURRING: return "إيراد متكرر مستحق";
            case NotificationPlanner.TYPE_DEBTS: return "ديون قريبة أو متأخرة";
            case NotificationPlanner.TYPE_BUDGET: return "عند ٧٥٪ و٩٠٪ و١٠٠٪ من الميزانية أو تجاوزها";
            case NotificationPlanner.TYPE_GOALS: return "هدف ادخار قرب موعده";
            case NotificationPlanner.TYPE_EXPENSE_REMINDER:
                return "لو مضى اليوم من غير ما تسجل أي حركة";
            // A type with no description gets an empty subtitle line.
            default: return "";
        }
    }
}
