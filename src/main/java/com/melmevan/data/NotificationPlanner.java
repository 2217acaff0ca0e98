/*
 * Builds the list of local notification messages for one day from repository data, with one rule
 * section per notification type, each guarded by the caller's Toggles. The caller passes the date
 * and whether anything was logged today, which loggedToday can compute. plan then reads budget
 * alerts through Reports, debts, recurring rules and savings goals from Repo, and formats amounts
 * in the repository currency. It returns the messages in a fixed section order: expense reminder,
 * budget, debts, recurring income, goals, bills. Nothing is kept between calls.
 */
package com.melmevan.data;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Pure rules planner for local notifications. */
public final class NotificationPlanner {
    /**
     * Each key is both the argument plan passes to Toggles.enabled and the value stored in
     * Message.type.
     */
    public static final String TYPE_EXPENSE_REMINDER = "notif_expense_reminder";
    public static final String TYPE_BUDGET = "notif_budget";
    public static final String TYPE_GOALS = "notif_goals";
    public static final String TYPE_BILLS = "notif_bills";
    public static final String TYPE_DEBTS = "notif_debts";
    public static final String TYPE_RECURRING = "notif_recurring";

    /**
     * Pairs each type key with its user-facing label. The row order here puts bills before goals,
     * which differs from the order plan emits messages.
     */
    public static final String[][] TYPES = {
            {TYPE_EXPENSE_REMINDER, "تذكير بتسجيل المصروفات"},
            {TYPE_BUDGET, "تنبيهات الميزانية"},
            {TYPE_BILLS, "الفواتير والأقساط"},
            {TYPE_DEBTS, "الديون والمستحقات"},
            {TYPE_RECURRING, "الإيرادات المتكررة"},
            {TYPE_GOALS, "أهداف الادخار"},
    };

    /**
     * Queried once per section of plan with a type key; returning false skips that section's rules
     * entirely.
     */
    public interface Toggles {
        boolean enabled(String type);
    }

    /**
     * Mutable holder for one ready-to-show notification. type is one of the TYPE_ keys.
     */
    public static final class Message {
        public String type;
        public String title;
        public String body;

        public Message(String type, String title, String body) {
            this.type = type;
            this.title = title;
            this.body = body;
        }
    }

    /**
     * Only static members are used, so instances are never needed.
     */
    private NotificationPlanner() {}

