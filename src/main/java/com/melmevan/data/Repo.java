/*
 * Data access layer that runs plain SQL through a Db and maps the rows into model objects for
 * settings, accounts, categories, transactions, reconciliations, attachments and recurring rules.
 * Account balances are computed on each read from opening_balance plus non-deleted transactions,
 * through one shared SQL expression, and a transaction type missing from it adds nothing to
 * balances. Transactions built here by transfer, settle and recurring generation all go through
 * createTxn, which runs validate first. Transactions are soft-deleted, while accounts and
 * categories that are still referenced are archived instead of removed. Savings, debts, analysis
 * and reports helpers are built lazily and share this instance's Db.
 */
package com.melmevan.data;

import com.melmevan.data.Models.Account;
import com.melmevan.data.Models.Attachment;
import com.melmevan.data.Models.Category;
import com.melmevan.data.Models.Reconciliation;
import com.melmevan.data.Models.Recurring;
import com.melmevan.data.Models.Txn;
import com.melmevan.data.Models.TxnFilter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** طبقة الوصول للبيانات فوق الـSQL المباشر. تُفوّض للمجموعات الفرعية. */
public final class Repo {
    /**
     * Single database wrapper used by every query here and handed to each sub-repository.
     */
    private final Db db;
    /**
     * Stays null until savings() is first called; the next three fields follow the same lazy
     * pattern.
     */
    private Savings savings;
    private Debts debts;
    private Analysis analysis;
    private Reports reports;

    public Repo(Db db) { this.db = db; }

    public Db db() { return db; }
    /**
     * Built on the first call and reused afterwards; each sub-repository gets the same Db plus
     * this Repo, so it can call back into the methods here.
     */
    public Savings savings() { if (savings == null) savings = new Savings(db, this); return savings; }
    public Debts debts() { if (debts == null) debts = new Debts(db, this); return debts; }
    public Analysis analysis() { if (analysis == null) analysis = new Analysis(db, this); return analysis; }
    public Reports reports() { if (reports == null) reports = new Reports(db, this); return reports; }

    // ===== الإعدادات =====
    public String setting(String key, String fallback) {
        Rows r = db.query("SELECT value FROM settings WHERE key=?", key);
        // A missing row yields the fallback, and strOr is given the same fallback for the column
        // read.
        return r.isEmpty() ? fallback : r.strOr(0, "value", fallback);
    }
    public void setSetting(String key, String value) {
        // INSERT OR REPLACE replaces the existing row when the key conflicts, so repeated calls
        // leave the latest value.
        db.exec("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", key, value);
    }
    /**
     * Falls back to EGP when no currency setting is stored; createAccount copies this value into
     * each new account.
     */
    public String currency() { return setting("currency", "EGP"); }

    // ===== الحسابات =====
    private static final String ACCOUNT_BALANCE_EXPR =
            "a.opening_balance + COALESCE((SELECT SUM(CASE " +
            "WHEN t.type='income' AND t.account_id=a.id THEN t.amount " +
            "WHEN t.type='expense' AND t.account_id=a.id THEN -t.amount " +
            "WHEN t.type='transfer' AND t.account_id=a.id THEN -t.amount " +
            "WHEN t.type='transfer' AND t.to_account_id=a.id THEN t.amount " +
            "WHEN t.type='settlement' AND t.account_id=a.id THEN t.amount " +
            "WHEN t.type='debt_out' AND t.account_id=a.id THEN -t.amount " +
            "WHEN t.type='debt_collect' AND t.account_id=a.id THEN t.amount " +
            "WHEN t.type='debt_in' AND t.account_id=a.id THEN t.amount " +
            "WHEN t.type='debt_repay' AND t.account_id=a.id THEN -t.amount " +
            "ELSE 0 END) FROM txns t WHERE t.deleted_at IS NULL AND (t.account_id=a.id OR t.to_account_id=a.id)),0)";

    /**
     * Lists accounts by user-defined sort_order with id breaking ties, hiding archived ones unless
     * asked; each row carries a computed balance and a count of live transactions that touch the
     * account as source or target.
     */
    public List<Account> accounts(boolean includeArchived) {
        // The balance expression starts from opening_balance and adds each non-deleted transaction
        // on this account: income, settlement, debt_collect, debt_in and incoming transfers add;
        // expense, debt_out, debt_repay and outgoing transfers subtract; any other type, such as
        // allocation, adds 0. Example: opening 1000, income 500, expense 200 and a 100 transfer
        // out give 1000+500-200-100 = 1200. Settlement amounts are signed, so a -150 settlement
        // lowers the balance.
        String sql = "SELECT a.*, " + ACCOUNT_BALANCE_EXPR + " AS balance, " +
                "(SELECT COUNT(*) FROM txns t WHERE t.deleted_at IS NULL AND (t.account_id=a.id OR t.to_account_id=a.id)) AS txn_count " +
                "FROM accounts a " + (includeArchived ? "" : "WHERE a.archived=0 ") + "ORDER BY a.sort_order ASC, a.id ASC";
        Rows r = db.query(sql);
        List<Account> out = new ArrayList<>();
        for (int i = 0; i < r.size(); i++) out.add(account(r, i));
        return out;
    }

    /**
     * Same columns as accounts() for one id, archived or not; returns null when the id is absent.
     */
    public Account account(long id) {
        Rows r = db.query("SELECT a.*, " + ACCOUNT_BALANCE_EXPR + " AS balance, " +
                "(SELECT COUNT(*) FROM txns t WHERE t.deleted_at IS NULL AND (t.account_id=a.id OR t.to_account_id=a.id)) AS txn_count " +
                "FROM accounts a WHERE a.id=?", id);
        return r.isEmpty() ? null : account(r, 0);
    }

