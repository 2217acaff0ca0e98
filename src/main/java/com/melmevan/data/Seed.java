/*
 * Holds the built-in expense and income category tables and writes them, plus a set of initial
 * settings, into the database through Db.insert. seedCategories inserts every table entry as a
 * default, non-archived row, and seedSettings writes one row per settings key. Both methods are
 * package-private, so only code in com.melmevan.data can call them.
 */
package com.melmevan.data;

/** Default categories and initial settings. */
public final class Seed {
    private Seed() {}

    /**
     * Each entry is a {name, color} pair: seedCategories reads index 0 as the name and index 1 as
     * the hex color, so every inner array needs at least two elements.
     */
    public static final String[][] EXPENSE_CATEGORIES = {
            {"الطعام والمشروبات", "#E4572E"},
            {"السكن والإيجار", "#3F6C8E"},
            {"الكهرباء والمياه والغاز", "#C79A2B"},
            {"المواصلات والبنزين", "#2F8F6B"},
            {"التسوق والملابس", "#8E5AA8"},
            {"الصحة والأدوية", "#C0464B"},
            {"التعليم", "#4A6FA5"},
            {"الاتصالات والإنترنت", "#2C8C99"},
            {"الترفيه والخروجات", "#B5546A"},
            {"الالتزامات والأقساط", "#6B6B6B"},
            {"المصروفات الشخصية", "#A9744F"},
            {"السفر والإجازات", "#3C8A4A"},
            {"أخرى", "#7A7A7A"},
    };

    public static final String[][] INCOME_SOURCES = {
            {"الراتب الشهري", "#2E8B57"},
            {"العمل الإضافي", "#3F7FBF"},
            {"المكافآت", "#C79A2B"},
            {"الأعمال الحرة", "#5B8C5A"},
            {"الاستثمارات", "#4C6B8A"},
            {"الهدايا", "#A05FA0"},
            {"إيرادات أخرى", "#7A7A7A"},
    };

    static void seedCategories(Db db) {
        // Taken once before both loops, so every seeded category row gets the same created_at
        // value.
        long now = Dates.now();
        for (String[] e : EXPENSE_CATEGORIES) {
            // The kind column is what separates these rows from the income rows inserted below
            // with the same column layout.
            db.insert("INSERT INTO categories(kind,name,color,is_default,archived,created_at) VALUES(?,?,?,1,0,?)",
                    "expense", e[0], e[1], now);
        }
        for (String[] e : INCOME_SOURCES) {
            db.insert("INSERT INTO categories(kind,name,color,is_default,archived,created_at) VALUES(?,?,?,1,0,?)",
                    "income", e[0], e[1], now);
        }
    }

    /**
     * Each call writes one row per key; with INSERT OR REPLACE, calling this again resets those
     * keys to the values here.
     */
    static void seedSettings(Db db) {
        db.insert("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", "currency", "EGP");
        db.insert("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", "theme", "system");
        // The last-used category and account keys start empty, while the last payment method
        // starts at cash.
        db.insert("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", "last_expense_category", "");
        db.insert("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", "last_expense_account", "");
        db.insert("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", "last_income_category", "");
        db.insert("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", "last_income_account", "");
        db.insert("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", "last_payment_method", "cash");
        db.insert("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", "onboarded", "0");
        // Unlike the keys above, INSERT OR IGNORE leaves an existing budget_alerts value untouched
        // and only adds it when the key is absent.
        db.insert("INSERT OR IGNORE INTO settings(key,value) VALUES(?,?)", "budget_alerts", "1");
    }
}
