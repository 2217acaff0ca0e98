/*
 * Turns device biometric capability checks and error-code names into one of seven integer states,
 * and each state into an Arabic message for the user. Every method is static and depends only on
 * its arguments.
 */
package com.melmevan.data;

public final class Biometric {
    public static final int OK = 0;
    public static final int NO_API = 1;
    public static final int NO_HARDWARE = 2;
    public static final int NOT_ENROLLED = 3;
    public static final int HW_UNAVAILABLE = 4;
    public static final int LOCKOUT = 5;
    /** The prompt was closed by the user or the system, not by a failure of the sensor. */
    public static final int CANCELED = 6;

    private Biometric() {}

    /** Arabic user-facing text for a biometric state — specific and actionable. */
    public static String message(int reason) {
        switch (reason) {
            case OK:
                return "البصمة جاهزة — حط صباعك على المستشعر.";
            case NO_API:
                return "فتح التطبيق بالبصمة محتاج أندرويد ٩ أو أحدث. استخدم رمز الحماية.";
            case NO_HARDWARE:
                return "الموبايل ده مفيهوش مستشعر بصمة. استخدم رمز الحماية.";
            case NOT_ENROLLED:
                return "مفيش بصمة مسجّلة على الموبايل. سجّل بصمة من إعدادات الجهاز الأول، أو استخدم رمز الحماية.";
            case HW_UNAVAILABLE:
                return "مستشعر البصمة مش متاح دلوقتي. جرّب تاني بعد شوية، أو استخدم رمز الحماية.";
            case LOCKOUT:
                return "البصمة اتقفلت بعد محاولات كتير. افتح الموبايل ببصمة أو رمز الجهاز، وبعدها جرّب تاني. رمز التطبيق شغال.";
            case CANCELED:
                return "البصمة اتلغت. اكتب رمز الحماية.";
            // Codes outside 0 to 6 fall here.
            default:
                return "فتح التطبيق بالبصمة مش متاح. استخدم رمز الحماية.";
        }
    }

    /** Pure mapping from device capabilities to a state code. */
    public static int resolve(boolean sdkOk, boolean hasHardware, boolean enrolled,
                              boolean strongReady, boolean lockedOut) {
        // Checks run in order and the first failure wins. Strong readiness is tested before
        // enrollment, so hasHardware true, strongReady false and enrolled false resolves to
        // HW_UNAVAILABLE (4), not NOT_ENROLLED (3).
        if (!sdkOk) return NO_API;
        if (!hasHardware) return NO_HARDWARE;
        if (!strongReady) return HW_UNAVAILABLE;
        if (!enrolled) return NOT_ENROLLED;
        if (lockedOut) return LOCKOUT;
        return OK;
    }

    /**
     * Only OK counts as usable; every other code, unknown ones included, does not.
     */
    public static boolean usable(int reason) { return reason == OK; }

    /** Maps an error code name to a state code. */
    public static int fromError(String code) {
        // A null name and any unlisted name both map to HW_UNAVAILABLE, and temporary and
        // permanent lockout collapse into the one LOCKOUT state.
        if (code == null) return HW_UNAVAILABLE;
        switch (code) {
            case "ERROR_NONE_ENROLLED": return NOT_ENROLLED;
            case "ERROR_LOCKOUT": return LOCKOUT;
            case "ERROR_LOCKOUT_PERMANENT": return LOCKOUT;
            case "ERROR_HW_NOT_PRESENT": return NO_HARDWARE;
            case "ERROR_CANCELED": return CANCELED;
            default: return HW_UNAVAILABLE;
        }
    }
}