    /**
     * Maps one row of the account queries; balance and txn_count come from their computed columns,
     * so only rows from those queries fill them.
     */
    private Account account(Rows r, int i) {
        Account a = new Account();
        a.id = r.lng(i, "id");
        a.name = r.strOr(i, "name", "");
        a.type = r.strOr(i, "type", "cash");
        a.openingBalance = r.lng(i, "opening_balance");
        a.currency = r.strOr(i, "currency", "EGP");
        a.archived = r.bool(i, "archived");
        a.createdAt = r.lng(i, "created_at");
        a.sortOrder = r.integer(i, "sort_order");
        a.balance = r.lng(i, "balance");
        a.txnCount = r.integer(i, "txn_count");
        return a;
    }

    /**
     * Places the new account after the current last sort_order; on an empty table COALESCE turns
     * MAX into 0, so the first account gets 1. The name is trimmed, a null type becomes cash, and
     * currency is copied from the currency setting at creation time.
     */
    public long createAccount(String name, String type, long openingBalance) {
        if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("account_name_required");
        long now = Dates.now();
        Rows m = db.query("SELECT COALESCE(MAX(sort_order),0)+1 AS n FROM accounts");
        int order = m.isEmpty() ? 1 : m.integer(0, "n");
        return db.insert("INSERT INTO accounts(name,type,opening_balance,currency,archived,sort_order,created_at) VALUES(?,?,?,?,0,?,?)",
                name.trim(), type == null ? "cash" : type, openingBalance, currency(), order, now);
    }

    /**
     * Leaves currency, archived and sort_order untouched; changing opening_balance shifts the
     * computed balance by the same difference, because balances are derived on read.
     */
    public void updateAccount(long id, String name, String type, long openingBalance) {
        if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("account_name_required");
        db.exec("UPDATE accounts SET name=?, type=?, opening_balance=? WHERE id=?",
                name.trim(), type == null ? "cash" : type, openingBalance, id);
    }

    /**
     * Archived accounts drop out of accounts(false), totalBalance and hasMixedCurrencies but keep
     * their rows and transactions.
     */
    public void setAccountArchived(long id, boolean archived) {
        db.exec("UPDATE accounts SET archived=? WHERE id=?", archived ? 1 : 0, id);
    }

    /**
     * Counts of rows that reference one account, filled by accountUsage; removeAccount deletes
     * only when every count is zero.
     */
    public static final class AccountUsage {
        public int transactions;
        public int transfers;
        public int adjustments;
        public int goals;
        public int recurringRules;

        /**
         * Checks transfers too, even though accountUsage already counts them within transactions.
         */
        public boolean isEmpty() {
            return transactions == 0 && transfers == 0 && adjustments == 0 && goals == 0 && recurringRules == 0;
        }

        /**
         * Leaves out transfers because the transactions count already includes them, so adding
         * both would count each transfer twice. Example: 3 transactions, one of them a transfer,
         * plus 2 goals gives 5.
         */
        public int total() {
            return transactions + adjustments + goals + recurringRules;
        }

        /**
         * Joins each non-zero count with the conjunction و, for example transactions 4 and goals 1
         * give "4 حركة و1 هدف ادخار"; with every count zero it returns the word for nothing.
         */
        public String arabicSummary() {
            StringBuilder out = new StringBuilder();
            if (transactions > 0) out.append(transactions).append(" حركة");
            if (transfers > 0) {
                if (out.length() > 0) out.append(" و");
                out.append(transfers).append(" تحويل");
            }
            if (adjustments > 0) {
                if (out.length() > 0) out.append(" و");
                out.append(adjustments).append(" تسوية");
            }
            if (goals > 0) {
                if (out.length() > 0) out.append(" و");
                out.append(goals).append(" هدف ادخار");
            }
            if (recurringRules > 0) {
                if (out.length() > 0) out.append(" و");
                out.append(recurringRules).append(" عملية متكررة");
            }
            return out.length() == 0 ? "لا شيء" : out.toString();
        }
    }

    public AccountUsage accountUsage(long accountId) {
        // One statement with five scalar subqueries, so seven parameters, all bound to the same
        // id. The transaction counts include soft-deleted rows, so an account whose only
        // transactions were deleted still counts as used.
        Rows r = db.query("SELECT " +
                "(SELECT COUNT(*) FROM txns WHERE account_id=? OR to_account_id=?) AS txns, " +
                "(SELECT COUNT(*) FROM txns WHERE type='transfer' AND (account_id=? OR to_account_id=?)) AS transfers, " +
                "(SELECT COUNT(*) FROM reconciliations WHERE account_id=?) AS adjustments, " +
                "(SELECT COUNT(*) FROM savings_goals WHERE account_id=?) AS goals, " +
                "(SELECT COUNT(*) FROM recurring_rules WHERE account_id=?) AS rules",
                accountId, accountId, accountId, accountId, accountId, accountId, accountId);
        AccountUsage u = new AccountUsage();
        // If no row comes back, every count stays zero, which isEmpty treats as unused.
        if (r.isEmpty()) return u;
        u.transactions = r.integer(0, "txns");
        u.transfers = r.integer(0, "transfers");
        u.adjustments = r.integer(0, "adjustments");
        u.goals = r.integer(0, "goals");
        u.recurringRules = r.integer(0, "rules");
        return u;
    }

    public boolean accountExists(long accountId) {
        Rows r = db.query("SELECT COUNT(*) AS n FROM accounts WHERE id=?", accountId);
        return !r.isEmpty() && r.integer(0, "n") > 0;
    }

    /**
     * يحذف الحساب فعليًا عند خلوه من أي ارتباطات. إذا كان مستخدمًا،
     * يؤرشفه فقط لحماية الحركات والأهداف والعمليات القابلة للتكرار.
     * @return 1 عند الأرشفة الآمنة، 0 عند الحذف الفعلي.
     */
    public int removeAccount(long accountId) {
        // A missing account returns 0, the same value a real delete returns.
        if (!accountExists(accountId)) return 0;
        AccountUsage usage = accountUsage(accountId);
        // Only a fully unused account is deleted, and the delete runs inside a db.tx call.
        if (usage.isEmpty()) {
            try {
                db.tx(() -> db.exec("DELETE FROM accounts WHERE id=?", accountId));
                return 0;
            } catch (RuntimeException deleteFailed) {
                // fallback للأرشفة إذا منعت قيود قاعدة البيانات الحذف رغم عدم ظهور ارتباطات.
                setAccountArchived(accountId, true);
                // Archiving after a failed delete also reports 1, so callers see the same result
                // as for a referenced account.
                return 1;
            }
        }
        // Any reference at all, soft-deleted transactions included, leads to archiving.
        setAccountArchived(accountId, true);
        return 1;
    }

