/*
 * Reads and writes monthly budgets and builds report figures from the budgets, categories, txns
 * and accounts tables through Db, with some totals taken from Repo. Budgets are keyed by a
 * "YYYY-MM" month key and a category id, and category id 0 holds the month's overall budget. Each
 * month becomes inclusive millisecond bounds, monthStart to monthEndExclusive − 1, and every
 * transaction query ignores rows whose deleted_at is set. The static percent, alertLevel and
 * alertText methods hold the alert rules shared by alertLines and NotificationPlanner. month and
 * year assemble report models from these pieces, and balanceAt supplies the yearly and series
 * balances.
 */
package com.melmevan.data;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Monthly budgets and the various report aggregations. */
public final class Reports {

    private final Db db;
    private final Repo repo;

    public Reports(Db db, Repo repo) {
        this.db = db;
        this.repo = repo;
    }

    public static String monthKey(int year, int month) {
        // Locale.US keeps the digits ASCII whatever the device locale is, so keys stay comparable
        // in SQL. Example: year 2024, month 3 gives "2024-03".
        return String.format(java.util.Locale.US, "%04d-%02d", year, month);
    }

    public static String monthKey(long at) {
        LocalDate d = Dates.toLocalDate(at);
        return monthKey(d.getYear(), d.getMonthValue());
    }

    // ---------- Budgets ----------

    public long budget(String yearMonth, long categoryId) {
        Rows r = db.query("SELECT amount FROM budgets WHERE month_key=? AND category_id=?",
                yearMonth, categoryId);
        // A missing row reads as 0. Since setBudget deletes rows instead of storing zero, 0 means
        // no budget.
        return r.isEmpty() ? 0 : r.lng(0, "amount");
    }

    public void setBudget(String yearMonth, long categoryId, long amount) {
        // A zero or negative amount removes the budget rather than storing it.
        if (amount <= 0) {
            db.exec("DELETE FROM budgets WHERE month_key=? AND category_id=?", yearMonth, categoryId);
            return;
        }
        // INSERT OR REPLACE overwrites a row that collides on a unique constraint, so setting a
        // budget again updates it in place.
        db.exec("INSERT OR REPLACE INTO budgets(month_key, category_id, amount, updated_at)"
                        + " VALUES(?,?,?,?)",
                yearMonth, categoryId, amount, Dates.now());
    }

    /**
     * Copies every source row, including the category-0 total, through setBudget. Target
     * categories that are absent from the source keep their existing budgets.
     */
    public void copyBudgetFrom(String fromMonth, String toMonth) {
        Rows rows = db.query("SELECT category_id, amount FROM budgets WHERE month_key=?", fromMonth);
        for (int i = 0; i < rows.size(); i++) {
            setBudget(toMonth, rows.lng(i, "category_id"), rows.lng(i, "amount"));
        }
    }

    public boolean hasBudget(String yearMonth) {
        Rows r = db.query("SELECT COUNT(*) AS n FROM budgets WHERE month_key=?", yearMonth);
        return !r.isEmpty() && r.integer(0, "n") > 0;
    }

    /** Budget lines: one per expense category (incl. 0 budget), plus a total row (category_id 0) first when a total budget is set. */
    public List<Models.BudgetLine> budgetLines(int year, int month) {
        String key = monthKey(year, month);
        long from = Dates.monthStart(year, month);
        // The minus one turns the exclusive month end into the inclusive bound the <= comparisons
        // need.
        long to = Dates.monthEndExclusive(year, month) - 1;
        List<Models.BudgetLine> lines = new ArrayList<>();
        Rows rows = db.query(
                "SELECT c.id AS cid, c.name AS name, c.color AS color,"
                        + " COALESCE(b.amount,0) AS planned,"
                        + " COALESCE((SELECT SUM(t.amount) FROM txns t"
                        + "   WHERE t.deleted_at IS NULL AND t.type='expense' AND t.category_id=c.id"
                        + "     AND t.occurred_at>=? AND t.occurred_at<=?),0) AS spent"
                        + " FROM categories c"
                        + " LEFT JOIN budgets b ON b.category_id=c.id AND b.month_key=?"
                        + " WHERE c.kind='expense' AND c.archived=0"
                        + " ORDER BY planned DESC, spent DESC, c.id ASC",
                from, to, key);
        for (int i = 0; i < rows.size(); i++) {
            Models.BudgetLine line = new Models.BudgetLine();
            line.categoryId = rows.lng(i, "cid");
            line.name = rows.strOr(i, "name", "");
            line.color = rows.strOr(i, "color", "#7A7A7A");
            line.planned = rows.lng(i, "planned");
            line.spent = rows.lng(i, "spent");
            line.total = false;
            lines.add(line);
        }
        long totalPlanned = budget(key, 0);
        // This sum has no category filter, so it also counts uncategorised expenses and those in
        // archived categories. The total row's spent can therefore exceed the sum of the category
        // lines.
        Rows sum = db.query("SELECT COALESCE(SUM(amount),0) AS s FROM txns"
                + " WHERE deleted_at IS NULL AND type='expense' AND occurred_at>=? AND occurred_at<=?", from, to);
        long totalSpent = sum.isEmpty() ? 0 : sum.lng(0, "s");
        // The total row appears only when a positive total budget is stored under category 0.
        if (totalPlanned > 0) {
            Models.BudgetLine total = new Models.BudgetLine();
            total.categoryId = 0;
            total.name = "الميزانية الكلية";
            total.color = "#12574F";
            total.planned = totalPlanned;
            total.spent = totalSpent;
            total.total = true;
            lines.add(0, total);
        }
        return lines;
    }

