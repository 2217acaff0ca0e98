/*
 * Keeps savings goals in the savings_goals table and their deposit/withdrawal log in
 * savings_entries. A goal's saved column is the running total of its log; deposits add, and
 * withdrawals subtract but can never take out more than is saved. Putting money into a goal is an
 * internal movement, never income or expense: with an account given, an "allocation" transaction
 * (balance-neutral) is posted on it, or a transfer to/from the goal's own savings account when the
 * goal has one. Dates are epoch millis as elsewhere in the data layer. Deleting a goal removes its
 * log but leaves any posted transactions in place.
 */
package com.melmevan.data;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/** Savings goals: progress, monthly planning, deposit/withdraw log. */
public final class Savings {

    /** One savings_goals row. */
    public static final class Goal {
        public long id;
        public String name = "";
        public long target;           // minor units
        public long saved;            // running total of the entries
        public Long startDate;
        public Long targetDate;       // null: no deadline
        public Long accountId;        // separate savings account, null: allocation inside accounts
        public boolean archived;
        public long createdAt;

        /** What is still missing, never negative. */
        public long remaining() { return Math.max(0, target - saved); }

        /** Whole percent reached, 0 for a zero target, capped at 100. */
        public int percent() {
            if (target <= 0) return 0;
            return (int) Math.min(100, saved * 100 / target);
        }
    }

    /** One savings_entries row; amount is signed (deposit > 0, withdrawal < 0). */
    public static final class Entry {
        public long id;
        public long goalId;
        public long amount;
        public long occurredAt;
        public String note;
        public Long accountId;
        public Long txnId;            // posted transaction, if any
    }

    private final Db db;
    /** Used only to post transactions when an account is given. */
    private final Repo repo;

    public Savings(Db db, Repo repo) {
        this.db = db;
        this.repo = repo;
    }

    /** Goals oldest first; archived ones only when asked. Finished goals are always listed. */
    public List<Goal> goals(boolean includeArchived) {
        Rows rs = db.query("SELECT * FROM savings_goals " + (includeArchived ? "" : "WHERE archived=0 ")
                + "ORDER BY id ASC");
        List<Goal> out = new ArrayList<>();
        for (int i = 0; i < rs.size(); i++) out.add(goal(rs, i));
        return out;
    }

    /** Archived or not; null when the id is absent. */
    public Goal goal(long id) {
        Rows rs = db.query("SELECT * FROM savings_goals WHERE id=?", id);
        return rs.isEmpty() ? null : goal(rs, 0);
    }

    private Goal goal(Rows rs, int i) {
        Goal g = new Goal();
        g.id = rs.lng(i, "id");
        g.name = rs.strOr(i, "name", "");
        g.target = rs.lng(i, "target");
        g.saved = rs.lng(i, "saved");
        // Nullable columns are probed with str first so NULL stays null instead of reading as 0.
        g.startDate = rs.str(i, "start_date") == null ? null : rs.lng(i, "start_date");
        g.targetDate = rs.str(i, "target_date") == null ? null : rs.lng(i, "target_date");
        g.accountId = rs.str(i, "account_id") == null ? null : rs.lng(i, "account_id");
        g.archived = rs.bool(i, "archived");
        g.createdAt = rs.lng(i, "created_at");
        return g;
    }

    /** Inserts with saved 0 (money only arrives through deposit) and writes the id back into g. */
    public long create(Goal g) {
        g.saved = 0;
        g.createdAt = Dates.now();
        g.id = db.insert("INSERT INTO savings_goals(name,target,saved,start_date,target_date,account_id,archived,created_at)"
                        + " VALUES(?,?,0,?,?,?,?,?)",
                g.name.trim(), g.target, g.startDate != null ? g.startDate : Dates.todayStart(),
                g.targetDate, g.accountId, g.archived ? 1 : 0, g.createdAt);
        return g.id;
    }

    /** Rewrites name, target, target date and account; start date and saved total stay. */
    public void update(Goal g) {
        db.exec("UPDATE savings_goals SET name=?, target=?, target_date=?, account_id=? WHERE id=?",
                g.name.trim(), g.target, g.targetDate, g.accountId, g.id);
    }

    /** Removes the goal and its log; transactions posted by deposits/withdrawals stay. */
    public void delete(long id) {
        db.tx(() -> {
            db.exec("DELETE FROM savings_entries WHERE goal_id=?", id);
            db.exec("DELETE FROM savings_goals WHERE id=?", id);
        });
    }

    /**
     * Adds to the goal. With an account: a transfer from it to the goal's savings account when the
     * goal has a different one, otherwise a balance-neutral allocation on that account.
     */
    public long deposit(long goalId, long amount, long at, String note, Long accountId) {
        return record(goalId, amount, at, note, accountId, true);
    }