    /**
     * Sums the same derived balance over non-archived accounts only; with no accounts COALESCE
     * yields 0. Amounts in different currencies are added as they are.
     */
    public long totalBalance() {
        Rows r = db.query("SELECT COALESCE(SUM(balance),0) AS total FROM (SELECT " + ACCOUNT_BALANCE_EXPR +
                " AS balance FROM accounts a WHERE a.archived=0)");
        return r.isEmpty() ? 0 : r.lng(0, "total");
    }

    /**
     * Returns 0 both for an unknown id and for a real zero balance.
     */
    public long accountBalance(long accountId) {
        Rows r = db.query("SELECT " + ACCOUNT_BALANCE_EXPR + " AS balance FROM accounts a WHERE a.id=?", accountId);
        return r.isEmpty() ? 0 : r.lng(0, "balance");
    }

    /**
     * True when live accounts use more than one currency, which is when totalBalance mixes
     * currencies in one sum.
     */
    public boolean hasMixedCurrencies() {
        Rows r = db.query("SELECT COUNT(DISTINCT currency) AS n FROM accounts WHERE archived=0");
        return !r.isEmpty() && r.integer(0, "n") > 1;
    }

    // ===== الفئات =====
    public List<Category> categories(String kind, boolean includeArchived) {
        // WHERE 1=1 lets each optional filter be appended as an AND clause. A null kind returns
        // both kinds; default categories sort first, then by id. txn_count ignores soft-deleted
        // transactions.
        StringBuilder sql = new StringBuilder(
                "SELECT c.*, (SELECT COUNT(*) FROM txns t WHERE t.deleted_at IS NULL AND t.category_id=c.id) AS txn_count " +
                "FROM categories c WHERE 1=1");
        List<Object> args = new ArrayList<>();
        if (kind != null) { sql.append(" AND c.kind=?"); args.add(kind); }
        if (!includeArchived) sql.append(" AND c.archived=0");
        sql.append(" ORDER BY c.is_default DESC, c.id ASC");
        // The args list grows in the same order as the placeholders are appended, which binding
        // depends on.
        Rows r = db.query(sql.toString(), args.toArray());
        List<Category> out = new ArrayList<>();
        for (int i = 0; i < r.size(); i++) {
            Category c = new Category();
            c.id = r.lng(i, "id");
            c.kind = r.strOr(i, "kind", "expense");
            c.name = r.strOr(i, "name", "");
            c.color = r.str(i, "color");
            c.isDefault = r.bool(i, "is_default");
            c.archived = r.bool(i, "archived");
            c.createdAt = r.lng(i, "created_at");
            c.txnCount = r.integer(i, "txn_count");
            out.add(c);
        }
        return out;
    }

    /**
     * Reads one category whatever its archived state; unlike categories(), txnCount is not filled,
     * and an unknown id gives null.
     */
    public Category category(long id) {
        Rows r = db.query("SELECT * FROM categories WHERE id=?", id);
        if (r.isEmpty()) return null;
        Category c = new Category();
        c.id = r.lng(0, "id");
        c.kind = r.strOr(0, "kind", "expense");
        c.name = r.strOr(0, "name", "");
        c.color = r.str(0, "color");
        c.isDefault = r.bool(0, "is_default");
        c.archived = r.bool(0, "archived");
        c.createdAt = r.lng(0, "created_at");
        return c;
    }

    /**
     * Only expense and income kinds are accepted; user-created categories are never default and
     * start unarchived. Color is stored as given, null included.
     */
    public long createCategory(String kind, String name, String color) {
        if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("category_name_required");
        if (!"expense".equals(kind) && !"income".equals(kind)) throw new IllegalArgumentException("category_kind_invalid");
        return db.insert("INSERT INTO categories(kind,name,color,is_default,archived,created_at) VALUES(?,?,?,0,0,?)",
                kind, name.trim(), color, Dates.now());
    }

    /**
     * Kind cannot be changed after creation.
     */
    public void updateCategory(long id, String name, String color) {
        if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("category_name_required");
        db.exec("UPDATE categories SET name=?, color=? WHERE id=?", name.trim(), color, id);
    }

    public boolean deleteCategory(long id) {
        // الفئة المستخدمة تُؤرشف بدل حذفها
        Rows used = db.query("SELECT COUNT(*) AS n FROM txns WHERE category_id=?", id);
        // The count includes soft-deleted transactions, so a category used only by deleted rows is
        // archived, and a transaction restored later still joins to its category name.
        int n = used.isEmpty() ? 0 : used.integer(0, "n");
        // A recurring rule counts as use too, since a rule left without a category can't be generated.
        if (n == 0) n = db.query("SELECT COUNT(*) AS n FROM recurring_rules WHERE category_id=?", id).integer(0, "n");
        if (n > 0) {
            db.exec("UPDATE categories SET archived=1 WHERE id=?", id);
            return true; // أُرشفت
        }
        db.exec("DELETE FROM categories WHERE id=?", id);
        return false; // حُذفت
    }

    // ===== الحركات =====
    private static final String TXN_SELECT =
            "SELECT t.*, c.name AS category_name, a.name AS account_name, ta.name AS to_account_name, " +
            "(SELECT COUNT(*) FROM attachments at WHERE at.txn_id=t.id) AS attachment_count " +
            "FROM txns t LEFT JOIN categories c ON c.id=t.category_id " +
            "LEFT JOIN accounts a ON a.id=t.account_id " +
            "LEFT JOIN accounts ta ON ta.id=t.to_account_id ";

