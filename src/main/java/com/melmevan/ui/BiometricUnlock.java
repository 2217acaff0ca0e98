/*
 * Decides whether biometric unlock can run and, if so, opens the system prompt and reports success
 * or a reason code through Callback. Device state comes through Sensor and the prompt through
 * Prompter, so attempt and statusOf work with any implementation, while realSensor and
 * realPrompter supply the Android-backed ones. statusOf passes the five sensor answers to
 * Biometric.resolve, and attempt stops when Biometric.usable rejects the result. Prompt errors are
 * turned into names by errorName, which Biometric.fromError maps to reasons. lastFrameworkCall
 * records the latest Android call or the exception class of its failure.
 */
package com.melmevan.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.melmevan.data.Biometric;

/**
 * الفتح بالبصمة. النجاح بيعدّي للتطبيق عادي.
 *
 * حالة الجهاز والنافذة ورا واجهات، وطبقة الأندرويد نفسها في مكان واحد صغير.
 */
public final class BiometricUnlock {

    /**
     * Only static members, so no instances are made.
     */
    private BiometricUnlock() { }

    /** مصدر حالة الجهاز. */
    public interface Sensor {
        /**
         * statusOf reads all five answers on each call, in declaration order, and passes them to
         * Biometric.resolve.
         */
        boolean apiSupportsPrompt();
        boolean hasHardware();
        boolean hasEnrolled();
        /** هل العتاد متاح للاستخدام دلوقتي. */
        boolean hardwareAvailable();
        /** هل المحاولات مقفولة مؤقتًا (لوك‌أوت). */
        boolean lockedOut();
    }

    /** مكوّن التأكيد — ده النقطة اللي بتترسم فيها نافذة نظام الأندرويد. */
    public interface Prompter {
        /**
         * The real prompters call cb later from the prompt's callbacks, so attempt returns before
         * the outcome is known.
         */
        void prompt(Activity act, Callback cb);
    }

    public interface Callback {
        void onSuccess();
        /** reason = كود السبب من Biometric، message = نص يفهمه المستخدم. */
        void onFailure(int reason, String message);
    }

    /**
     * يشغّل النافذة لو الجهاز يسمح. لو مش متاح بيرجع السبب من غير ما يفتح أي نافذة.
     */
    public static int attempt(Activity act, Sensor sensor, Prompter prompter, Callback cb) {
        // Returns the status unchanged when Biometric.usable rejects it, without opening a prompt.
        // Otherwise it launches the prompt and returns OK, and the outcome arrives later through
        // cb.
        int st = statusOf(sensor);
        if (!Biometric.usable(st)) return st;
        prompter.prompt(act, cb);
        return Biometric.OK;
    }

    public static int statusOf(Sensor sensor) {
        // Queries the sensor again on every call, with nothing cached.
        return Biometric.resolve(sensor.apiSupportsPrompt(), sensor.hasHardware(),
                sensor.hasEnrolled(), sensor.hardwareAvailable(), sensor.lockedOut());
    }

    /* ---------- طبقة الأندرويد ---------- */

    public static int status(Context c) {
        // Gives the status from the Android-backed sensor, for callers that have only a Context.
        return statusOf(realSensor(c));
    }

