/*
 * Builds monthly financial analyses from stored transactions and plans: a per-month budget plan, a
 * spending-pattern comparison against earlier months, a forecast of savings and goals, and a
 * what-if scenario for cutting one category. Figures come from `Repo` reports and totals plus
 * direct queries on `Db`, and results are returned as plain mutable holder objects. `forecast`
 * starts from `plan`, and `scenario` starts from `forecast`, so changes to the plan fallback or to
 * the surplus formula affect all three. Look-back averages skip months with no income and no
 * expense, so gaps in history do not pull averages toward zero.
 */
package com.melmevan.data;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public final class Analysis {
    private final Db db;
    private final Repo repo;
    public Analysis(Db db, Repo repo) { this.db = db; this.repo = repo; }

    public static final class Plan {
        public String monthKey = "";
        public long expectedIncome;
        public long fixedExpenses;
        public long commitments;
        public long savingsTarget;

        /**
         * Can be negative when fixed costs, commitments and savings exceed income; `forecast`
         * relies on this sign to add its negative-plan note.
         */
        public long expectedSurplus() {
            return expectedIncome - fixedExpenses - commitments - savingsTarget;
        }
    }

    /**
     * With no stored row, only income is estimated and the other three amounts are zero. For
     * example, with no plan, income averages 600 and expenses are 0, so the expected surplus is
     * 600.
     */
    public Plan plan(String monthKey) {
        Rows rows = db.query("SELECT * FROM plans WHERE month_key=?", monthKey);
        Plan p = new Plan();
        p.monthKey = monthKey;
        if (rows.isEmpty()) {
            // The fallback average is measured back from the current calendar month, not from
            // `monthKey`.
            long[] avg = averageTotals(3);
            p.expectedIncome = avg[0];
            p.fixedExpenses = 0;
            p.commitments = 0;
            p.savingsTarget = 0;
        } else {
            p.expectedIncome = rows.lng(0, "expected_income");
            p.fixedExpenses = rows.lng(0, "fixed_expenses");
            p.commitments = rows.lng(0, "commitments");
            p.savingsTarget = rows.lng(0, "savings_target");
        }
        return p;
    }

    public void savePlan(Plan plan) {
        // Zero is allowed for every amount; only negative values are rejected, before anything is
        // written.
        if (plan.expectedIncome < 0 || plan.fixedExpenses < 0
                || plan.commitments < 0 || plan.savingsTarget < 0) {
            throw new IllegalArgumentException("amount_required");
        }
        db.exec("INSERT OR REPLACE INTO plans(month_key,expected_income,fixed_expenses,commitments,savings_target,updated_at) VALUES(?,?,?,?,?,?)",
                plan.monthKey, plan.expectedIncome, plan.fixedExpenses, plan.commitments, plan.savingsTarget, Dates.now());
    }

    /**
     * Returns {average income, average expense} over the last `months` calendar months that had
     * activity, excluding the current month. It looks back at most `months + 3` months. For
     * example, with months=3 and incomes 300, (empty), 600, 900, three months are used and the
     * income average is 1800/3 = 600. Integer division truncates.
     */
    private long[] averageTotals(int months) {
        LocalDate thisMonth = Dates.today().withDayOfMonth(1);
        long income = 0;
        long expense = 0;
        int used = 0;
        for (int i = 1; i <= months + 3 && used < months; i++) {
            LocalDate month = thisMonth.minusMonths(i);
            long[] t = repo.monthTotals(month.getYear(), month.getMonthValue());
            // A month with neither income nor expense does not count toward the divisor.
            if (t[0] == 0 && t[1] == 0) continue;
            income += t[0];
            expense += t[1];
            used++;
        }
        return used == 0 ? new long[]{0, 0} : new long[]{income / used, expense / used};
    }

    public static final class Pattern {
        public int year;
        public int month;
        public long currentExpense;
        public long currentIncome;
        public long dailyAverage;
        public long average3;
        public long average6;
        public long average12;
        /**
         * Number of earlier months behind `average3`, between 0 and 3; zero means no comparison is
         * possible.
         */
        public int monthsUsedForAverage;
        public long monthlyAverage;
        public long changeVsAveragePercent;
        public long savingsRatePercent;
        public int monthsAvailable;
        /**
         * Only categories whose change from their 3-month average is at least 15% go here, sorted
         * with the largest increase first; `falling` holds drops of 15% or more, with the steepest
         * drop first.
         */
        public final List<CategoryChange> rising = new ArrayList<>();
        public final List<CategoryChange> falling = new ArrayList<>();
        public final List<Models.CategorySlice> categories = new ArrayList<>();
        public final List<Models.TopItem> topExpenses = new ArrayList<>();
        public final List<String> notes = new ArrayList<>();

        public boolean hasData() {
            return currentExpense > 0 || currentIncome > 0;
        }

        public boolean hasComparison() {
            return monthsUsedForAverage > 0;
        }
    }

    public static final class CategoryChange {
        public String name = "";
        public String color = "#7A7A7A";
        public long current;
        public long average;
        public long changePercent;
        public boolean rising;
    }

    public Pattern pattern(int year, int month) {
        Pattern result = new Pattern();
        result.year = year;
        result.month = month;
        Models.MonthReport report = repo.reports().month(year, month);

        // القيم الفعلية تُقرأ من التقرير الشهري ولا تُستنتج من أي مصدر آخر.
        result.currentExpense = report.expense;
        result.currentIncome = report.income;
        result.dailyAverage = report.dailyAverage;
        result.categories.addAll(report.categories);
        result.topExpenses.addAll(report.topExpenses);
        result.monthsAvailable = monthsWithData();

        // Each element is {months used, average expense}, as returned by `averageOf`.
        long[] avg3 = averageOf(year, month, 3);
        long[] avg6 = averageOf(year, month, 6);
        long[] avg12 = averageOf(year, month, 12);
        result.average3 = avg3[1];
        result.average6 = avg6[1];
        result.average12 = avg12[1];
        result.monthsUsedForAverage = (int) avg3[0];
        // Falls back to the 6-month figure when the last three active months had income but no
        // expense.
        result.monthlyAverage = result.average3 > 0 ? result.average3 : result.average6;

        // النسب تُحسب فقط عند وجود أساس موجب للقسمة.
        if (result.average3 > 0) {
            // Example: expense 1300 against an average of 1000 gives round(300 * 100.0 / 1000) =
            // 30.
            result.changeVsAveragePercent = Math.round(
                    (result.currentExpense - result.average3) * 100.0 / result.average3);
        }
        if (result.currentIncome > 0) {
            // Example: income 2000 and expense 1500 give 25; spending more than the income makes
            // this value negative.
            result.savingsRatePercent = Math.round(
                    (result.currentIncome - result.currentExpense) * 100.0 / result.currentIncome);
        }

        List<Models.CategorySlice> previous3 = averageCategories(year, month, 3);
        for (Models.CategorySlice current : report.categories) {
            long prev = 0;
            // Categories are matched by name, so a renamed category counts as new.
            for (Models.CategorySlice p : previous3) {
                if (p.name.equals(current.name)) {
                    prev = p.amount;
                    break;
                }
            }
            // A category with no earlier average has no base for a percentage and is left out of
            // both lists.
            if (prev <= 0) continue;
            CategoryChange change = new CategoryChange();
            change.name = current.name;
            change.color = current.color;
            change.current = current.amount;
            change.average = prev;
            change.changePercent = Math.round((current.amount - prev) * 100.0 / prev);
            change.rising = change.changePercent > 0;
            // Example: 230 against 200 is +15 and counts as rising; 170 against 200 is -15 and
            // counts as falling; anything in between goes in neither list.
            if (change.changePercent >= 15) {
                result.rising.add(change);
            } else if (change.changePercent <= -15) {
                result.falling.add(change);
            }
        }
        result.rising.sort((a, b) -> Long.compare(b.changePercent, a.changePercent));
        result.falling.sort((a, b) -> Long.compare(a.changePercent, b.changePercent));
        // Must run after the lists are sorted, because the rising note reads the first element as
        // the largest increase.
        buildNotes(result);
        return result;
    }

    private void buildNotes(Pattern pattern) {
        // The two early returns mean that no comparison notes are produced for an empty month or
        // one with no history.
        if (!pattern.hasData()) {
            pattern.notes.add("لا توجد حركات في هذا الشهر، فلا يمكن استخلاص أي نمط إنفاق.");
            return;
        }
        if (!pattern.hasComparison()) {
            pattern.notes.add("تحتاج بيانات شهر واحد سابق على الأقل للمقارنة. الأرقام المعروضة هي أرقام الشهر نفسه فقط.");
            return;
        }
        if (pattern.changeVsAveragePercent >= 15) {
            pattern.notes.add("إنفاقك هذا الشهر أعلى من متوسط آخر " + pattern.monthsUsedForAverage
                    + " أشهر بنحو " + pattern.changeVsAveragePercent + "%.");
        } else if (pattern.changeVsAveragePercent <= -15) {
            pattern.notes.add("إنفاقك هذا الشهر أقل من متوسط آخر " + pattern.monthsUsedForAverage
                    + " أشهر بنحو " + (-pattern.changeVsAveragePercent) + "%.");
        }
        if (!pattern.rising.isEmpty()) {
            CategoryChange top = pattern.rising.get(0);
            pattern.notes.add("أكبر ارتفاع في «" + top.name + "» بنسبة "
                    + top.changePercent + "% عن متوسطك.");
        }
        // Income is checked first because `savingsRatePercent` stays 0 when there is no income.
        if (pattern.currentIncome > 0 && pattern.savingsRatePercent < 10) {
            pattern.notes.add("معدل الادخار من الدخل هذا الشهر " + pattern.savingsRatePercent + "%، وهو منخفض.");
        }
        if (pattern.currentIncome > 0 && pattern.currentExpense > pattern.currentIncome) {
            pattern.notes.add("مصروفاتك هذا الشهر تجاوزت دخلك.");
        }
    }

    // متوسط الإنفاق لعدد محدد من الأشهر السابقة التي فيها حركات (لا يشمل الشهر نفسه)؛ يعيد {عدد الأشهر، المتوسط}.
    private long[] averageOf(int year, int month, int count) {
        LocalDate start = LocalDate.of(year, month, 1);
        int used = 0;
        long total = 0;
        // Looks back up to `count + 6` months to find `count` active ones. Example: with count=3
        // and months 1 and 2 empty, months 3, 4 and 5 are used.
        for (int i = 1; i <= count + 6 && used < count; i++) {
            LocalDate month2 = start.minusMonths(i);
            long[] t = repo.monthTotals(month2.getYear(), month2.getMonthValue());
            if (t[0] == 0 && t[1] == 0) continue;
            total += t[1];
            used++;
        }
        return used == 0 ? new long[]{0, 0} : new long[]{used, total / used};
    }

    // متوسط الإنفاق حسب الفئة للأشهر السابقة.
    private List<Models.CategorySlice> averageCategories(int year, int month, int count) {
        LocalDate start = LocalDate.of(year, month, 1);
        int used = 0;
        List<Models.CategorySlice> sum = new ArrayList<>();
        // Uses the same activity test as `averageOf`, so the divisor counts months with income
        // only, even when they had no expenses.
        for (int i = 1; i <= count + 6 && used < count; i++) {
            LocalDate m = start.minusMonths(i);
            long[] t = repo.monthTotals(m.getYear(), m.getMonthValue());
            if (t[0] == 0 && t[1] == 0) continue;
            used++;
            long from = Dates.monthStart(m.getYear(), m.getMonthValue());
            // Subtracting one turns the exclusive month end into an inclusive upper bound for
            // `categoryTotals`.
            long to = Dates.monthEndExclusive(m.getYear(), m.getMonthValue()) - 1;
            for (Object[] row : repo.categoryTotals(from, to, "expense")) {
                // Row layout as read here: [0] name, [1] color, [2] amount.
                String name = (String) row[0];
                long amount = (Long) row[2];
                boolean merged = false;
                for (Models.CategorySlice s : sum) {
                    if (s.name.equals(name)) {
                        s.amount += amount;
                        merged = true;
                        break;
                    }
                }
                if (!merged) {
                    Models.CategorySlice s = new Models.CategorySlice();
                    s.name = name;
                    s.color = (String) row[1];
                    s.amount = amount;
                    sum.add(s);
                }
            }
        }
        if (used > 0) {
            // Each category total is divided by every month used, including months where it did
            // not appear. For example, 300 in one of three months gives an average of 100.
            for (Models.CategorySlice s : sum) s.amount /= used;
        }
        return sum;
    }

    public int monthsWithData() {
        // `occurred_at` is in milliseconds, so it is divided by 1000 before being grouped by local
        // year-month; deleted rows and rows of other types are not counted.
        Rows rows = db.query("SELECT COUNT(DISTINCT strftime('%Y-%m', occurred_at/1000, 'unixepoch', 'localtime')) AS n FROM txns WHERE deleted_at IS NULL AND type IN ('income','expense')");
        return rows.isEmpty() ? 0 : rows.integer(0, "n");
    }

    public static final class GoalForecast {
        public long goalId;
        public String name = "";
        public long target;
        public long saved;
        public long requiredMonthly;
        public int monthsLeft;
        public boolean achievable;
        public long monthlyGap;
    }

    public static final class Forecast {
        public String monthKey = "";
        public long expectedIncome;
        public long plannedFixed;
        public long plannedCommitments;
        public long plannedSavings;
        public long expectedSurplus;
        public long actualIncomeSoFar;
        public long actualExpenseSoFar;
        public long actualFixedSoFar;
        public long currentSavings;
        public long projectedYearEndSavings;
        public int monthsRemainingInYear;
        public long previousMonthExpense;
        public final List<GoalForecast> goals = new ArrayList<>();
        public final List<String> notes = new ArrayList<>();
        public final List<String> assumptions = new ArrayList<>();
    }

    public Forecast forecast(int year, int month) {
        Forecast f = new Forecast();
        f.monthKey = Reports.monthKey(year, month);
        Plan plan = plan(f.monthKey);
        f.expectedIncome = plan.expectedIncome;
        f.plannedFixed = plan.fixedExpenses;
        f.plannedCommitments = plan.commitments;
        f.plannedSavings = plan.savingsTarget;
        f.expectedSurplus = plan.expectedSurplus();

        Models.MonthReport actual = repo.reports().month(year, month);
        f.actualIncomeSoFar = actual.income;
        f.actualExpenseSoFar = actual.expense;
        f.currentSavings = repo.savings().totalSaved();
        // Zero here triggers the no-history assumption below.
        f.previousMonthExpense = actual.previousExpense;
        LocalDate today = Dates.today();
        // When the requested month is the current month, it is counted as remaining: month 10 of
        // the current year gives 3, and month 10 of another year gives 2.
        f.monthsRemainingInYear = today.getYear() == year && today.getMonthValue() == month
                ? 12 - month + 1 : Math.max(0, 12 - month);
        // A negative surplus adds nothing rather than reducing savings. Example: savings 5000,
        // surplus 800 and 3 months remaining give 7400.
        f.projectedYearEndSavings = f.currentSavings + Math.max(0, f.expectedSurplus) * f.monthsRemainingInYear;
        f.assumptions.add("التوقعات تقديرات مبنية على أرقامك المدخلة وعلى ما سجّلته فعليًا، وليست ضمانًا للنتائج.");
        if (plan.expectedIncome == 0) {
            f.assumptions.add("لم تحدد دخلاً متوقعًا لهذا الشهر، فالتوقعات تعتمد على الصفر حتى تعبّئ الخطة.");
        }
        if (f.previousMonthExpense == 0) {
            f.assumptions.add("لا يوجد شهر سابق ببيانات لمقارنة التوقعات بالواقع.");
        }
        for (Savings.Goal goal : repo.savings().goals(false)) {
            GoalForecast gf = new GoalForecast();
            gf.goalId = goal.id;
            gf.name = goal.name;
            gf.target = goal.target;
            gf.saved = goal.saved;
            gf.requiredMonthly = repo.savings().requiredMonthly(goal);
            gf.monthsLeft = repo.savings().monthsLeft(goal);
            // The plan's savings target is treated as the monthly amount available for every goal
            // separately, not split between goals.
            long monthlyCapacity = plan.savingsTarget;
            // Example: 500 required per month against a target of 300 gives a gap of 200, so the
            // goal is marked not achievable.
            gf.monthlyGap = Math.max(0, gf.requiredMonthly - monthlyCapacity);
            gf.achievable = gf.requiredMonthly <= monthlyCapacity || gf.monthlyGap == 0;
            f.goals.add(gf);
            // No note is added for goals with no months left, even when they are short.
            if (!gf.achievable && gf.monthsLeft > 0) {
                f.notes.add("هدف «" + goal.name + "» يحتاج " + Money.format(gf.requiredMonthly, repo.currency())
                        + " شهريًا، وخططت لادخار " + Money.format(monthlyCapacity, repo.currency()) + ".");
            }
        }
        if (f.expectedSurplus < 0) {
            f.notes.add("خطتك الشهرية سالبة: المصروفات والالتزامات أكبر من الدخل المتوقع.");
        }
        // The income check keeps an unplanned month, with an expected income of zero, from always
        // triggering this note.
        if (actual.expense > 0 && plan.expectedIncome > 0 && actual.expense > plan.expectedIncome) {
            f.notes.add("المصروف الفعلي حتى الآن تجاوز الدخل المتوقع للشهر.");
        }
        return f;
    }

    // يعيد {مصروف الفئة، التوفير، الفائض المحسّن، الادخار المتوقع في نهاية السنة}.
    public long[] scenario(int year, int month, long categoryId, int reduceByPercent) {
        long from = Dates.monthStart(year, month);
        long to = Dates.monthEndExclusive(year, month) - 1;
        long categoryExpense = 0;
        for (Object[] row : repo.categoryTotals(from, to, "expense")) {
            Long id = (Long) row[4];
            // Row index 4 holds the category id, which may be null. When several rows share the
            // id, the last one wins.
            if (id != null && id == categoryId) categoryExpense = (Long) row[2];
        }
        if (categoryExpense == 0) {
            // لا مصروف للفئة في هذا الشهر؛ نقيسها بمتوسط آخر 3 أشهر إن وُجدت.
            for (Models.CategorySlice s : averageCategories(year, month, 3)) {
                // Each averaged slice is resolved back to an id by name with one query, so a
                // category is found only if its name matches an expense category.
                Rows c = db.query("SELECT id FROM categories WHERE name=? AND kind='expense' LIMIT 1", s.name);
                if (!c.isEmpty() && c.lng(0, "id") == categoryId) categoryExpense = s.amount;
            }
        }
        // The percentage is clamped to the range 0–100. Example: an expense of 1200 reduced by 25%
        // saves 300.
        long saving = categoryExpense * Math.max(0, Math.min(100, reduceByPercent)) / 100;
        // The full forecast is rebuilt here, so the scenario uses the same plan fallback and
        // months-remaining rule as `forecast`.
        Forecast base = forecast(year, month);
        long improvedSurplus = base.expectedSurplus + saving;
        // Uses the same year-end formula as `forecast`, with the saving added to the monthly
        // surplus.
        long improvedYearEnd = base.currentSavings + Math.max(0, improvedSurplus) * base.monthsRemainingInYear;
        return new long[]{categoryExpense, saving, improvedSurplus, improvedYearEnd};
    }
}