    /**
     * Maps a TXN_SELECT row. Optional id columns are probed with str first, so a NULL leaves the
     * Long field null instead of turning into a number; deletedAt uses the same check to tell live
     * rows from soft-deleted ones. The joined names are null when the referenced row is missing.
     */
    private Txn txn(Rows r, int i) {
        Txn t = new Txn();
        t.id = r.lng(i, "id");
        t.type = r.strOr(i, "type", "expense");
        t.amount = r.lng(i, "amount");
        t.occurredAt = r.lng(i, "occurred_at");
        t.categoryId = r.str(i, "category_id") == null ? null : r.lng(i, "category_id");
        t.accountId = r.str(i, "account_id") == null ? null : r.lng(i, "account_id");
        t.toAccountId = r.str(i, "to_account_id") == null ? null : r.lng(i, "to_account_id");
        t.counterparty = r.str(i, "counterparty");
        t.paymentMethod = r.str(i, "payment_method");
        t.description = r.str(i, "description");
        t.notes = r.str(i, "notes");
        t.recurringRuleId = r.str(i, "recurring_rule_id") == null ? null : r.lng(i, "recurring_rule_id");
        t.occurrenceKey = r.str(i, "occurrence_key");
        t.reconciliationId = r.str(i, "reconciliation_id") == null ? null : r.lng(i, "reconciliation_id");
        t.createdAt = r.lng(i, "created_at");
        t.updatedAt = r.lng(i, "updated_at");
        t.deletedAt = r.str(i, "deleted_at") == null ? null : r.lng(i, "deleted_at");
        t.categoryName = r.str(i, "category_name");
        t.accountName = r.str(i, "account_name");
        t.toAccountName = r.str(i, "to_account_name");
        t.attachmentCount = r.integer(i, "attachment_count");
        return t;
    }

    /**
     * Every type needs an account and a positive date. Income and expense need a positive amount
     * and a category; transfer needs a positive amount and a different target account; settlement
     * and allocation accept any non-zero amount, negatives included; the four debt types need a
     * positive amount. Unknown types are rejected, and a null type throws NullPointerException
     * from the String switch.
     */
    private void validate(Txn t) {
        if (t == null) throw new IllegalArgumentException("txn_required");
        if (t.accountId == null) throw new IllegalArgumentException("account_required");
        if (t.occurredAt <= 0) throw new IllegalArgumentException("date_required");
        switch (t.type) {
            case "income":
            case "expense":
                if (t.amount <= 0) throw new IllegalArgumentException("amount_required");
                if (t.categoryId == null) throw new IllegalArgumentException("category_required");
                break;
            case "transfer":
                if (t.amount <= 0) throw new IllegalArgumentException("amount_required");
                if (t.toAccountId == null) throw new IllegalArgumentException("to_account_required");
                if (t.toAccountId.equals(t.accountId)) throw new IllegalArgumentException("same_account");
                break;
            case "settlement":
                if (t.amount == 0) throw new IllegalArgumentException("amount_required");
                break;
            case "allocation":
                if (t.amount == 0) throw new IllegalArgumentException("amount_required");
                break;
            case "debt_out":
            case "debt_collect":
            case "debt_repay":
            case "debt_in":
                if (t.amount <= 0) throw new IllegalArgumentException("amount_required");
                break;
            default:
                throw new IllegalArgumentException("txn_type_invalid");
        }
    }

    /**
     * Validates, stamps both times, inserts with deleted_at NULL and writes the new id back into
     * t, so the caller's object changes. Description and notes are trimmed to null, while
     * counterparty and payment method are stored as given.
     */
    public long createTxn(Txn t) {
        validate(t);
        long now = Dates.now();
        t.createdAt = now; t.updatedAt = now;
        t.id = db.insert("INSERT INTO txns(type,amount,occurred_at,category_id,account_id,to_account_id," +
                        "counterparty,payment_method,description,notes,recurring_rule_id,occurrence_key," +
                        "reconciliation_id,created_at,updated_at,deleted_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NULL)",
                t.type, t.amount, t.occurredAt, t.categoryId, t.accountId, t.toAccountId, t.counterparty,
                t.paymentMethod, trimToNull(t.description), trimToNull(t.notes), t.recurringRuleId,
                t.occurrenceKey, t.reconciliationId, now, now);
        return t.id;
    }

    /**
     * Rewrites only the editable columns; recurring_rule_id, occurrence_key, reconciliation_id,
     * created_at and deleted_at keep their stored values, and soft-deleted rows can still be
     * edited.
     */
    public void updateTxn(Txn t) {
        if (t.id <= 0) throw new IllegalArgumentException("txn_required");
        validate(t);
        db.exec("UPDATE txns SET type=?, amount=?, occurred_at=?, category_id=?, account_id=?, to_account_id=?," +
                        "counterparty=?, payment_method=?, description=?, notes=?, updated_at=? WHERE id=?",
                t.type, t.amount, t.occurredAt, t.categoryId, t.accountId, t.toAccountId, t.counterparty,
                t.paymentMethod, trimToNull(t.description), trimToNull(t.notes), Dates.now(), t.id);
    }

    /**
     * Returns soft-deleted rows too; callers can tell them apart by deletedAt.
     */
    public Txn txn(long id) {
        Rows r = db.query(TXN_SELECT + "WHERE t.id=?", id);
        return r.isEmpty() ? null : txn(r, 0);
    }

    /**
     * The deleted_at IS NULL guard keeps the first deletion time when called twice; balances,
     * totals and default searches then skip the row.
     */
    public void deleteTxn(long id) { // حذف ناعم
        db.exec("UPDATE txns SET deleted_at=?, updated_at=? WHERE id=? AND deleted_at IS NULL",
                Dates.now(), Dates.now(), id);
    }

