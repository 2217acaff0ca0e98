/*
 * Keeps a ledger of personal debts in two directions, money lent out and money borrowed, in the
 * debts and debt_payments tables. Reads go through one shared SELECT that adds each debt's summed
 * payment amounts, summed fees and payment count, so every Debt carries its paid and fee totals.
 * Creating a debt or recording a payment can also post cash transactions through Repo when an
 * account id is given. Payment fees go to an expense category that is looked up, or created, on
 * demand. The totals and the attention list count only non-archived debts.
 */
package com.melmevan.data;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Human debts ledger.
 *
 * Money convention: paying a debt never edits an old row, it appends a
 * {@code debt_payments} row. Optionally a real {@code debt_repay} /
 * {@code debt_collect} transaction is posted so the account balance is right.
 * Fees never reduce the principal.
 */
public final class Debts {

    /** What the user is owed (somebody -> me). Cash went OUT. */
    public static final String OWED_TO_ME = "owed_to_me";
    /** What the user owes (me -> somebody). Cash came IN. */
    public static final String I_OWE = "i_owe";

    /**
     * One debts row plus the aggregates added by DEBT_SELECT; paid, fees and paymentCount are
     * filled only when loaded, so a freshly built instance reports them as zero.
     */
    public static final class Debt {
        public long id;
        public String direction = OWED_TO_ME;
        public String party = "";
        public long principal;        // minor units, > 0
        public long givenDate;
        public Long dueDate;
        public String notes;
        public boolean archived;
        public long paid;             // sum of payments.amount (principal part)
        public long fees;             // sum of payments.fee (not part of principal)
        public int paymentCount;

        /** Remaining principal excluding fees, never negative. */
        public long remaining() { return Math.max(0, principal - paid); }

        /**
         * remaining() is clamped at zero, so this is true exactly when paid reaches or passes
         * principal.
         */
        public boolean settled() { return remaining() <= 0; }

        /**
         * Compares calendar dates, so a debt due today is not overdue yet, and a settled debt is
         * never overdue, however old its due date.
         */
        public boolean overdue() {
            return dueDate != null && !settled()
                    && Dates.toLocalDate(dueDate).isBefore(Dates.today());
        }

        /**
         * Counts today as day 0 and excludes past dates, so it never overlaps overdue(); with
         * days=3, a due date 3 days ahead qualifies and one 4 days ahead does not.
         */
        public boolean dueSoon(int days) {
            if (dueDate == null || settled()) return false;
            LocalDate d = Dates.toLocalDate(dueDate);
            LocalDate t = Dates.today();
            return !d.isBefore(t) && ChronoUnit.DAYS.between(t, d) <= days;
        }

        /** Days until due; negative means overdue. -1 when no due date. */
        public int daysLeft() {
            if (dueDate == null) return -1;
            // Counts whole calendar days, so a due date tomorrow gives 1 and today gives 0.
            return (int) ChronoUnit.DAYS.between(Dates.today(), Dates.toLocalDate(dueDate));
        }
    }

    /**
     * One debt_payments row; a payment can hold a principal part, a fee part, or both.
     */
    public static final class Payment {
        public long id;
        public long debtId;
        public long amount;   // principal part
        public long fee;      // fees/interest part
        public long paidAt;
        public String note;
        /**
         * Null when no account was given or the payment had no principal part; fee transactions
         * are never linked here.
         */
        public Long txnId;    // linked cash transaction, if posted
    }

    /**
     * Each aggregate is a correlated subquery per debt; COALESCE turns "no payments" into 0
     * instead of NULL. The string ends with a space so callers append a WHERE clause directly.
     */
    private static final String DEBT_SELECT =
            "SELECT d.*, "
            + "COALESCE((SELECT SUM(p.amount) FROM debt_payments p WHERE p.debt_id=d.id),0) AS paid, "
            + "COALESCE((SELECT SUM(p.fee) FROM debt_payments p WHERE p.debt_id=d.id),0) AS fees, "
            + "(SELECT COUNT(*) FROM debt_payments p WHERE p.debt_id=d.id) AS payment_count "
            + "FROM debts d ";

