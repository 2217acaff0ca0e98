/*
 * Builds the security page reached from Settings, reading App's PIN hash and biometric flag on each
 * build(). Without a PIN it offers one button that opens LockActivity with EXTRA_SETUP; with a PIN
 * it offers change (EXTRA_CHANGE) and remove (App.setPinHash(null) after a confirm dialog). The
 * biometric row shows BiometricUnlock.status as text and a switch that writes
 * App.setBiometricEnabled; the switch is usable only with a PIN set and a usable sensor, or while it
 * is on, so it can always be turned off. LockActivity runs as a separate activity, so the page
 * rebuilds itself through act.reload() when the window regains focus with the PIN state changed.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melmevan.App;
import com.melmevan.R;
import com.melmevan.data.Biometric;

/** PIN lock and biometric unlock settings. */
public final class SecurityScreen extends Screen {

    public SecurityScreen(MainActivity a) { super(a); }

    @Override public View build() {
        App app = App.get(act);
        boolean hasPin = app.pinHash() != null;
        LinearLayout root = page();
        root.addView(topBar("الحماية", "قفل التطبيق برمز أو بصمة", null, backButton()));
        LinearLayout body = content();

        // ── PIN ──
        body.addView(sectionTitle("رمز الحماية"));
        LinearLayout pin = Ui.card(act);
        pin.addView(Ui.text(act, "قفل التطبيق برمز", 13.5f, R.attr.c_text, true));
        pin.addView(Ui.text(act, hasPin ? "مفعّل — بيطلب الرمز عند الفتح" : "غير مفعّل",
                11.5f, hasPin ? R.attr.c_income : R.attr.c_text_muted, false));
        if (!hasPin) {
            TextView set = Ui.button(act, "تعيين رمز", R.drawable.bg_btn_primary, R.attr.c_on_primary);
            set.setOnClickListener(v -> openLock(LockActivity.EXTRA_SETUP));
            Ui.margin(set, 0, 12, 0, 0);
            pin.addView(set);
        } else {
            TextView change = Ui.button(act, "تغيير الرمز", R.drawable.bg_btn_ghost, R.attr.c_text);
            change.setOnClickListener(v -> openLock(LockActivity.EXTRA_CHANGE));
            Ui.margin(change, 0, 12, 0, 0);
            pin.addView(change);
            TextView remove = Ui.button(act, "إزالة الرمز", R.drawable.bg_btn_expense, R.attr.c_on_primary);
            remove.setOnClickListener(v -> new AlertDialog.Builder(act)
                    .setTitle("إزالة رمز الحماية")
                    .setMessage("التطبيق هيفتح من غير رمز لحد ما تعيّن رمز جديد.")
                    .setPositiveButton("إزالة", (d, w) -> {
                        app.setPinHash(null);
                        toast("تمت إزالة الرمز");
                        act.reload();
                    })
                    .setNegativeButton("إلغاء", null)
                    .show());
            Ui.margin(remove, 0, 8, 0, 0);
            pin.addView(remove);
        }
        body.addView(pin);

        // ── Biometric ──
        body.addView(sectionTitle("البصمة"));
        LinearLayout bio = Ui.card(act);
        int status = BiometricUnlock.status(act);
        boolean usable = Biometric.usable(status);
        boolean on = app.biometricEnabled();
        LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
        LinearLayout labels = Ui.column(act);
        labels.addView(Ui.text(act, "فتح التطبيق بالبصمة", 13.5f, R.attr.c_text, true));
        labels.addView(Ui.text(act, usable ? "البصمة متاحة على الجهاز ده" : Biometric.message(status),
                11.5f, usable ? R.attr.c_income : R.attr.c_text_muted, false));
        labels.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(labels);
        Switch sw = new Switch(act);
        // Set before the listener, so the initial state writes nothing.
        sw.setChecked(on);
        sw.setEnabled(on || (hasPin && usable));
        sw.setOnCheckedChangeListener((b, checked) -> {
            app.setBiometricEnabled(checked);
            toast(checked ? "تم تشغيل الفتح بالبصمة" : "تم إيقاف الفتح بالبصمة");
        });
        row.addView(sw);
        bio.addView(row);
        // The lock screen, and with it the fingerprint button, only appears when a PIN is set.
        if (!hasPin) bio.addView(caption("البصمة بتشتغل مع رمز الحماية. عيّن رمز الأول."));
        body.addView(bio);

        body.addView(caption("الرمز بيتحفظ مشفّر على جهازك، مش نص صريح. بعد ٥ محاولات غلط "
                + "الإدخال بيتقفل ٣٠ ثانية."));
        root.addView(scroller(body));

        // LockActivity covers this window; when focus comes back with a PIN saved or gone, rebuild.
        // The listener sits on the window's observer and is removed once this page is detached.
        ViewTreeObserver obs = act.getWindow().getDecorView().getViewTreeObserver();
        ViewTreeObserver.OnWindowFocusChangeListener refresh = focus -> {
            if (focus && root.isAttachedToWindow() && (app.pinHash() != null) != hasPin) act.reload();
        };
        obs.addOnWindowFocusChangeListener(refresh);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) {
                act.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(refresh);
            }
        });
        return root;
    }

    /** Opens the PIN pad in setup or change mode. */
    private void openLock(String extra) {
        act.startActivity(new Intent(act, LockActivity.class).putExtra(extra, true));
    }
}
