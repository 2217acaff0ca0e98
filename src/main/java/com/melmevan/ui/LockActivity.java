/*
 * Serves as a numeric PIN pad for three flows chosen by intent extras: creating a PIN, changing
 * it, or unlocking the app. Key presses build up a shared digit buffer that is shown as dots, and
 * the check key hands off to submit. In setup mode, submit runs a two-pass confirmation and stores
 * a salted hash through App; change mode first verifies the current PIN, then runs setup's passes
 * for the new one. In unlock mode, it verifies the PIN against the stored
 * hash while Security.Attempts counts failures and imposes a wait. Biometric unlock is offered in
 * unlock mode when App reports it enabled, and any success returns RESULT_OK and finishes the
 * screen.
 */
package com.melmevan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevan.App;
import com.melmevan.R;
import com.melmevan.data.Biometric;
import com.melmevan.data.Security;

import java.util.Locale;

/**
 * شاشة قفل / إنشاء / تغيير رمز (PIN) — رقمية بالكامل.
 *
 *  - setup: إدخال الرمز مرتين للتأكيد ثم حفظ التجزئة.
 *  - change: التحقق من الرمز الحالي، ثم نفس خطوات setup للرمز الجديد.
 *  - unlock: التحقق من الرمز (أو البصمة لو مفعلة).
 */
public class LockActivity extends Activity {

    /**
     * Both extras are read as booleans, and unlock mode applies when neither is set. If both are
     * set, setup wins: its title, its hint and its two passes without the current PIN.
     */
    public static final String EXTRA_SETUP = "setup";   // إنشاء رمز لأول مرة
    public static final String EXTRA_CHANGE = "change"; // تغيير رمز موجود

    /**
     * Holds the digits typed so far, up to 12 of them. It is cleared after the first setup pass,
     * after a mismatch and after a failed verify, so the dots never show input that was already
     * used.
     */
    private final StringBuilder entered = new StringBuilder();
    /**
     * Null means the first entry is still pending, and non-null means the next submit is the
     * confirmation. A mismatch sets it back to null, so the user starts over.
     */
    private String firstPin;            // لحظة الإدخال الأولى (للمقارنة عند التأكيد)
    private TextView dots;
    private TextView message;
    private TextView titleView;
    private TextView bioStatus;
    private boolean setupMode;
    private boolean changeMode;
    /**
     * Shared by onKey, which refuses every key while it reports locked, and by submit, which
     * records the outcome of each unlock verify.
     */
    private final Security.Attempts attempts = new Security.Attempts();

    // يحقن لغة العربية لكل العناصر قبل الرسم
    @Override
    protected void attachBaseContext(Context base) {
        Locale ar = new Locale("ar", "EG");
        // Locale.setDefault changes the default locale for the whole process, not just this
        // screen. The configuration override makes resources and layout direction resolve before
        // any view is built.
        Locale.setDefault(ar);
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(ar);
        cfg.setLayoutDirection(ar);
        super.attachBaseContext(base.createConfigurationContext(cfg));
    }

    @Override
    protected void onCreate(Bundle b) {
        // The theme is set before super.onCreate and before buildUi, so the R.attr colors looked
        // up while building resolve against the dark theme.
        setTheme(R.style.AppThemeDark);
        super.onCreate(b);
        // The extras must be read before buildUi, because the title, the hint text and whether the
        // biometric button exists all depend on them.
        setupMode = getIntent().getBooleanExtra(EXTRA_SETUP, false);
        changeMode = getIntent().getBooleanExtra(EXTRA_CHANGE, false);
        buildUi();
    }

    /**
     * يبني واجهة لوحة الأرقام بالكامل في الكود (لا يحتاج ملف XML).
     *
     * <p>الواجهة تتكوّن من عنوان الحالة (إنشاء/قفل/تغيير)، مؤشر النقاط (كم رقمًا أُدخل
     * بينما القيمة لا تُعرض أبدًا)، ثم لوحة الأرقام نفسها. في وضع القفل ومع تفعيل
     * البصمة، يُضاف زر لفتح القفل بالبصمة.
     */
    private void buildUi() {
        LinearLayout root = Ui.column(this);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Ui.color(this, R.attr.c_bg));
        int pad = Ui.dp(this, 24);
        root.setPadding(pad, pad, pad, pad);

        // رمز التطبيق
        LinearLayout logo = new LinearLayout(this);
        logo.setGravity(Gravity.CENTER);
        logo.setBackgroundResource(R.drawable.bg_fab);
        int logoSize = Ui.dp(this, 72);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(logoSize, logoSize);
        logo.setLayoutParams(lp);
        logo.addView(Ui.icon(this, R.drawable.ic_wallet, R.attr.c_on_primary, 34));
        root.addView(logo);

