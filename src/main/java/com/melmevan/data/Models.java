/*
 * Groups the plain mutable holders that the data layer fills and passes around: accounts,
 * categories, transactions with their filter, recurring rules, attachments, reconciliations, and
 * the report and budget result shapes. All fields are public; money values are long minor units in
 * the Money convention. Fields marked computed or joined are filled from queries rather than
 * stored in the holder's own table. Debts builds Txn instances and hands them to Repo to post cash
 * movements.
 */
package com.melmevan.data;

import java.util.ArrayList;
import java.util.List;

/** Plain data holders. */
public final class Models {

    /**
     * Private constructor: the class only namespaces the nested holders.
     */
    private Models() {}

    public static final class Account {
        public long id;
        public String name = "";
        public String type = "cash";
        /**
         * Defaults to the code that Money.symbol maps to the Egyptian pound symbol.
         */
        public String currency = "EGP";
        public long openingBalance;
        public int sortOrder;
        public boolean archived;
        public long createdAt;
        // computed
        public long balance;
        public int txnCount;
    }

    public static final class Category {
        public long id;
        public String kind = "expense";
        public String name = "";
        public String color;
        public boolean isDefault;
        public boolean archived;
        public long createdAt;
        // computed
        public long spent;
        public int txnCount;
    }

    public static final class Txn {
        public long id;
        /**
         * Debts sets this to debt_out, debt_in, debt_collect, debt_repay or expense before
         * posting.
         */
        public String type = "expense";
        public long amount;              // minor units
        public long occurredAt;
        /**
         * Boxed ids are null when unset, unlike the primitive id fields, which default to 0.
         */
        public Long accountId;
        public Long toAccountId;
        public Long categoryId;
        public String description;
        public String counterparty;
        public String paymentMethod;
        public String notes;
        public Long recurringRuleId;
        public String occurrenceKey;
        public Long reconciliationId;
        public long createdAt;
        public long updatedAt;
        public Long deletedAt;
        // joined
        public String accountName;
        public String toAccountName;
        public String categoryName;
        public int attachmentCount;
    }

    public static final class TxnFilter {
        public String type;
        public Long fromDate;
        public Long toDate;
        public Long accountId;
        public Long categoryId;
        public String text;
        public String paymentMethod;
        /**
         * Defaults to newest first, capped at 500 rows, with deleted transactions excluded.
         */
        public String sort = "date_desc";
        public int limit = 500;
        public boolean includeDeleted = false;
    }

    public static final class Recurring {
        public long id;
        public String type = "expense";
        public long amount;
        public Long accountId;
        public Long categoryId;
        public String description;
        public String paymentMethod;
        public String frequency = "monthly";
        /**
         * Multiplier for frequency, starting at 1 so that a monthly rule repeats every single
         * month.
         */
        public int intervalN = 1;
        public long startDate;
        public Long endDate;
        public long nextDueAt;
        public Long lastGeneratedAt;
        public boolean active = true;
        public String notes;
        public int generatedCount;
        public long createdAt;
        public long updatedAt;
        public String accountName;
        public String categoryName;
    }

    public static final class Attachment {
        public long id;
        public long txnId;
        public String fileName;
        public String mimeType;
        public long byteSize;
        public long createdAt;
    }

    public static final class Reconciliation {
        public long id;
        public long accountId;
        public long previousBalance;
        public long actualBalance;
        public long adjustment;
        public String note;
        public long createdAt;
        public String accountName;
    }

    /** One category's slice of a period. */
    public static final class CategorySlice {
        public long amount;
        public Long categoryId;
        public String name = "";
        /**
         * The same grey hex colour Debts uses when it creates a fallback fees category.
         */
        public String color = "#7A7A7A";
        public int count;
    }

    /** Monthly report: money in, money out, net, budget usage, categories. */
    public static final class MonthReport {
        public int year;
        public int month;
        public long income;
        public long expense;
        public long net;
        public long previousIncome;
        public long previousExpense;
        public long expenseChangePercent;
        public long dailyAverage;
        public int daysWithData;
        public int txnCount;
        public long budgetTotal;
        public long budgetSpent;
        public long budgetRemaining;
        public int budgetPercent;
        /**
         * These lists are final and start empty, so report builders add to them rather than
         * replacing them.
         */
        public final List<CategorySlice> categories = new ArrayList<>();
        public final List<CategorySlice> incomeSources = new ArrayList<>();
        public final List<TopItem> topExpenses = new ArrayList<>();

        /**
         * Depends only on txnCount, so a month with budgets but no transactions reports no data.
         */
        public boolean hasData() {
            return txnCount > 0;
        }
    }

    /** Year report with month-by-month totals. */
    public static final class YearReport {
        public int year;
        public long income;
        public long expense;
        public long net;
        public long averageMonthlyExpense;
        public int monthsWithData;
        /**
         * Twelve slots per array, allocated up front, so months without data read as 0.
         */
        public long[] monthIncome = new long[12];
        public long[] monthExpense = new long[12];
        public long[] monthNet = new long[12];
        public int highestExpenseMonth;
        public long highestExpenseAmount;
        public int lowestExpenseMonth;
        public long lowestExpenseAmount;
        public final List<CategorySlice> categories = new ArrayList<>();
        public CategorySlice topCategory;
        public long startBalance;
        public long endBalance;
        public int txnCount;

        public boolean hasData() {
            return txnCount > 0;
        }
    }

    /** A biggest-expense entry of a period. */
    public static final class TopItem {
        public String name = "";
        public long amount;
        public long at;
    }

    /** One budget progress line. */
    public static final class BudgetLine {
        public String name = "";
        public String color;
        public long planned;
        public long spent;
        /**
         * Goes negative when spending passes the plan, e.g. planned 20000, spent 30000 gives
         * -10000.
         */
        public long remaining() { return planned - spent; }
        /**
         * Floors the ratio: planned 20000 with spent 15050 gives 75.25, so 75; overspending goes
         * past 100, and a plan of zero or less gives 0.
         */
        public int percent() { return planned <= 0 ? 0 : (int) Math.floor(spent * 100.0 / planned); }
        public boolean total;
        public long categoryId;
    }
}