    /**
     * Takes money back out of the goal, at most what is saved ("amount_exceeds_saved"). With an
     * account: a transfer from the goal's savings account to it, otherwise a negative allocation.
     */
    public long withdraw(long goalId, long amount, long at, String note, Long accountId) {
        return record(goalId, amount, at, note, accountId, false);
    }

    private long record(long goalId, long amount, long at, String note, Long accountId, boolean in) {
        Goal g = goal(goalId);
        if (g == null) throw new IllegalArgumentException("goal_required");
        if (amount <= 0) throw new IllegalArgumentException("amount_required");
        if (!in && amount > g.saved) throw new IllegalArgumentException("amount_exceeds_saved");
        String text = note == null || note.trim().isEmpty() ? null : note.trim();
        long signed = in ? amount : -amount;
        final long[] id = new long[1];
        // Transaction, log row and running total are written together or not at all.
        db.tx(() -> {
            Long txnId = null;
            if (accountId != null) {
                Models.Txn t = new Models.Txn();
                t.occurredAt = at;
                t.notes = text;
                if (g.accountId != null && !g.accountId.equals(accountId)) {
                    // The goal lives in its own account: real money moves between the two.
                    t.type = "transfer";
                    t.amount = amount;
                    t.accountId = in ? accountId : g.accountId;
                    t.toAccountId = in ? g.accountId : accountId;
                } else {
                    // Earmarked inside the same account: recorded, but the balance is unchanged.
                    t.type = "allocation";
                    t.amount = signed;
                    t.accountId = accountId;
                }
                t.description = (in ? "إيداع في هدف «" : "سحب من هدف «") + g.name + "»";
                txnId = repo.createTxn(t);
            }
            id[0] = db.insert("INSERT INTO savings_entries(goal_id,amount,occurred_at,note,account_id,txn_id)"
                    + " VALUES(?,?,?,?,?,?)", goalId, signed, at, text, accountId, txnId);
            db.exec("UPDATE savings_goals SET saved=saved+? WHERE id=?", signed, goalId);
        });
        return id[0];
    }

    /** The goal's log, newest first. */
    public List<Entry> entries(long goalId) {
        Rows rs = db.query("SELECT * FROM savings_entries WHERE goal_id=? ORDER BY occurred_at DESC, id DESC", goalId);
        List<Entry> out = new ArrayList<>();
        for (int i = 0; i < rs.size(); i++) {
            Entry e = new Entry();
            e.id = rs.lng(i, "id");
            e.goalId = rs.lng(i, "goal_id");
            e.amount = rs.lng(i, "amount");
            e.occurredAt = rs.lng(i, "occurred_at");
            e.note = rs.str(i, "note");
            e.accountId = rs.str(i, "account_id") == null ? null : rs.lng(i, "account_id");
            e.txnId = rs.str(i, "txn_id") == null ? null : rs.lng(i, "txn_id");
            out.add(e);
        }
        return out;
    }

    /**
     * Calendar months until the target date, a started month counting whole; a target date today
     * or later gives at least 1. No target date, or one already past, gives 0.
     */
    public int monthsLeft(Goal g) {
        if (g.targetDate == null) return 0;
        LocalDate today = Dates.today(), end = Dates.toLocalDate(g.targetDate);
        if (end.isBefore(today)) return 0;
        long months = ChronoUnit.MONTHS.between(today, end);
        // Example: Jan 10 to Mar 20 is 2 whole months plus days, so 3.
        if (today.plusMonths(months).isBefore(end)) months++;
        return (int) Math.max(1, months);
    }

    /**
     * Remaining spread over monthsLeft, rounded up. No target date gives 0 (no monthly demand); a
     * passed deadline asks for the whole remaining amount; a finished goal gives 0.
     */
    public long requiredMonthly(Goal g) {
        long remaining = g.remaining();
        if (remaining == 0 || g.targetDate == null) return 0;
        int months = monthsLeft(g);
        if (months <= 0) return remaining;
        return (remaining + months - 1) / months;
    }

    /** Saved over non-archived goals. */
    public long totalSaved() {
        Rows rs = db.query("SELECT COALESCE(SUM(saved),0) AS s FROM savings_goals WHERE archived=0");
        return rs.isEmpty() ? 0 : rs.lng(0, "s");
    }

    /** Targets over non-archived goals (the savings screen's summary). */
    public long totalTarget() {
        Rows rs = db.query("SELECT COALESCE(SUM(target),0) AS s FROM savings_goals WHERE archived=0");
        return rs.isEmpty() ? 0 : rs.lng(0, "s");
    }
}