        // Chooses the title by mode. With setup=false and change=true it shows the current-PIN
        // prompt; with both false it shows the unlock prompt.
        titleView = Ui.text(this,
                setupMode ? "اختر رمز حماية"
                        : changeMode ? "رمزك الحالي"
                        : "أدخل رمز الحماية",
                18f, R.attr.c_text, true);
        titleView.setGravity(Gravity.CENTER);
        Ui.margin(titleView, 0, 18, 0, 6);
        root.addView(titleView);

        TextView sub = Ui.text(this,
                setupMode
                        ? "٤ أرقام على الأقل. الرمز بيتحفظ مشفّر، مش نص صريح."
                        : "رمز الحماية بيحمي بياناتك لو حد فتح التليفون.",
                12.5f, R.attr.c_text_muted, false);
        sub.setGravity(Gravity.CENTER);
        Ui.margin(sub, 0, 0, 0, 14);
        root.addView(sub);

        // مؤشر النقاط
        dots = Ui.text(this, "", 26f, R.attr.c_primary, true);
        dots.setGravity(Gravity.CENTER);
        Ui.margin(dots, 0, 0, 0, 10);
        root.addView(dots);

        message = Ui.text(this, "", 13f, R.attr.c_expense, true);
        message.setGravity(Gravity.CENTER);
        Ui.margin(message, 0, 0, 0, 10);
        root.addView(message);

        // لوحة الأرقام
        LinearLayout keypad = Ui.column(this);
        keypad.setGravity(Gravity.CENTER);
        // Each label is passed verbatim to onKey, so the digit strings themselves are appended to
        // the buffer. The bottom row's outer keys act as delete and submit.
        String[][] keys = {{"1","2","3"},{"4","5","6"},{"7","8","9"},{"⌫","0","✔"}};
        for (String[] row : keys) {
            LinearLayout r = Ui.row(this, Gravity.CENTER);
            for (final String k : row) {
                TextView key = Ui.text(this, k, 22f, R.attr.c_text, true);
                key.setGravity(Gravity.CENTER);
                key.setBackgroundResource(R.drawable.bg_pill);
                int sz = Ui.dp(this, 66);
                LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(sz, sz);
                kp.setMargins(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
                key.setLayoutParams(kp);
                key.setClickable(true);
                // k is final per iteration, so each key's listener captures its own label.
                key.setOnClickListener(v -> onKey(k));
                r.addView(key);
            }
            keypad.addView(r);
        }
        root.addView(keypad);

        bioStatus = Ui.text(this, "", 12.5f, R.attr.c_text_muted, false);
        bioStatus.setGravity(Gravity.CENTER);
        Ui.margin(bioStatus, 0, 14, 0, 6);
        root.addView(bioStatus);

        // The button is added only when the screen is in unlock mode and App reports biometrics
        // enabled.
        if (!setupMode && !changeMode && App.get(this).biometricEnabled()) {
            TextView bio = Ui.button(this, "فتح بالبصمة", R.drawable.bg_btn_ghost, R.attr.c_text);
            bio.setOnClickListener(v -> startBiometric());
            Ui.margin(bio, 0, 4, 0, 0);
            root.addView(bio);
        }

        setContentView(root);
        // Called after setContentView so the dots view starts out matching the empty buffer.
        updateDots();
        // لو القفل والبصمة مفعلة، نحاول فتح البصمة تلقائياً
        if (!setupMode && !changeMode && App.get(this).biometricEnabled()) {
            startBiometric();
        }
    }

    /**
     * يعالج الضغط على مفتاح واحد في لوحة الأرقام ويُحدّث النقاط/الرسالة.
     *
     * <p>المفاتيح: الأرقام، حذف (⌫)، موافقة (✔). عند قفل الإدخال بسبب محاولات
     * فاشلة كثيرة (انظر {@link Security.Attempts})، أي ضغطة تُظهر عدّاد الثواني
     * ولا تُضيف شيئًا للرمز المُدخل.
     */
    private void onKey(String k) {
        // This check runs first, so while locked even delete and submit do nothing except refresh
        // the countdown text.
        if (attempts.locked()) {
            message.setText("محاولات كثيرة. استنى " + attempts.secondsLeft() + " ثانية.");
            return;
        }
        if ("⌫".equals(k)) { if (entered.length() > 0) entered.deleteCharAt(entered.length() - 1); updateDots(); return; }
        if ("✔".equals(k)) { submit(); return; }
        // Digits beyond 12 are dropped silently. A 13th press leaves the length at 12, and the
        // dots simply redraw unchanged.
        if (entered.length() < 12) entered.append(k);
        updateDots();
        // In setup mode only, reaching 4 digits clears any earlier message, such as the
        // minimum-length warning.
        if (entered.length() >= 4 && setupMode) {
            // تقدر تضغط ✔ في أي وقت بعد ٤ أرقام
            message.setText("");
        }
    }

    private void updateDots() {
        StringBuilder d = new StringBuilder();
        // Draws one dot plus a space per digit, so three digits give "● ● " followed by one more
        // "● " with a trailing space.
        for (int i = 0; i < entered.length(); i++) d.append("● ");
        dots.setText(d.toString());
    }

