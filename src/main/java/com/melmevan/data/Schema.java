/*
 * Creates the app's tables on every start, guarded by PRAGMA user_version, and seeds a fresh
 * install once with the default categories and settings. Every statement is CREATE ... IF NOT
 * EXISTS, so an existing (or restored) database keeps its rows and only gains what it lacks.
 * Money columns are INTEGER minor units, dates INTEGER epoch millis (see Dates), 0/1 flags INTEGER.
 * AndroidDb turns foreign_keys on, so the ON DELETE clauses below are enforced.
 */
package com.melmevan.data;

/** Schema creation and first-run seeding. */
public final class Schema {
    /** Current schema version, stored in user_version. */
    public static final int VERSION = 4;

    private Schema() {}

    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS settings(key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE IF NOT EXISTS accounts(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                    + " type TEXT NOT NULL DEFAULT 'cash', opening_balance INTEGER NOT NULL DEFAULT 0,"
                    + " currency TEXT NOT NULL DEFAULT 'EGP', archived INTEGER NOT NULL DEFAULT 0,"
                    + " sort_order INTEGER NOT NULL DEFAULT 0, created_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS categories(id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL,"
                    + " name TEXT NOT NULL, color TEXT, is_default INTEGER NOT NULL DEFAULT 0,"
                    + " archived INTEGER NOT NULL DEFAULT 0, created_at INTEGER)",
            // Categories and accounts a rule uses are never deleted (Repo.deleteCategory archives
            // such a category, Repo.accountUsage counts rules), so these references don't fire.
            "CREATE TABLE IF NOT EXISTS recurring_rules(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL,"
                    + " amount INTEGER NOT NULL DEFAULT 0,"
                    + " category_id INTEGER REFERENCES categories(id) ON DELETE SET NULL,"
                    + " account_id INTEGER REFERENCES accounts(id), description TEXT, payment_method TEXT,"
                    + " notes TEXT, frequency TEXT NOT NULL, interval_n INTEGER NOT NULL DEFAULT 1,"
                    + " start_date INTEGER NOT NULL, next_due_at INTEGER NOT NULL, end_date INTEGER,"
                    + " active INTEGER NOT NULL DEFAULT 1, last_generated_at INTEGER,"
                    + " created_at INTEGER, updated_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS reconciliations(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account_id INTEGER NOT NULL REFERENCES accounts(id),"
                    + " previous_balance INTEGER NOT NULL DEFAULT 0, actual_balance INTEGER NOT NULL DEFAULT 0,"
                    + " adjustment INTEGER NOT NULL DEFAULT 0, note TEXT, created_at INTEGER)",
            // Transactions are only soft-deleted (deleted_at). Account and category references
            // block a hard delete, which Repo checks first; deleting a rule keeps its generated rows.
            "CREATE TABLE IF NOT EXISTS txns(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL,"
                    + " amount INTEGER NOT NULL DEFAULT 0, occurred_at INTEGER NOT NULL,"
                    + " category_id INTEGER REFERENCES categories(id),"
                    + " account_id INTEGER REFERENCES accounts(id),"
                    + " to_account_id INTEGER REFERENCES accounts(id),"
                    + " counterparty TEXT, payment_method TEXT, description TEXT, notes TEXT,"
                    + " recurring_rule_id INTEGER REFERENCES recurring_rules(id) ON DELETE SET NULL,"
                    + " occurrence_key TEXT, reconciliation_id INTEGER REFERENCES reconciliations(id),"
                    + " created_at INTEGER, updated_at INTEGER, deleted_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS attachments(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " txn_id INTEGER NOT NULL REFERENCES txns(id) ON DELETE CASCADE,"
                    + " file_name TEXT, mime_type TEXT, byte_size INTEGER NOT NULL DEFAULT 0,"
                    + " created_at INTEGER)",
            // No foreign key on category_id: Reports keeps a total budget row under category 0.
            "CREATE TABLE IF NOT EXISTS budgets(id INTEGER PRIMARY KEY AUTOINCREMENT, month_key TEXT NOT NULL,"
                    + " category_id INTEGER NOT NULL, amount INTEGER NOT NULL DEFAULT 0, updated_at INTEGER,"
                    + " UNIQUE(month_key, category_id))",
            "CREATE TABLE IF NOT EXISTS plans(month_key TEXT PRIMARY KEY, expected_income INTEGER NOT NULL DEFAULT 0,"
                    + " fixed_expenses INTEGER NOT NULL DEFAULT 0, commitments INTEGER NOT NULL DEFAULT 0,"
                    + " savings_target INTEGER NOT NULL DEFAULT 0, updated_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS debts(id INTEGER PRIMARY KEY AUTOINCREMENT, direction TEXT NOT NULL,"
                    + " party TEXT NOT NULL, principal INTEGER NOT NULL DEFAULT 0, given_date INTEGER,"
                    + " due_date INTEGER, notes TEXT, archived INTEGER NOT NULL DEFAULT 0,"
                    + " created_at INTEGER, updated_at INTEGER)",
            // Debts.delete removes only the debt row, so its payments go with it.
            "CREATE TABLE IF NOT EXISTS debt_payments(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " debt_id INTEGER NOT NULL REFERENCES debts(id) ON DELETE CASCADE,"
                    + " amount INTEGER NOT NULL DEFAULT 0, fee INTEGER NOT NULL DEFAULT 0, paid_at INTEGER,"
                    + " note TEXT, txn_id INTEGER, created_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS savings_goals(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                    + " target INTEGER NOT NULL DEFAULT 0, saved INTEGER NOT NULL DEFAULT 0, start_date INTEGER,"
                    + " target_date INTEGER, account_id INTEGER REFERENCES accounts(id) ON DELETE SET NULL,"
                    + " archived INTEGER NOT NULL DEFAULT 0, created_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS savings_entries(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " goal_id INTEGER NOT NULL REFERENCES savings_goals(id) ON DELETE CASCADE,"
                    + " amount INTEGER NOT NULL, occurred_at INTEGER NOT NULL, note TEXT, account_id INTEGER,"
                    + " txn_id INTEGER)",
            "CREATE INDEX IF NOT EXISTS idx_txns_occurred ON txns(occurred_at)",
            "CREATE INDEX IF NOT EXISTS idx_txns_account ON txns(account_id)",
            "CREATE INDEX IF NOT EXISTS idx_txns_category ON txns(category_id)",
            "CREATE INDEX IF NOT EXISTS idx_txns_occurrence ON txns(occurrence_key)",
            "CREATE INDEX IF NOT EXISTS idx_attachments_txn ON attachments(txn_id)",
            "CREATE INDEX IF NOT EXISTS idx_debt_payments_debt ON debt_payments(debt_id)",
            "CREATE INDEX IF NOT EXISTS idx_savings_entries_goal ON savings_entries(goal_id)",
    };

    /** Brings db up to VERSION; a database at version 0 with no categories is seeded once. */
    public static void migrate(Db db) {
        int version = db.userVersion();
        if (version >= VERSION) return;
        db.tx(() -> {
            for (String sql : TABLES) db.exec(sql);
            if (version == 0) {
                Rows r = db.query("SELECT COUNT(*) AS n FROM categories");
                if (r.integer(0, "n") == 0) {
                    Seed.seedCategories(db);
                    Seed.seedSettings(db);
                }
            }
        });
        // Written after the commit, so a failed migration is retried on the next start.
        db.setUserVersion(VERSION);
    }
}