    public long totalBudget(int year, int month) {
        return budget(monthKey(year, month), 0);
    }

    public long totalSpent(int year, int month) {
        long from = Dates.monthStart(year, month);
        long to = Dates.monthEndExclusive(year, month) - 1;
        Rows r = db.query("SELECT COALESCE(SUM(amount),0) AS s FROM txns"
                + " WHERE deleted_at IS NULL AND type='expense' AND occurred_at>=? AND occurred_at<=?", from, to);
        return r.isEmpty() ? 0 : r.lng(0, "s");
    }

    // ---------- Budget alerts (pure functions) ----------

    public static int percent(long spent, long planned) {
        if (planned <= 0) return 0;
        // Using 100.0 does the math in double, avoiding long overflow, and floor rounds down.
        // Example: 749 of 1000 gives 74, not 75.
        return (int) Math.floor(spent * 100.0 / planned);
    }

    /** 0 = OK, 1 ≥75%, 2 ≥90%, 3 ≥100% (limit reached), 4 = exceeded. */
    public static int alertLevel(long spent, long planned) {
        // With no positive plan there is no alert, even if money was spent.
        if (planned <= 0) return 0;
        int p = percent(spent, planned);
        // The spent > planned test runs before the percentages, so level 4 needs strictly more
        // than planned. Example: 1000 of 1000 gives 3, 1001 gives 4, 950 gives 2, and 749 gives 0
        // because 74 is below 75.
        if (spent > planned) return 4;
        if (p >= 100) return 3;
        if (p >= 90) return 2;
        if (p >= 75) return 1;
        return 0;
    }

    /**
     * Level 4 shows no percentage; level 0 or any unknown level yields an empty string.
     */
    public static String alertText(int level, int percent) {
        switch (level) {
            case 4: return "تجاوزت الميزانية";
            case 3: return "وصلت للحد الأقصى: " + percent + "%";
            case 2: return "اقتربت من الحد: " + percent + "%";
            case 1: return "استهلكت " + percent + "% من الميزانية";
            default: return "";
        }
    }

    /** Budget lines at or above the alert threshold (level ≥ 1), total row first. */
    public List<Models.BudgetLine> alertLines(int year, int month) {
        List<Models.BudgetLine> out = new ArrayList<>();
        for (Models.BudgetLine line : budgetLines(year, month)) {
            // Lines with no budget are skipped; this includes the total row only when no total
            // budget exists, which budgetLines already omits.
            if (line.planned <= 0) continue;
            if (alertLevel(line.spent, line.planned) >= 1) out.add(line);
        }
        return out;
    }

    // ---------- Monthly report ----------