    public static Sensor realSensor(Context c) {
        // Each method catches RuntimeException from the system services and answers false.
        return new Sensor() {
            @Override public boolean apiSupportsPrompt() {
                // BiometricPrompt متاح من API 28.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
            }

            @Override public boolean hasHardware() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On API 29 and above, hardware is reported unless BiometricManager
                        // answers that there is none; below that,
                        // FingerprintManager.isHardwareDetected decides.
                        BiometricManager bm = c.getSystemService(BiometricManager.class);
                        return bm != null && canAuthenticateWeak(bm) != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
                    }
                    @SuppressWarnings("deprecation")
                    FingerprintManager fp = (FingerprintManager) c.getSystemService(Context.FINGERPRINT_SERVICE);
                    return fp != null && fp.isHardwareDetected();
                } catch (RuntimeException e) {
                    return false;
                }
            }

            @Override public boolean hasEnrolled() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        BiometricManager bm = c.getSystemService(BiometricManager.class);
                        if (bm == null) return false;
                        // Enrollment means that canAuthenticate at BIOMETRIC_WEAK returns
                        // BIOMETRIC_SUCCESS.
                        return canAuthenticateWeak(bm) == BiometricManager.BIOMETRIC_SUCCESS;
                    }
                    @SuppressWarnings("deprecation")
                    FingerprintManager fp = (FingerprintManager) c.getSystemService(Context.FINGERPRINT_SERVICE);
                    return fp != null && fp.hasEnrolledFingerprints();
                } catch (RuntimeException e) {
                    return false;
                }
            }

            @Override public boolean hardwareAvailable() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        BiometricManager bm = c.getSystemService(BiometricManager.class);
                        if (bm == null) return false;
                        int r = canAuthenticateWeak(bm);
                        // NONE_ENROLLED still counts as available, so a missing enrollment shows
                        // up only as hasEnrolled returning false.
                        return r == BiometricManager.BIOMETRIC_SUCCESS
                                || r == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
                    }
                    // Below API 29, availability falls back to the hardware check.
                    return hasHardware();
                } catch (RuntimeException e) {
                    return false;
                }
            }

            @Override public boolean lockedOut() {
                // اللوك‌أوت بيوصل كخطأ من النافذة نفسها.
                return false;
            }
        };
    }

    /** canAuthenticate at BIOMETRIC_WEAK; API 29 has only the overload without authenticators, which checks the same class. */
    @SuppressWarnings("deprecation")
    private static int canAuthenticateWeak(BiometricManager bm) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) : bm.canAuthenticate();
    }

    public static Prompter realPrompter() {
        // The API is chosen when the prompt opens: BiometricPrompt from API 28, FingerprintManager
        // below that.
        return (act, cb) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                promptBiometric(act, cb);
            } else {
                promptFingerprint(act, cb);
            }
        };
    }

    /** نافذة BiometricPrompt (API 28+). */
    private static void promptBiometric(Activity act, Callback cb) {
        try {
            BiometricPrompt prompt = new BiometricPrompt.Builder(act)
                    .setTitle("فتح محفظتي")
                    .setSubtitle("حط صباعك على مستشعر البصمة")
                    .setNegativeButton("استخدام الرمز",
                            act.getMainExecutor(), (d, w) -> cb.onFailure(Biometric.CANCELED, Biometric.message(Biometric.CANCELED)))
                    .build();
            lastFrameworkCall = "BiometricPrompt.authenticate";
            // The CancellationSignal is created inline and not kept, so nothing in this class
            // cancels the prompt. Callbacks run on the activity's main executor.
            prompt.authenticate(new CancellationSignal(), act.getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            cb.onSuccess();
                        }

                        @Override public void onAuthenticationError(int code, CharSequence msg) {
                            // The code is turned into a name and then into a Biometric reason, and
                            // the user text comes from that reason.
                            int reason = Biometric.fromError(errorName(code));
                            cb.onFailure(reason, Biometric.message(reason));
                        }

                        @Override public void onAuthenticationFailed() {
                            // بصمة متطابقتش — المستخدم يقدر يجرب تاني في نفس النافذة.
                        }
                    });
        } catch (RuntimeException e) {
            lastFrameworkCall = "BiometricPrompt failed: " + e.getClass().getSimpleName();
            // An exception from building or authenticating reports HW_UNAVAILABLE and records the
            // exception's class name.
            cb.onFailure(Biometric.HW_UNAVAILABLE, Biometric.message(Biometric.HW_UNAVAILABLE));
        }
    }

    @SuppressWarnings("deprecation")
    private static void promptFingerprint(Activity act, Callback cb) {
        try {
            FingerprintManager fp = (FingerprintManager) act.getSystemService(Context.FINGERPRINT_SERVICE);
            // A missing service reports NO_HARDWARE without opening anything.
            if (fp == null) {
                lastFrameworkCall = "FingerprintManager missing";
                cb.onFailure(Biometric.NO_HARDWARE, Biometric.message(Biometric.NO_HARDWARE));
                return;
            }
            lastFrameworkCall = "FingerprintManager.authenticate";
            // No crypto object and flags 0 are passed, and as on the BiometricPrompt path, the
            // cancellation signal is not kept.
            fp.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult r) {
                    cb.onSuccess();
                }

                @Override public void onAuthenticationError(int code, CharSequence msg) {
                    int reason = Biometric.fromError(errorName(code));
                    cb.onFailure(reason, Biometric.message(reason));
                }

                // A non-matching finger is ignored, so the user can try again while the sensor
                // keeps listening.
                @Override public void onAuthenticationFailed() { }
            }, null);
        } catch (RuntimeException e) {
            lastFrameworkCall = "FingerprintManager failed: " + e.getClass().getSimpleName();
            cb.onFailure(Biometric.HW_UNAVAILABLE, Biometric.message(Biometric.HW_UNAVAILABLE));
        }
    }

    // بيحوّل كود خطأ الأندرويد لاسم نصي يفهمه Biometric.fromError.
    /* package */ static String errorName(int code) {
        // Codes are matched against BiometricPrompt constants, which FingerprintManager's error
        // codes below API 28 share; for example, BIOMETRIC_ERROR_TIMEOUT gives "ERROR_TIMEOUT".
        // Any unlisted code yields "ERROR_HW_UNAVAILABLE".
        switch (code) {
            case BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
                return "ERROR_HW_NOT_PRESENT";
            case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
                return "ERROR_NONE_ENROLLED";
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
                return "ERROR_LOCKOUT";
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
                return "ERROR_LOCKOUT_PERMANENT";
            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
            case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                return "ERROR_CANCELED";
            case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
                return "ERROR_TIMEOUT";
            case BiometricPrompt.BIOMETRIC_ERROR_NO_SPACE:
                return "ERROR_NO_SPACE";
            case BiometricPrompt.BIOMETRIC_ERROR_UNABLE_TO_PROCESS:
                return "ERROR_UNABLE_TO_PROCESS";
            default:
                return "ERROR_HW_UNAVAILABLE";
        }
    }

    /** آخر نداء اتعمل لطبقة الأندرويد. */
    public static volatile String lastFrameworkCall = "";
}