    private final Db db;
    /**
     * Used only to post cash transactions when an account id is passed.
     */
    private final Repo repo;

    public Debts(Db db, Repo repo) {
        this.db = db;
        this.repo = repo;
    }

    public List<Debt> debts(String direction) {
        // A null direction returns both directions, but archived debts are always excluded. In the
        // ORDER BY, (d.due_date IS NULL) is 0 for dated rows and 1 for undated ones, so dated
        // debts come first, earliest due first, with ties and undated rows ordered by highest id.
        String where = direction == null ? "WHERE d.archived=0 "
                : "WHERE d.archived=0 AND d.direction=? ";
        // by due date (no-due last), then newest first
        Rows rs = db.query(DEBT_SELECT + where + "ORDER BY (d.due_date IS NULL), d.due_date ASC, d.id DESC",
                direction == null ? new Object[0] : new Object[]{direction});
        List<Debt> out = new ArrayList<>();
        for (int i = 0; i < rs.size(); i++) out.add(debt(rs, i));
        return out;
    }

    /**
     * Has no archived filter, so archived debts are still found by id; returns null when no row
     * matches.
     */
    public Debt debt(long id) {
        Rows rs = db.query(DEBT_SELECT + "WHERE d.id=?", id);
        return rs.isEmpty() ? null : debt(rs, 0);
    }

    private Debt debt(Rows rs, int i) {
        Debt d = new Debt();
        d.id = rs.lng(i, "id");
        // Missing text columns fall back to the same defaults a new Debt starts with.
        d.direction = rs.strOr(i, "direction", OWED_TO_ME);
        d.party = rs.strOr(i, "party", "");
        d.principal = rs.lng(i, "principal");
        d.givenDate = rs.lng(i, "given_date");
        // due_date is read as a string first so that a NULL column becomes a null dueDate rather
        // than a number.
        d.dueDate = rs.str(i, "due_date") == null ? null : rs.lng(i, "due_date");
        d.notes = rs.str(i, "notes");
        d.archived = rs.bool(i, "archived");
        d.paid = rs.lng(i, "paid");
        d.fees = rs.lng(i, "fees");
        d.paymentCount = rs.integer(i, "payment_count");
        return d;
    }

    /**
     * Create a debt. When {@code accountId} is given, also post the matching
     * real transaction (debt_out for "owed to me", debt_in for "I owe").
     */
    public long create(Debt d, Long accountId) {
        // Validation runs before any insert, so a rejected debt writes nothing; the party name is
        // stored trimmed.
        if (d.party == null || d.party.trim().isEmpty()) throw new IllegalArgumentException("party_required");
        if (d.principal <= 0) throw new IllegalArgumentException("amount_required");
        if (!OWED_TO_ME.equals(d.direction) && !I_OWE.equals(d.direction))
            throw new IllegalArgumentException("direction_invalid");

        // One timestamp is used for both created_at and updated_at, so a new row has them equal.
        long now = Dates.now();
        // A givenDate of zero or less is replaced by the start of today; new debts always start
        // unarchived.
        long id = db.insert("INSERT INTO debts"
                        + "(direction,party,principal,given_date,due_date,notes,archived,created_at,updated_at)"
                        + " VALUES(?,?,?,?,?,?,0,?,?)",
                d.direction, d.party.trim(), d.principal,
                d.givenDate > 0 ? d.givenDate : Dates.todayStart(),
                d.dueDate, trim(d.notes), now, now);

        // The cash transaction carries the whole principal and the same date fallback as the debt
        // row, so both show the same occurrence date.
        if (accountId != null) {
            Models.Txn t = new Models.Txn();
            t.type = OWED_TO_ME.equals(d.direction) ? "debt_out" : "debt_in";
            t.amount = d.principal;
            t.occurredAt = d.givenDate > 0 ? d.givenDate : Dates.todayStart();
            t.accountId = accountId;
            t.counterparty = d.party.trim();
            // The description is a fixed Arabic label chosen by direction, followed by the trimmed
            // party name.
            t.description = OWED_TO_ME.equals(d.direction)
                    ? "إقراض لـ " + d.party.trim() : "اقتراض من " + d.party.trim();
            repo.createTxn(t);
        }
        return id;
    }