    public Models.MonthReport month(int year, int month) {
        Models.MonthReport r = new Models.MonthReport();
        r.year = year;
        r.month = month;
        long from = Dates.monthStart(year, month);
        long to = Dates.monthEndExclusive(year, month) - 1;
        // Repo.totals is read as [income, expense, count].
        long[] totals = repo.totals(from, to);
        r.income = totals[0];
        r.expense = totals[1];
        r.net = totals[0] - totals[1];
        r.txnCount = (int) totals[2];
        // Counts the distinct local calendar days among the month's expenses, floored at 1 so the
        // integer division below never divides by zero. Example: expense 3000 over 4 days gives
        // 750.
        r.daysWithData = Math.max(1, distinctDays(from, to));
        r.dailyAverage = r.expense / r.daysWithData;

        // January wraps to December of the previous year.
        int prevY = month == 1 ? year - 1 : year;
        int prevM = month == 1 ? 12 : month - 1;
        long[] prev = repo.totals(Dates.monthStart(prevY, prevM), Dates.monthEndExclusive(prevY, prevM) - 1);
        r.previousExpense = prev[1];
        r.previousIncome = prev[0];
        // The change percent is set only when the previous month had expenses. Example: 1200 after
        // 1000 gives 20, and 800 after 1000 gives −20.
        if (prev[1] > 0) {
            r.expenseChangePercent = Math.round((r.expense - prev[1]) * 100.0 / prev[1]);
        }

        // categoryTotals rows are read as [name, color, Long amount, Integer count, nullable Long
        // category id]. Other runtime types would throw ClassCastException here.
        for (Object[] row : repo.categoryTotals(from, to, "expense")) {
            Models.CategorySlice s = new Models.CategorySlice();
            s.name = (String) row[0];
            s.color = (String) row[1];
            s.amount = (Long) row[2];
            s.count = (Integer) row[3];
            s.categoryId = (Long) row[4];
            r.categories.add(s);
        }
        for (Object[] row : repo.categoryTotals(from, to, "income")) {
            Models.CategorySlice s = new Models.CategorySlice();
            s.name = (String) row[0];
            s.color = (String) row[1];
            s.amount = (Long) row[2];
            s.count = (Integer) row[3];
            s.categoryId = (Long) row[4];
            r.incomeSources.add(s);
        }

        // The five largest expenses of the month. The name falls back from the description to the
        // category name to a fixed label.
        Rows top = db.query(
                "SELECT t.amount AS amount, COALESCE(t.description, c.name, 'مصروف') AS name, t.occurred_at AS at"
                        + " FROM txns t LEFT JOIN categories c ON c.id=t.category_id"
                        + " WHERE t.deleted_at IS NULL AND t.type='expense' AND t.occurred_at>=? AND t.occurred_at<=?"
                        + " ORDER BY t.amount DESC LIMIT 5",
                from, to);
        for (int i = 0; i < top.size(); i++) {
            Models.TopItem item = new Models.TopItem();
            item.name = top.strOr(i, "name", "");
            item.amount = top.lng(i, "amount");
            item.at = top.lng(i, "at");
            r.topExpenses.add(item);
        }

        // Uses the overall budget only. Remaining goes negative when overspent, and percent is 0
        // when no total budget is set.
        r.budgetTotal = budget(monthKey(year, month), 0);
        r.budgetSpent = r.expense;
        r.budgetRemaining = r.budgetTotal - r.expense;
        r.budgetPercent = percent(r.expense, r.budgetTotal);
        return r;
    }

    private int distinctDays(long from, long to) {
        Rows r = db.query("SELECT COUNT(DISTINCT date(occurred_at/1000, 'unixepoch', 'localtime')) AS n FROM txns"
                + " WHERE deleted_at IS NULL AND type='expense' AND occurred_at>=? AND occurred_at<=?", from, to);
        return r.isEmpty() ? 0 : r.integer(0, "n");
    }

    // ---------- Yearly report ----------

    public Models.YearReport year(int year) {
        Models.YearReport r = new Models.YearReport();
        r.year = year;
        long[] monthExpense = new long[12];
        long[] monthIncome = new long[12];
        long[] monthNet = new long[12];
        for (int m = 1; m <= 12; m++) {
            // monthTotals is read with the same [income, expense, count] layout as totals.
            long[] t = repo.monthTotals(year, m);
            monthIncome[m - 1] = t[0];
            monthExpense[m - 1] = t[1];
            monthNet[m - 1] = t[0] - t[1];
            r.income += t[0];
            r.expense += t[1];
            r.txnCount += (int) t[2];
        }
        r.net = r.income - r.expense;
        r.monthExpense = monthExpense;
        r.monthIncome = monthIncome;
        r.monthNet = monthNet;

        int withData = 0;
        // Only months with positive expense count, so the average ignores empty months. With none,
        // the average is 0.
        for (long e : monthExpense) if (e > 0) withData++;
        r.monthsWithData = withData;
        r.averageMonthlyExpense = withData == 0 ? 0 : r.expense / withData;

        int high = -1, low = -1;
        // The strict comparisons keep the earliest month on ties. If no month has expense, both
        // indices stay −1, giving month 0 and amount 0.
        for (int m = 0; m < 12; m++) {
            if (monthExpense[m] <= 0) continue;
            if (high < 0 || monthExpense[m] > monthExpense[high]) high = m;
            if (low < 0 || monthExpense[m] < monthExpense[low]) low = m;
        }
        r.highestExpenseMonth = high + 1;
        r.lowestExpenseMonth = low + 1;
        r.highestExpenseAmount = high < 0 ? 0 : monthExpense[high];
        r.lowestExpenseAmount = low < 0 ? 0 : monthExpense[low];

        long from = Dates.monthStart(year, 1);
        long to = Dates.monthEndExclusive(year, 12) - 1;
        // Year-level slices leave categoryId unset; topCategory is simply the first row
        // categoryTotals returns.
        for (Object[] row : repo.categoryTotals(from, to, "expense")) {
            Models.CategorySlice s = new Models.CategorySlice();
            s.name = (String) row[0];
            s.color = (String) row[1];
            s.amount = (Long) row[2];
            s.count = (Integer) row[3];
            r.categories.add(s);
        }
        r.topCategory = r.categories.isEmpty() ? null : r.categories.get(0);

        // from − 1 is the last millisecond of the previous year, so the start balance excludes
        // this year's transactions.
        r.startBalance = balanceAt(from - 1);
        r.endBalance = balanceAt(to);
        return r;
    }

