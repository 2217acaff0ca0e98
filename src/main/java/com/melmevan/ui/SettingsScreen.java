/*
 * Builds the settings page as one scrolling column of cards: currency, theme, budget alerts,
 * security and backup, categories, a data summary and an about card. Every card reads its state
 * once, when build runs, from the activity (currency, theme), the repository (alert flag, counts)
 * or App (the PIN hash). Taps either write a setting through repo or push another screen onto the
 * activity; a currency change also calls act.reload(). infoRow supplies the label and value rows
 * used by the last two cards.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melmevan.App;
import com.melmevan.R;
import com.melmevan.data.Money;

public class SettingsScreen extends Screen {
    public SettingsScreen(MainActivity act) { super(act); }

    @Override
    public View build() {
        LinearLayout page = page();
        page.addView(topBar("الإعدادات", "كل شيء محفوظ على جهازك", null, backButton()));
        LinearLayout c = content();

        // ── Currency ──
        c.addView(sectionTitle("العملة"));
        LinearLayout curCard = Ui.card(act);
        // The note shows the symbol of the current currency.
        curCard.addView(Ui.text(act, "العملة الافتراضية " + Money.symbol(act.currency()) + ". تغيير العملة يغيّر رمز العرض فقط، " +
                "ولا يحوّل المبالغ المسجلة ولا يغيّر قيمتها.", 12.5f, R.attr.c_text_muted, false));
        LinearLayout chips = Ui.row(act, Gravity.CENTER_VERTICAL);
        // Each of these six codes becomes one chip, and the chip equal to act.currency() is drawn
        // selected.
        String[] currencies = {"EGP", "SAR", "AED", "USD", "EUR", "GBP"};
        // The chips sit inside a horizontal scroller, so the row can be wider than the card, and
        // its scrollbar is hidden.
        HorizontalScrollView hs = new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(chips);
        for (String cur : currencies) {
            boolean sel = cur.equals(act.currency());
            TextView ch = Ui.chip(act, cur + " " + Money.symbol(cur), sel);
            Ui.margin(ch, 0, 0, 6, 0);
            ch.setOnClickListener(v -> {
                // This reads act.currency() at tap time, not the sel captured at build. Tapping
                // the active chip does nothing, so no dialog opens for a no-op change.
                if (cur.equals(act.currency())) return;
                new AlertDialog.Builder(act)
                        .setTitle("تغيير العملة إلى " + cur)
                        .setMessage("سيتم عرض المبالغ بنفس الأرقام مع رمز العملة الجديد. لن يتم تحويل أي مبلغ، " +
                                "لأن التطبيق لا يستخدم أسعار صرف.")
                        .setPositiveButton("تغيير", (d, w) -> {
                            // Only the "currency" setting string is written. Stored amounts are
                            // untouched, which matches the dialog's promise that nothing is
                            // converted.
                            repo.setSetting("currency", cur);
                            toast("تم تغيير رمز العملة");
                            act.reload();
                        })
                        .setNegativeButton("إلغاء", null)
                        .show();
            });
            chips.addView(ch);
        }
        Ui.margin(hs, 0, 10, 0, 0);
        curCard.addView(hs);
        c.addView(curCard);

        // ── Theme ──
        c.addView(sectionTitle("المظهر"));
        LinearLayout theme = Ui.card(act);
        LinearLayout tc = Ui.row(act, Gravity.CENTER_VERTICAL);
        // Both chips take their initial selection from the single act.isDark() value, so exactly
        // one starts selected. Each passes its target mode to toggleTheme instead of flipping the
        // current one.
        TextView light = Ui.chip(act, "فاتح", !act.isDark());
        light.setOnClickListener(v -> act.toggleTheme(false));
        tc.addView(light);
        TextView dark = Ui.chip(act, "غامق", act.isDark());
        Ui.margin(dark, 6, 0, 0, 0);
        dark.setOnClickListener(v -> act.toggleTheme(true));
        tc.addView(dark);
        theme.addView(tc);
        c.addView(theme);

        // ── Alerts ──
        c.addView(sectionTitle("التنبيهات"));
        LinearLayout al = Ui.card(act);
        LinearLayout ar = Ui.row(act, Gravity.CENTER_VERTICAL);
        LinearLayout at = Ui.column(act);
        at.addView(Ui.text(act, "تنبيهات الميزانية", 13.5f, R.attr.c_text, true));
        at.addView(Ui.text(act, "عند استهلاك ٧٥٪ و٩٠٪ و١٠٠٪ من الميزانية أو تجاوزها", 11.5f, R.attr.c_text_muted, false));
        // Width 0 with weight 1 makes the text column take all
        // leftover space, which pushes the switch to the row's far end.
        at.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ar.addView(at);
        Switch sw = new Switch(act);
        // The flag is stored as "1" or "0". A missing value defaults to "1", so alerts start on,
        // and any stored value other than "1" reads as off.
        sw.setChecked("1".equals(repo.setting("budget_alerts", "1")));
        // The listener is attached after setChecked, so setting the initial state writes nothing
        // and shows no toast.
        sw.setOnCheckedChangeListener((b, on) -> {
            repo.setSetting("budget_alerts", on ? "1" : "0");
            toast(on ? "تم تشغيل تنبيهات الميزانية" : "تم إيقاف تنبيهات الميزانية");
        });
        ar.addView(sw);
        al.addView(ar);
        c.addView(al);
        TextView allAlerts = Ui.button(act, "إعدادات كل التنبيهات", R.drawable.bg_btn_ghost, R.attr.c_text);
        allAlerts.setOnClickListener(v -> act.push(new NotificationsScreen(act)));
        Ui.margin(allAlerts, 0, 8, 0, 0);
        // The button goes into the alert card below the switch row, even though the card was
        // already added to c.
        al.addView(allAlerts);

        // ── Security & backup ──
        c.addView(sectionTitle("الحماية والنسخ الاحتياطي"));
        LinearLayout sec = Ui.card(act);
        // The lock counts as on whenever a PIN hash exists. This one check picks both the status
        // text and its colour.
        boolean locked = App.get(act).pinHash() != null;
        LinearLayout sr = Ui.row(act, Gravity.CENTER_VERTICAL);
        LinearLayout st = Ui.column(act);
        st.addView(Ui.text(act, "قفل التطبيق برمز", 13.5f, R.attr.c_text, true));
        st.addView(Ui.text(act, locked ? "مفعّل — بيطلب الرمز عند الفتح" : "غير مفعّل",
                11.5f, locked ? R.attr.c_income : R.attr.c_text_muted, false));
        st.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sr.addView(st);
        // The whole row is the tap target, so there is no separate button.
        sr.setClickable(true);
        sr.setOnClickListener(v -> act.push(new SecurityScreen(act)));
        sec.addView(sr);
        sec.addView(divider());
        LinearLayout br = Ui.row(act, Gravity.CENTER_VERTICAL);
        LinearLayout bt = Ui.column(act);
        bt.addView(Ui.text(act, "النسخ الاحتياطي والاستعادة", 13.5f, R.attr.c_text, true));
        bt.addView(Ui.text(act, "ملف واحد فيه كل بياناتك وصور الفواتير", 11.5f, R.attr.c_text_muted, false));
        bt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        br.addView(bt);
        br.setClickable(true);
        br.setOnClickListener(v -> act.push(new BackupScreen(act)));
        sec.addView(br);
        c.addView(sec);

        // ── Categories ──
        c.addView(sectionTitle("الفئات"));
        LinearLayout cat = Ui.card(act);
        cat.addView(Ui.text(act, "أضف أو عدّل أو احذف فئات المصروفات ومصادر الإيرادات. حذف فئة مستخدمة يؤرشفها ويحفظ تاريخ حركاتها.",
                12.5f, R.attr.c_text_muted, false));
        TextView manage = Ui.button(act, "إدارة الفئات", R.drawable.bg_btn_ghost, R.attr.c_text);
        manage.setOnClickListener(v -> act.push(new CategoriesScreen(act)));
        Ui.margin(manage, 0, 10, 0, 0);
        cat.addView(manage);
        c.addView(cat);

        // ── Data summary ──
        c.addView(sectionTitle("بياناتك"));
        LinearLayout dc = Ui.card(act);
        dc.addView(infoRow("الحسابات", String.valueOf(repo.accounts(true).size())));
        // Each figure is read during build. The transaction count counts every live transaction
        // at any date.
        dc.addView(infoRow("الحركات", String.valueOf(repo.txnCount(Long.MIN_VALUE, Long.MAX_VALUE))));
        dc.addView(infoRow("العمليات المتكررة", String.valueOf(repo.recurringRules().size())));
        dc.addView(divider());
        dc.addView(Ui.text(act, "التطبيق يعمل بدون إنترنت، ولا يرسل بياناتك إلى أي جهة. " +
                "لا يطلب التطبيق إذن الإنترنت أصلًا.", 12f, R.attr.c_text_muted, false));
        c.addView(dc);

        // ── About ──
        c.addView(sectionTitle("عن التطبيق"));
        LinearLayout ab = Ui.card(act);
        ab.addView(infoRow("الاسم", "محفظتي"));
        ab.addView(infoRow("الإصدار", "1.5.0"));
        ab.addView(infoRow("قاعدة البيانات", "نسخة 2 · ترحيل تلقائي عند التحديث"));
        c.addView(ab);

        // Only the content column is wrapped in the scroller, so the top bar added earlier stays
        // outside it.
        page.addView(scroller(c));
        return page;
    }

    /**
     * Places a muted label, weighted to fill the row, before a bold value, with 6dp of padding
     * above and below.
     */
    private View infoRow(String label, String value) {
        LinearLayout r = Ui.row(act, Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(act, 6f), 0, Ui.dp(act, 6f));
        TextView l = Ui.text(act, label, 12.5f, R.attr.c_text_muted, false);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(l);
        r.addView(Ui.text(act, value, 13f, R.attr.c_text, true));
        return r;
    }
}