    /**
     * Clears deleted_at without a guard, so on a live row it only bumps updated_at.
     */
    public void restoreTxn(long id) {
        db.exec("UPDATE txns SET deleted_at=NULL, updated_at=? WHERE id=?", Dates.now(), id);
    }

    /** بحث بمرشحات مرنة (نوع/فئة/حساب/تاريخ/نص) مع حد أقصى للنتائج. */
    public List<Txn> search(TxnFilter f) {
        // SQL and argument list grow in step: each appended ? gets its value added right after,
        // and the two must stay aligned.
        StringBuilder sql = new StringBuilder(TXN_SELECT + "WHERE 1=1");
        List<Object> args = new ArrayList<>();
        if (!f.includeDeleted) sql.append(" AND t.deleted_at IS NULL");
        if (f.type != null && !f.type.isEmpty()) { sql.append(" AND t.type=?"); args.add(f.type); }
        if (f.categoryId != null) { sql.append(" AND t.category_id=?"); args.add(f.categoryId); }
        // Matches either side of a transfer, hence the id is added twice.
        if (f.accountId != null) { sql.append(" AND (t.account_id=? OR t.to_account_id=?)"); args.add(f.accountId); args.add(f.accountId); }
        if (f.paymentMethod != null && !f.paymentMethod.isEmpty()) { sql.append(" AND t.payment_method=?"); args.add(f.paymentMethod); }
        // Both date bounds are inclusive.
        if (f.fromDate != null) { sql.append(" AND t.occurred_at>=?"); args.add(f.fromDate); }
        if (f.toDate != null) { sql.append(" AND t.occurred_at<=?"); args.add(f.toDate); }
        if (f.text != null && !f.text.trim().isEmpty()) {
            // Wildcards in the user's text are escaped so they match literally; for example 50%
            // becomes %50\%%, which only matches text that contains 50%.
            String like = "%" + escapeLike(f.text.trim()) + "%";
            // Five LIKE columns, including the joined category and source account names, so the
            // same pattern is added five times below.
            sql.append(" AND (t.description LIKE ? ESCAPE '\\' OR t.notes LIKE ? ESCAPE '\\' OR t.counterparty LIKE ? ESCAPE '\\' OR c.name LIKE ? ESCAPE '\\' OR a.name LIKE ? ESCAPE '\\')");
            for (int i = 0; i < 5; i++) args.add(like);
        }
        // A null or unknown sort means newest first; id breaks ties so rows with equal dates keep
        // a stable order. Amount sorts use ABS because settlement amounts can be negative.
        String sort = f.sort == null ? "date_desc" : f.sort;
        switch (sort) {
            case "date_asc": sql.append(" ORDER BY t.occurred_at ASC, t.id ASC"); break;
            case "amount_desc": sql.append(" ORDER BY ABS(t.amount) DESC, t.id DESC"); break;
            case "amount_asc": sql.append(" ORDER BY ABS(t.amount) ASC, t.id ASC"); break;
            default: sql.append(" ORDER BY t.occurred_at DESC, t.id DESC");
        }
        // The limit is appended as a literal number, not a parameter; 0 or less becomes 1.
        sql.append(" LIMIT ").append(Math.max(1, f.limit));
        Rows r = db.query(sql.toString(), args.toArray());
        List<Txn> out = new ArrayList<>();
        for (int i = 0; i < r.size(); i++) out.add(txn(r, i));
        return out;
    }

    public List<Txn> recent(int limit) {
        // Only the limit is set, so every other filter keeps its TxnFilter default.
        TxnFilter f = new TxnFilter(); f.limit = limit;
        return search(f);
    }

    /**
     * The backslash is escaped first so the escapes added for % and _ are not doubled; for example
     * a_b% becomes a\_b\%. Pairs with ESCAPE '\' in search.
     */
    public static String escapeLike(String q) {
        return q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    // ===== ملخصات فترة =====
    /** إجماليات الدخل/المصروف/عدد الحركات خلال فترة [from, to] مليلي. */
    public long[] totals(long from, long to) {
        // Only income and expense rows count, so n leaves out transfers, settlements and debt
        // rows; the array is {income, expense, count}, both bounds inclusive.
        Rows r = db.query("SELECT COALESCE(SUM(CASE WHEN type='income' THEN amount ELSE 0 END),0) AS income, " +
                        "COALESCE(SUM(CASE WHEN type='expense' THEN amount ELSE 0 END),0) AS expense, " +
                        "COUNT(*) AS n FROM txns WHERE deleted_at IS NULL AND type IN ('income','expense') " +
                        "AND occurred_at>=? AND occurred_at<=?", from, to);
        if (r.isEmpty()) return new long[]{0, 0, 0};
        return new long[]{r.lng(0, "income"), r.lng(0, "expense"), r.lng(0, "n")};
    }

    public long[] monthTotals(int year, int month) {
        long from = Dates.monthStart(year, month);
        // Subtracting one from the exclusive end gives the last instant of the month, matching the
        // inclusive upper bound in totals.
        long to = Dates.monthEndExclusive(year, month) - 1L;
        return totals(from, to);
    }

    /** إجمالي لكل فئة لنوع معين خلال فترة: [name, color, total, count, categoryId] */
    public List<Object[]> categoryTotals(long from, long to, String type) {
        // Groups by category_id, so all uncategorised rows form one group labelled بدون فئة in
        // grey; largest total first, each array being {name, color, total, count, categoryId or
        // null}.
        Rows r = db.query("SELECT COALESCE(c.name,'بدون فئة') AS name, COALESCE(c.color,'#7A7A7A') AS color, " +
                "COALESCE(SUM(t.amount),0) AS total, COUNT(*) AS n, t.category_id AS cid " +
                "FROM txns t LEFT JOIN categories c ON c.id=t.category_id " +
                "WHERE t.deleted_at IS NULL AND t.type=? AND t.occurred_at>=? AND t.occurred_at<=? " +
                "GROUP BY t.category_id ORDER BY total DESC", type, from, to);
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < r.size(); i++) {
            out.add(new Object[]{r.strOr(i, "name", "بدون فئة"), r.strOr(i, "color", "#7A7A7A"),
                    r.lng(i, "total"), r.integer(i, "n"),
                    r.str(i, "cid") == null ? null : r.lng(i, "cid")});
        }
        return out;
    }

