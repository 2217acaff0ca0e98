/*
 * Builds the texts of the account-removal dialog. The same Repo.AccountUsage is passed to
 * confirmLabel and message, and both branch on its isEmpty test, so the button and the prompt
 * always describe the same outcome; resultText then turns the chosen removal-type constant into
 * the closing message.
 */
package com.melmevan.data;

/**
 * Account-removal texts: an account without any usage is deleted for good,
 * an account with usage is archived instead so its history stays intact.
 */
public final class AccountRemoval {
    /**
     * Only static members exist, so the class is never instantiated.
     */
    private AccountRemoval() {}

    // ── Removal-type values ──
    /** Hard delete: the account had no usage. */
    public static final int DELETED = 0;
    /** Archive: the account had usage, its data is kept. */
    public static final int ARCHIVED = 1;

    /** Dialog title. */
    public static String title() {
        return "حذف الحساب";
    }

    /** Confirm-button label for the decided branch. */
    public static String confirmLabel(Repo.AccountUsage u) {
        // The usage argument must be non-null, because isEmpty is called on it directly.
        return u.isEmpty() ? "حذف نهائي" : "أرشفة الحساب";
    }

    /**
     * Prompt text: the empty branch announces a permanent deletion, the other
     * branch lists the usage and explains that the account is archived.
     */
    public static String message(String accountName, String balanceText, Repo.AccountUsage u) {
        StringBuilder sb = new StringBuilder();
        // A null name prints as nothing and a null balance as "0" instead of "null"; the balance
        // is appended as given, already formatted by the caller.
        sb.append("الحساب: ").append(accountName == null ? "" : accountName).append("\n");
        sb.append("الرصيد الحالي: ").append(balanceText == null ? "0" : balanceText).append("\n\n");
        if (u.isEmpty()) {
            sb.append("مفيش عليه أي حركات ولا تحويلات ولا تسويات ولا أهداف — هيتحذف نهائيًا ومش هيرجع.");
        } else {
            sb.append("عليه ").append(u.arabicSummary()).append(".\n");
            sb.append("عشان كده هيتم أرشفته مش حذفه: هيختفي من قائمة الحسابات ومن اختيارات الحركات الجديدة،")
                    .append(" وتاريخه وحركاته تفضل محفوظة وتظهر في التقارير والإجماليات زي ما هي.");
        }
        return sb.toString();
    }

    /** Result message for the given removal type. */
    public static String resultText(int removalType) {
        // Any value other than DELETED, including unknown ints, gets the archive text.
        return removalType == DELETED
                ? "تم حذف الحساب نهائيًا"
                : "تمت أرشفة الحساب (حركاته محفوظة)";
    }
}