    /**
     * Returns an empty list when every toggle is off or no rule matches. Sections run in code
     * order, so all messages of one type stay next to each other. The budget section reads the
     * calendar month of today.
     */
    public static List<Message> plan(Repo repo,
                                     LocalDate today,
                                     boolean loggedToday,
                                     Toggles toggles) {
        List<Message> messages = new ArrayList<>();
        int year = today.getYear();
        int month = today.getMonthValue();
        String currency = repo.currency();

        // The reminder needs both its toggle on and no transaction logged today.
        if (toggles.enabled(TYPE_EXPENSE_REMINDER) && !loggedToday) {
            messages.add(new Message(
                    TYPE_EXPENSE_REMINDER,
                    "لسه مسجلتش مصروفات النهارده",
                    "سجّل حركاتك أول بأول عشان أرقامك تفضل صح."));
        }

        if (toggles.enabled(TYPE_BUDGET)) {
            // alertLines already drops lines with no plan or below the first threshold, so the
            // level check below only repeats that filter.
            for (Models.BudgetLine line : repo.reports().alertLines(year, month)) {
                int level = Reports.alertLevel(line.spent, line.planned);
                if (level < 1) continue;
                // Level 4 means spent is strictly above planned and gets the over-budget title;
                // levels 1 to 3 get the approaching-limit title. Example: spent 900 of planned
                // 1000 gives percent 90, so level 2, the approaching title, and a body that opens
                // with the level-2 text showing 90%.
                String title = level >= 4
                        ? "تجاوزت الميزانية: " + line.name
                        : "اقتربت من حد الميزانية: " + line.name;
                String body = Reports.alertText(level, Reports.percent(line.spent, line.planned))
                        + " · " + Money.format(line.spent, currency)
                        + " من " + Money.format(line.planned, currency);
                messages.add(new Message(TYPE_BUDGET, title, body));
            }
        }

        if (toggles.enabled(TYPE_DEBTS)) {
            for (Debts.Debt debt : repo.debts().needingAttention(3)) {
                // Any direction other than "i_owe" is worded as money owed to the user.
                boolean oweThem = Debts.I_OWE.equals(debt.direction);
                String title = (oweThem ? "دين عليك لـ " : "مستحق لك عند ") + debt.party;
                // When overdue, daysLeft is negated so that a negative count prints as a positive
                // number of late days.
                String body = debt.overdue()
                        ? "متأخر " + (-debt.daysLeft()) + " يوم"
                        : "باقٍ " + debt.daysLeft() + " يوم";
                body += " · " + Money.format(debt.remaining(), currency);
                messages.add(new Message(TYPE_DEBTS, title, body));
            }
        }

        if (toggles.enabled(TYPE_RECURRING)) {
            long dayStart = Dates.startOfDay(today);
            // Last millisecond of today, taking the day as exactly 24 hours.
            long dayEnd = dayStart + 24L * 60 * 60 * 1000 - 1;
            for (Models.Recurring rule : repo.recurringRules()) {
                // Keeps active rules due from the start of today through the last millisecond of
                // the third following day. With today starting at T, the accepted range is T to T
                // + 4 days − 1 ms.
                if (!rule.active || rule.nextDueAt < dayStart
                        || rule.nextDueAt > dayEnd + 3L * 24 * 60 * 60 * 1000) continue;
                // Only income rules are reported here; expense rules are handled by the bills
                // section.
                if (!"income".equals(rule.type)) continue;
                messages.add(new Message(
                        TYPE_RECURRING,
                        "إيراد متكرر مستحق",
                        (rule.description == null ? "إيراد" : rule.description)
                                + " · " + Money.format(rule.amount, currency)));
            }
        }

        if (toggles.enabled(TYPE_GOALS)) {
            for (Savings.Goal goal : repo.savings().goals(false)) {
                int left = repo.savings().monthsLeft(goal);
                // Only goals with exactly one month left produce a message. Zero, negative, and
                // two or more months are all skipped.
                if (left <= 0 || left > 1) continue;
                long monthly = repo.savings().requiredMonthly(goal);
                messages.add(new Message(
                        TYPE_GOALS,
                        "هدف «" + goal.name + "» قرب موعده",
                        "محتاج " + Money.format(monthly, currency) + " الشهر ده"
                                + " · باقي " + Money.format(goal.remaining(), currency)));
            }
        }

        if (toggles.enabled(TYPE_BILLS)) {
            long dayStart = Dates.startOfDay(today);
            // The upper bound is exactly three days after today's start, inclusive. A rule due at
            // T + 3 days counts, but one due later on that day does not.
            long window = dayStart + 3L * 24 * 60 * 60 * 1000;
            for (Models.Recurring rule : repo.recurringRules()) {
                // Inactive rules and non-expense rules are skipped before the date test.
                if (!rule.active || !"expense".equals(rule.type)) continue;
                if (rule.nextDueAt >= dayStart && rule.nextDueAt <= window) {
                    messages.add(new Message(
                            TYPE_BILLS,
                            "فاتورة أو قسط قريب",
                            (rule.description == null ? "التزام متكرر" : rule.description)
                                    + " · " + Money.format(rule.amount, currency)
                                    + " · " + Dates.shortDate(rule.nextDueAt)));
                }
            }
        }

        return messages;
    }

    /** True when at least one transaction exists today. */
    public static boolean loggedToday(Repo repo, LocalDate today) {
        // Today's range runs from midnight to the last millisecond, taken as a 24-hour day.
        long from = Dates.startOfDay(today);
        long to = from + 24L * 60 * 60 * 1000 - 1;
        Models.TxnFilter filter = new Models.TxnFilter();
        filter.fromDate = from;
        filter.toDate = to;
        // Only whether the result is empty matters, so one row is enough.
        filter.limit = 1;
        return !repo.search(filter).isEmpty();
    }
}