    /**
     * Unlike totals, counts every live transaction type in the range.
     */
    public int txnCount(long from, long to) {
        Rows r = db.query("SELECT COUNT(*) AS n FROM txns WHERE deleted_at IS NULL AND occurred_at>=? AND occurred_at<=?",
                from, to);
        return r.isEmpty() ? 0 : r.integer(0, "n");
    }

    // ===== التحويلات والتسوية =====
    public long transfer(long fromAccount, long toAccount, long amount, long occurredAt, String note) {
        // Checked here before validate repeats the same rules; a blank note falls back to a fixed
        // Arabic description.
        if (fromAccount == toAccount) throw new IllegalArgumentException("same_account");
        if (amount <= 0) throw new IllegalArgumentException("amount_required");
        Txn t = new Txn();
        t.type = "transfer"; t.amount = amount; t.occurredAt = occurredAt;
        t.accountId = fromAccount; t.toAccountId = toAccount;
        t.description = note == null || note.trim().isEmpty() ? "تحويل بين الحسابات" : note.trim();
        return createTxn(t);
    }

    /**
     * تسوية رصيد حساب: ينشئ حركة تسوية بالفارق (موجبة إن زاد الرصيد الفعلي، سالبة إن نقص)
     * + سجل تسوية للمراجعة. يُرجع معرّف حركة التسوية أو 0 إن لم يلزم فرق.
     */
    public long settle(long accountId, long actualBalance, String note) {
        // Reads the current derived balance before the db.tx block, then stores the difference.
        // Example: balance 1000 and actual 850 give diff -150; the settlement row adds -150 in the
        // balance expression, so the account then reads 850.
        long current = accountBalance(accountId);
        long diff = actualBalance - current;
        // No difference means nothing is written and 0 is returned.
        if (diff == 0) return 0;
        long now = Dates.now();
        // A one-element array lets the lambda pass the new id out, since captured locals must be
        // effectively final.
        final long[] resultTxnId = new long[1];
        // The reconciliation row is inserted first so its id can be stored on the settlement
        // transaction; both inserts run in one db.tx call, and the settlement is dated at the
        // start of today.
        db.tx(() -> {
            long reconId = db.insert("INSERT INTO reconciliations(account_id,previous_balance,actual_balance,adjustment,note,created_at) VALUES(?,?,?,?,?,?)",
                    accountId, current, actualBalance, diff, trimToNull(note), now);
            Txn t = new Txn();
            t.type = "settlement"; t.amount = diff; t.occurredAt = Dates.todayStart();
            t.accountId = accountId; t.reconciliationId = reconId;
            t.description = "تسوية رصيد الحساب"; t.notes = trimToNull(note);
            resultTxnId[0] = createTxn(t);
        });
        return resultTxnId[0];
    }

    /**
     * A null accountId lists reconciliations for every account, newest first; account_name is null
     * when the account row is gone.
     */
    public List<Reconciliation> reconciliations(Long accountId) {
        StringBuilder sql = new StringBuilder("SELECT r.*, a.name AS account_name FROM reconciliations r " +
                "LEFT JOIN accounts a ON a.id=r.account_id WHERE 1=1");
        List<Object> args = new ArrayList<>();
        if (accountId != null) { sql.append(" AND r.account_id=?"); args.add(accountId); }
        sql.append(" ORDER BY r.created_at DESC");
        Rows r = db.query(sql.toString(), args.toArray());
        List<Reconciliation> out = new ArrayList<>();
        for (int i = 0; i < r.size(); i++) {
            Reconciliation x = new Reconciliation();
            x.id = r.lng(i, "id"); x.accountId = r.lng(i, "account_id");
            x.previousBalance = r.lng(i, "previous_balance"); x.actualBalance = r.lng(i, "actual_balance");
            x.adjustment = r.lng(i, "adjustment"); x.note = r.str(i, "note"); x.createdAt = r.lng(i, "created_at");
            x.accountName = r.str(i, "account_name");
            out.add(x);
        }
        return out;
    }

    // ===== المرفقات (بيانات وصفية) =====
    public long addAttachment(long txnId, String fileName, String mime, long size) {
        return db.insert("INSERT INTO attachments(txn_id,file_name,mime_type,byte_size,created_at) VALUES(?,?,?,?,?)",
                txnId, fileName, mime, size, Dates.now());
    }

    public List<Attachment> attachments(long txnId) {
        // Oldest first by id.
        Rows r = db.query("SELECT * FROM attachments WHERE txn_id=? ORDER BY id ASC", txnId);
        List<Attachment> out = new ArrayList<>();
        for (int i = 0; i < r.size(); i++) {
            Attachment a = new Attachment();
            a.id = r.lng(i, "id"); a.txnId = r.lng(i, "txn_id"); a.fileName = r.strOr(i, "file_name", "");
            a.mimeType = r.str(i, "mime_type"); a.byteSize = r.lng(i, "byte_size"); a.createdAt = r.lng(i, "created_at");
            out.add(a);
        }
        return out;
    }

    /**
     * Removes only the metadata row.
     */
    public void deleteAttachment(long id) { db.exec("DELETE FROM attachments WHERE id=?", id); }

    // ===== العمليات المتكررة =====
    public List<Recurring> recurringRules() {
        // Active rules first, then soonest next_due_at; generated_count ignores soft-deleted
        // transactions.
        Rows r = db.query("SELECT r.*, c.name AS category_name, a.name AS account_name, " +
                "(SELECT COUNT(*) FROM txns t WHERE t.recurring_rule_id=r.id AND t.deleted_at IS NULL) AS generated_count " +
                "FROM recurring_rules r LEFT JOIN categories c ON c.id=r.category_id " +
                "LEFT JOIN accounts a ON a.id=r.account_id ORDER BY r.active DESC, r.next_due_at ASC");
        List<Recurring> out = new ArrayList<>();
        for (int i = 0; i < r.size(); i++) out.add(recurring(r, i));
        return out;
    }