    /**
     * Writes the direction chosen in the edit form but not archived; recorded payments and the
     * account movement made at creation keep their types. givenDate is written as given, without
     * the today fallback that create applies.
     */
    public void update(Debt d) {
        if (d.party == null || d.party.trim().isEmpty()) throw new IllegalArgumentException("party_required");
        if (d.principal <= 0) throw new IllegalArgumentException("amount_required");
        db.exec("UPDATE debts SET direction=?, party=?, principal=?, given_date=?, due_date=?, notes=?, updated_at=? WHERE id=?",
                d.direction, d.party.trim(), d.principal, d.givenDate, d.dueDate, trim(d.notes), Dates.now(), d.id);
    }

    /**
     * Archived debts drop out of debts(), the totals and needingAttention(), but debt(id) and
     * pay() still reach them.
     */
    public void setArchived(long id, boolean archived) {
        db.exec("UPDATE debts SET archived=?, updated_at=? WHERE id=?", archived ? 1 : 0, Dates.now(), id);
    }

    public void delete(long id) {
        db.exec("DELETE FROM debts WHERE id=?", id);
    }

    public List<Payment> payments(long debtId) {
        // Newest payment first; payments with the same paid_at are ordered by highest id.
        Rows rs = db.query("SELECT * FROM debt_payments WHERE debt_id=? ORDER BY paid_at DESC, id DESC", debtId);
        List<Payment> out = new ArrayList<>();
        for (int i = 0; i < rs.size(); i++) {
            Payment p = new Payment();
            p.id = rs.lng(i, "id");
            p.debtId = rs.lng(i, "debt_id");
            p.amount = rs.lng(i, "amount");
            p.fee = rs.lng(i, "fee");
            p.paidAt = rs.lng(i, "paid_at");
            p.note = rs.str(i, "note");
            p.txnId = rs.str(i, "txn_id") == null ? null : rs.lng(i, "txn_id");
            out.add(p);
        }
        return out;
    }

    /**
     * Record a payment. The principal part can never exceed what is
     * remaining; fees are recorded separately and never reduce the
     * principal. When an account is given, real transactions are posted:
     * the principal part as collect/repay, and the fee part as an expense.
     */
    public long pay(long debtId, long amount, long fee, long paidAt, String note, Long accountId) {
        // Example: principal 100000 with 60000 paid leaves 40000; paying 40000 passes and 40001 is
        // rejected. A fee-only payment (amount 0, fee 500) passes even on a settled debt, because
        // 0 never exceeds the remaining amount.
        Debt d = debt(debtId);
        if (d == null) throw new IllegalArgumentException("debt_required");
        if (amount < 0 || fee < 0) throw new IllegalArgumentException("amount_required");
        if (amount == 0 && fee == 0) throw new IllegalArgumentException("amount_required");
        if (amount > d.remaining()) throw new IllegalArgumentException("amount_exceeds_remaining");

        // Only the principal transaction's id is stored on the payment row; a fee-only payment or
        // a payment without an account leaves it null.
        Long txnId = null;
        if (amount > 0 && accountId != null) {
            Models.Txn t = new Models.Txn();
            t.type = OWED_TO_ME.equals(d.direction) ? "debt_collect" : "debt_repay";
            t.amount = amount;
            t.occurredAt = paidAt;
            t.accountId = accountId;
            t.counterparty = d.party;
            t.description = OWED_TO_ME.equals(d.direction)
                    ? "تحصيل من " + d.party : "سداد لـ " + d.party;
            txnId = repo.createTxn(t);
        }
        // The fee is a real cost regardless of direction: an expense.
        if (fee > 0 && accountId != null) {
            Models.Txn f = new Models.Txn();
            f.type = "expense";
            f.amount = fee;
            f.occurredAt = paidAt;
            f.accountId = accountId;
            // May insert a new category when no usable expense category exists.
            f.categoryId = feeCategoryId();
            f.description = "رسوم/فوائد " + d.party;
            repo.createTxn(f);
        }
        // The payment row is written after any transactions, so it can store the principal
        // transaction's id.
        return db.insert("INSERT INTO debt_payments(debt_id,amount,fee,paid_at,note,txn_id,created_at)"
                        + " VALUES(?,?,?,?,?,?,?)",
                debtId, amount, fee, paidAt, trim(note), txnId, Dates.now());
    }