    /**
     * <ul>
     * <li><b>إنشاء رمز:</b> مرحلتان — الأولى تحفظ الرمز مؤقتًا وتطلب التأكيد،
     *     والثانية تقارن وتحفظ التجزئة. لو لم تتطابق، يُمسح كل شيء ويُطلب رمز جديد.</li>
     * <li><b>تغيير رمز:</b> يتحقق أولًا من الرمز الحالي كما في القفل، ثم مرحلتا الإنشاء.</li>
     * <li><b>قفل (فتح التطبيق):</b> يتحقق من الرمز مقابل التجزئة المحفوظة، مع احتساب
     *     المحاولات الفاشلة في <code>Security.Attempts</code>.</li>
     * </ul>
     *
     * <p>النتيجة الناجحة تُمرر <code>RESULT_OK</code> لمن فتح الشاشة.
     */
    private void submit() {
        String pin = entered.toString();
        // The length check comes before the mode branch. A short PIN therefore neither fills the
        // first setup pass nor counts as a failed unlock attempt.
        if (pin.length() < 4) { message.setText("الرمز ٤ أرقام على الأقل"); return; }
        App app = App.get(this);

        if (setupMode) {
            if (firstPin == null) {
                firstPin = pin;
                entered.setLength(0);
                updateDots();
                message.setText("");
                titleView.setText("أعد إدخال الرمز للتأكيد");
            } else if (firstPin.equals(pin)) {
                // A fresh salt is used each time a PIN is saved, so the confirmed PIN replaces the
                // stored hash even when the same digits are chosen again.
                app.setPinHash(Security.hashWithNewSalt(pin));
                setResult(RESULT_OK);
                finish();
            } else {
                firstPin = null;
                entered.setLength(0);
                updateDots();
                message.setText("الرمزان غير متطابقين. ابدأ من جديد.");
            }
            return;
        }

        // وضع القفل، أو الرمز الحالي في وضع التغيير: تحقق من الرمز مقابل التجزئة المحفوظة
        if (Security.verify(pin, app.pinHash())) {
            attempts.recordSuccess();
            if (changeMode) { // الرمز الحالي صحيح: اختيار الرمز الجديد وتأكيده كما في الإنشاء
                setupMode = true;
                entered.setLength(0); updateDots(); message.setText("");
                titleView.setText("اختر رمز حماية");
                return;
            }
            setResult(RESULT_OK);
            finish();
        } else {
            attempts.recordFailure();
            entered.setLength(0); updateDots();
            // locked() is checked after recordFailure, so the failure that triggers the lock
            // already shows the wait message instead of the retry text.
            message.setText(attempts.locked()
                    ? "محاولات كثيرة. استنى " + attempts.secondsLeft() + " ثانية."
                    : "الرمز غلط. جرّب تاني.");
        }
    }

    /**
     * يبدأ محاولة فتح بالبصمة عبر {@link BiometricUnlock}، ثم تُنهي الشاشة بـ
     * {@code RESULT_OK} عند النجاح، أو تُظهر الرسالة دون إغلاق عند الفشل.
     */
    private void startBiometric() {
        // The returned status is used right away to set the hint text, while success or failure
        // may be reported later through the callback.
        int status = BiometricUnlock.attempt(this,
                BiometricUnlock.realSensor(this),
                BiometricUnlock.realPrompter(),
                new BiometricUnlock.Callback() {
                    @Override public void onSuccess() {
                        setResult(RESULT_OK);
                        finish();
                    }

                    // لبعض أكواد الفشل يُعطَّل خيار البصمة حتى يستعمل المستخدم الرمز العادي
                    @Override public void onFailure(int reason, String message) {
                        if (bioStatus != null) bioStatus.setText(message);
                        // For NO_HARDWARE or NOT_ENROLLED, biometrics are switched off in App, so
                        // the next build of this screen shows no button and makes no automatic
                        // attempt.
                        if (reason == Biometric.NO_HARDWARE || reason == Biometric.NOT_ENROLLED) {
                            App.get(LockActivity.this).setBiometricEnabled(false);
                        }
                    }
                });

        if (bioStatus != null) {
            // When the status is usable, it asks for a finger or the PIN; otherwise it shows
            // Biometric's text for that status.
            bioStatus.setText(Biometric.usable(status)
                    ? "حط صباعك على المستشعر، أو اكتب الرمز."
                    : Biometric.message(status));
        }
    }

    @Override public void onBackPressed() {
        // Setup and change can be abandoned with RESULT_CANCELED. Unlock mode only moves the task
        // back without finishing, so the lock screen stays on top when the app returns.
        if (setupMode || changeMode) { setResult(RESULT_CANCELED); finish(); }
        else moveTaskToBack(true); // في وضع القفل: الخروج = إخفاء التطبيق (لا دخول)
    }
}