    public Recurring recurring(long id) {
        Rows r = db.query("SELECT r.*, c.name AS category_name, a.name AS account_name, " +
                "(SELECT COUNT(*) FROM txns t WHERE t.recurring_rule_id=r.id AND t.deleted_at IS NULL) AS generated_count " +
                "FROM recurring_rules r LEFT JOIN categories c ON c.id=r.category_id " +
                "LEFT JOIN accounts a ON a.id=r.account_id WHERE r.id=?", id);
        // Null for an unknown id.
        return r.isEmpty() ? null : recurring(r, 0);
    }

    /**
     * Uses the same NULL probing as txn(Rows); a null endDate means no end, and a null
     * lastGeneratedAt means generation has not run for the rule yet.
     */
    private Recurring recurring(Rows r, int i) {
        Recurring x = new Recurring();
        x.id = r.lng(i, "id"); x.type = r.strOr(i, "type", "expense"); x.amount = r.lng(i, "amount");
        x.categoryId = r.str(i, "category_id") == null ? null : r.lng(i, "category_id");
        x.accountId = r.str(i, "account_id") == null ? null : r.lng(i, "account_id");
        x.description = r.str(i, "description"); x.paymentMethod = r.str(i, "payment_method"); x.notes = r.str(i, "notes");
        x.frequency = r.strOr(i, "frequency", "monthly"); x.intervalN = r.integer(i, "interval_n");
        x.startDate = r.lng(i, "start_date"); x.nextDueAt = r.lng(i, "next_due_at");
        x.endDate = r.str(i, "end_date") == null ? null : r.lng(i, "end_date");
        x.active = r.bool(i, "active"); x.lastGeneratedAt = r.str(i, "last_generated_at") == null ? null : r.lng(i, "last_generated_at");
        x.createdAt = r.lng(i, "created_at"); x.updatedAt = r.lng(i, "updated_at");
        x.categoryName = r.str(i, "category_name"); x.accountName = r.str(i, "account_name");
        x.generatedCount = r.integer(i, "generated_count");
        return x;
    }