    /**
     * Fees go to the obligations and installments category; falls back to
     * the first expense category, and creates a fees category when none exists.
     */
    private long feeCategoryId() {
        // The exact-name match wins; otherwise the lowest-id active expense category is used.
        // Archived categories are skipped in both lookups.
        Rows rs = db.query("SELECT id FROM categories WHERE kind='expense' AND name='الالتزامات والأقساط' AND archived=0 LIMIT 1");
        if (!rs.isEmpty()) return rs.lng(0, "id");
        Rows any = db.query("SELECT id FROM categories WHERE kind='expense' AND archived=0 ORDER BY id ASC LIMIT 1");
        if (!any.isEmpty()) return any.lng(0, "id");
        // extreme fallback: create a generic fees category
        return db.insert("INSERT INTO categories(kind,name,color,is_default,archived,created_at)"
                + " VALUES('expense','رسوم وفوائد','#7A7A7A',0,0,?)", Dates.now());
    }

    // ── Totals of open receivables/payables ──────────────────────────────

    public long totalOwedToMe() {
        // Sums principal and subtracts the payment amounts of non-archived owed-to-me debts; fees
        // are never subtracted. Example: principals 100000 and 50000 with 30000 paid give 120000.
        // The direction constant is written into the SQL as a literal.
        Rows rs = db.query("SELECT COALESCE(SUM(principal),0)"
                + " - COALESCE((SELECT SUM(p.amount) FROM debt_payments p JOIN debts d2 ON d2.id=p.debt_id"
                + " WHERE d2.direction='" + OWED_TO_ME + "' AND d2.archived=0),0) AS s"
                + " FROM debts WHERE direction='" + OWED_TO_ME + "' AND archived=0");
        // The result is clamped at zero, so a negative sum reports 0.
        return rs.isEmpty() ? 0 : Math.max(0, rs.lng(0, "s"));
    }

    public long totalIOwe() {
        // Same calculation as totalOwedToMe, for the i_owe direction.
        Rows rs = db.query("SELECT COALESCE(SUM(principal),0)"
                + " - COALESCE((SELECT SUM(p.amount) FROM debt_payments p JOIN debts d2 ON d2.id=p.debt_id"
                + " WHERE d2.direction='" + I_OWE + "' AND d2.archived=0),0) AS s"
                + " FROM debts WHERE direction='" + I_OWE + "' AND archived=0");
        return rs.isEmpty() ? 0 : Math.max(0, rs.lng(0, "s"));
    }

    /** Open debts overdue or due within {@code days}. */
    public List<Debt> needingAttention(int days) {
        // Keeps the due-date order from debts(null) and mixes both directions in one list.
        List<Debt> out = new ArrayList<>();
        for (Debt d : debts(null)) {
            if (d.settled()) continue;
            if (d.overdue() || d.dueSoon(days)) out.add(d);
        }
        return out;
    }

    /**
     * Blank or whitespace-only text becomes null, so empty notes are stored as NULL rather than as
     * an empty string.
     */
    private static String trim(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