    // ---------- Balances ----------

    /** Total balance of non-archived accounts at a moment: opening balances plus the
     *  effect of every non-deleted transaction that occurred up to that moment. */
    public long balanceAt(long at) {
        // Income, settlement, debt_collect and debt_in add to the balance; expense, debt_out and
        // debt_repay subtract; transfer, allocation and unknown types add nothing. The transaction
        // subquery counts only the non-archived accounts whose opening balances are summed.
        Rows r = db.query(
                "SELECT COALESCE(SUM(opening_balance),0)"
                        + " + COALESCE((SELECT SUM(CASE"
                        + "     WHEN t.type='income' THEN t.amount"
                        + "     WHEN t.type='expense' THEN -t.amount"
                        + "     WHEN t.type='transfer' THEN 0"
                        + "     WHEN t.type='settlement' THEN t.amount"
                        + "     WHEN t.type='debt_out' THEN -t.amount"
                        + "     WHEN t.type='debt_collect' THEN t.amount"
                        + "     WHEN t.type='debt_in' THEN t.amount"
                        + "     WHEN t.type='debt_repay' THEN -t.amount"
                        + "     WHEN t.type='allocation' THEN 0"
                        + "     ELSE 0 END)"
                        + " FROM txns t WHERE t.deleted_at IS NULL AND t.occurred_at<=?"
                        + " AND t.account_id IN (SELECT id FROM accounts WHERE archived=0)),0) AS bal"
                        + " FROM accounts WHERE archived=0", at);
        return r.isEmpty() ? 0 : r.lng(0, "bal");
    }

    /**
     * Balance time series for the last N months, oldest → newest.
     * Shows the balance at the end of each calendar month (derived from transactions).
     */
    public long[] balanceSeries(int year, int month, int months) {
        long[] out = new long[months];
        LocalDate first = LocalDate.of(year, month, 1);
        // i counts down from months − 1, so the oldest month fills index 0. Example: month 1 with
        // months 3 gives November and December of the previous year, then January. months 0 gives
        // an empty array.
        for (int i = months - 1; i >= 0; i--) {
            LocalDate d = first.minusMonths(i);
            long endOfMonth = Dates.monthEndExclusive(d.getYear(), d.getMonthValue()) - 1;
            out[months - 1 - i] = balanceAt(endOfMonth);
        }
        return out;
    }

    /** Monthly expense totals for the last N months, oldest → newest. */
    public long[] expenseSeries(int year, int month, int months) {
        long[] out = new long[months];
        LocalDate first = LocalDate.of(year, month, 1);
        for (int i = months - 1; i >= 0; i--) {
            LocalDate d = first.minusMonths(i);
            // Index 1 of monthTotals is the month's expense.
            out[months - 1 - i] = repo.monthTotals(d.getYear(), d.getMonthValue())[1];
        }
        return out;
    }

    /** Monthly income totals for the last N months, oldest → newest. */
    public long[] incomeSeries(int year, int month, int months) {
        long[] out = new long[months];
        LocalDate first = LocalDate.of(year, month, 1);
        for (int i = months - 1; i >= 0; i--) {
            LocalDate d = first.minusMonths(i);
            // Index 0 of monthTotals is the month's income.
            out[months - 1 - i] = repo.monthTotals(d.getYear(), d.getMonthValue())[0];
        }
        return out;
    }

    /** Years that have at least one transaction (plus the current year). */
    public List<Integer> yearsWithData() {
        List<Integer> years = new ArrayList<>();
        // occurred_at is in milliseconds, so it is divided by 1000 for unixepoch and converted to
        // local time before the year is taken. The rows come newest first.
        Rows r = db.query("SELECT DISTINCT CAST(strftime('%Y', occurred_at/1000, 'unixepoch',"
                + " 'localtime') AS INTEGER) AS y FROM txns WHERE deleted_at IS NULL AND occurred_at IS NOT NULL"
                + " ORDER BY y DESC");
        for (int i = 0; i < r.size(); i++) {
            int y = r.integer(i, "y");
            // Non-positive and repeated years are skipped.
            if (y > 0 && !years.contains(y)) years.add(y);
        }
        int cur = Dates.today().getYear();
        // The current year is inserted at the front when it has no data, so the list is never
        // empty.
        if (!years.contains(cur)) years.add(0, cur);
        return years;
    }
}