    /**
     * Requires a positive amount, an account, a category and a start date; type and frequency are
     * not checked here, though each generated transaction still passes validate in createTxn. An
     * interval below 1 is stored as 1, and last_generated_at starts NULL.
     */
    public long createRecurring(Recurring x) {
        if (x.amount <= 0) throw new IllegalArgumentException("amount_required");
        if (x.accountId == null) throw new IllegalArgumentException("account_required");
        if (x.categoryId == null) throw new IllegalArgumentException("category_required");
        if (x.startDate <= 0) throw new IllegalArgumentException("date_required");
        long now = Dates.now();
        // next_due_at starts at start_date, and the value is also written back into the caller's
        // object.
        x.nextDueAt = x.startDate;
        x.createdAt = now; x.updatedAt = now;
        return db.insert("INSERT INTO recurring_rules(type,amount,category_id,account_id,description,payment_method," +
                        "notes,frequency,interval_n,start_date,next_due_at,end_date,active,last_generated_at,created_at,updated_at) " +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,NULL,?,?)",
                x.type, x.amount, x.categoryId, x.accountId, trimToNull(x.description), x.paymentMethod,
                trimToNull(x.notes), x.frequency, Math.max(1, x.intervalN), x.startDate, x.startDate,
                x.endDate, x.active ? 1 : 0, now, now);
    }

    /**
     * start_date is not changed; next_due_at is written from the caller's object as it is, and
     * since generateDue selects rules by next_due_at, that value decides when the rule is next
     * picked up.
     */
    public void updateRecurring(Recurring x) {
        if (x.id <= 0) throw new IllegalArgumentException("recurring_required");
        if (x.amount <= 0) throw new IllegalArgumentException("amount_required");
        db.exec("UPDATE recurring_rules SET type=?, amount=?, category_id=?, account_id=?, description=?, payment_method=?," +
                        "notes=?, frequency=?, interval_n=?, end_date=?, next_due_at=?, updated_at=? WHERE id=?",
                x.type, x.amount, x.categoryId, x.accountId, trimToNull(x.description), x.paymentMethod,
                trimToNull(x.notes), x.frequency, Math.max(1, x.intervalN), x.endDate, x.nextDueAt, Dates.now(), x.id);
    }

    public void setRecurringActive(long id, boolean active) {
        // Inactive rules are skipped by generateDue but still listed by recurringRules().
        db.exec("UPDATE recurring_rules SET active=?, updated_at=? WHERE id=?", active ? 1 : 0, Dates.now(), id);
    }

    public void deleteRecurring(long id) {
        db.exec("DELETE FROM recurring_rules WHERE id=?", id);
    }

    /**
     * يولّد كل الحركات المستحقة حتى تاريخ اليوم (إنجاز الفترات المنقضية كلها)،
     * بمفتاح occurrence_key لمنع التكرار. يُرجع عدد الحركات المُولّدة.
     */
    public int generateDue() {
        // endOfToday is the last millisecond of today. Example: if today starts at T, rules with
        // next_due_at up to T+86,399,999 qualify.
        LocalDate today = Dates.today();
        long endOfToday = Dates.startOfDay(today) + 86_400_000L - 1;
        Rows rules = db.query("SELECT * FROM recurring_rules WHERE active=1 AND next_due_at<=?", endOfToday);
        int generated = 0;
        for (int i = 0; i < rules.size(); i++) {
            Recurring rule = recurring(rules.lng(i, "id"));
            final int[] ruleGenerated = new int[1];
            // Each rule runs in its own db.tx call; the array carries the count the lambda
            // returns.
            db.tx(() -> ruleGenerated[0] = generateForRule(rule, today));
            generated += ruleGenerated[0];
        }
        return generated;
    }

    /**
     * Walks occurrences from index 0 at the rule's start date on each call, not from next_due_at,
     * and inserts only dates whose key has no row yet. The key is the rule id, a colon and the ISO
     * date, so rule 7 gets keys of the form 7:YYYY-MM-DD.
     */
    private int generateForRule(Recurring rule, LocalDate today) {
        LocalDate start = Dates.toLocalDate(rule.startDate);
        int generated = 0;
        int idx = 0;
        LocalDate date = Dates.occurrence(start, rule.frequency, rule.intervalN, idx);
        // حد أقصى 500 حركة جديدة في كل استدعاء؛ المواعيد المولّدة قبل كده لا تُحسب
        while (!date.isAfter(today) && generated < 500) {
            // Stops once an occurrence's day start is past endDate.
            if (rule.endDate != null && Dates.startOfDay(date) > rule.endDate) break;
            String key = rule.id + ":" + date.toString();
            // Existing keys include soft-deleted rows, so a generated transaction the user deleted
            // is not created again.
            Rows exists = db.query("SELECT id FROM txns WHERE occurrence_key=?", key);
            if (exists.isEmpty()) {
                Txn t = new Txn();
                t.type = rule.type;
                t.amount = rule.amount;
                t.occurredAt = Dates.startOfDay(date);
                t.categoryId = rule.categoryId;
                t.accountId = rule.accountId;
                // A blank description falls back to the category name, or to a generic Arabic
                // label.
                t.description = rule.description == null || rule.description.trim().isEmpty()
                        ? defaultRecurringDescription(rule) : rule.description;
                t.paymentMethod = rule.paymentMethod;
                t.notes = rule.notes;
                t.recurringRuleId = rule.id;
                t.occurrenceKey = key;
                createTxn(t);
                generated++;
            }
            idx++;
            date = Dates.occurrence(start, rule.frequency, rule.intervalN, idx);
        }
        // After the loop, date is the first occurrence not handled: after today, past endDate, or
        // the one after the 500th generated in this call. It becomes next_due_at, so a rule whose
        // next date is tomorrow is not selected again today.
        db.exec("UPDATE recurring_rules SET next_due_at=?, last_generated_at=? WHERE id=?",
                Dates.startOfDay(date), Dates.now(), rule.id);
        return generated;
    }

    private String defaultRecurringDescription(Recurring rule) {
        // A missing category or null categoryId gives the generic label.
        Category c = rule.categoryId == null ? null : category(rule.categoryId);
        return c == null ? "عملية متكررة" : c.name;
    }

    /** تواريخ الاستحقاق القادمة بدءًا من اليوم. */
    public List<Long> upcomingDates(Recurring rule, int howMany) {
        // Skips occurrences before today, checking at most 1000, then collects howMany consecutive
        // day-start times, starting with the first occurrence on or after today. Example: a
        // monthly rule from the 5th with today the 10th skips this month's 5th and returns next
        // month's first. endDate and active are ignored, and howMany of 0 or less gives an empty
        // list.
        List<Long> out = new ArrayList<>();
        LocalDate start = Dates.toLocalDate(rule.startDate);
        LocalDate today = Dates.today();
        int idx = 0;
        // تجاوز ما انقضى قبل اليوم
        LocalDate date = Dates.occurrence(start, rule.frequency, rule.intervalN, idx);
        while (date.isBefore(today) && idx < 1000) { idx++; date = Dates.occurrence(start, rule.frequency, rule.intervalN, idx); }
        while (out.size() < howMany) {
            out.add(Dates.startOfDay(date));
            idx++; date = Dates.occurrence(start, rule.frequency, rule.intervalN, idx);
        }
        return out;
    }

    public static String frequencyLabel(String f) {
        // Null gives an empty string; unknown codes come back unchanged.
        return switch (f == null ? "" : f) {
            case "daily" -> "يوميًا";
            case "weekly" -> "أسبوعيًا";
            case "yearly" -> "سنويًا";
            case "monthly" -> "شهريًا";
            default -> f == null ? "" : f;
        };
    }

    // ===== تسميات عربية =====
    public static String paymentLabel(String p) {
        // Null means no method was chosen; unknown codes are shown as stored.
        if (p == null) return "غير محدد";
        return switch (p) {
            case "cash" -> "نقدًا";
            case "card" -> "بطاقة";
            case "bank" -> "تحويل بنكي";
            case "wallet" -> "محفظة إلكترونية";
            case "other" -> "أخرى";
            default -> p;
        };
    }

    public static String accountTypeLabel(String t) {
        // Null and unknown types map to the other label, unlike paymentLabel, which echoes unknown
        // codes.
        if (t == null) return "أخرى";
        return switch (t) {
            case "cash" -> "نقد";
            case "bank" -> "حساب بنكي";
            case "wallet" -> "محفظة";
            case "ewallet" -> "محفظة إلكترونية";
            default -> "أخرى";
        };
    }

    public static String typeLabel(String t) {
        // Labels every type validate accepts; unknown codes pass through.
        if (t == null) return "";
        return switch (t) {
            case "income" -> "إيراد";
            case "expense" -> "مصروف";
            case "transfer" -> "تحويل";
            case "settlement" -> "تسوية";
            case "allocation" -> "تخصيص لهدف";
            case "debt_in" -> "اقتراض";
            case "debt_out" -> "إقراض";
            case "debt_repay" -> "سداد دين";
            case "debt_collect" -> "تحصيل دين";
            default -> t;
        };
    }

    private static String trimToNull(String s) {
        // Whitespace-only text becomes null, so blank notes and descriptions are stored as NULL.
        if (s == null) return null;
        String v = s.trim();
        return v.isEmpty() ? null : v;
    }

    /** اسم الشهر بأحرف صغيرة. */
    public static String monthNameSafe(int month) {
        // Locale.ROOT keeps the lowercasing independent of the device locale, such as the Turkish
        // dotless i rule.
        return Dates.monthName(month).toLowerCase(Locale.ROOT);
    }
}
