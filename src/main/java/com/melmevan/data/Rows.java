/*
 * The copied result of one query: column names plus rows of cells as SQLite gave them (Long,
 * Double, String, byte[] or null). Cells are read by row index and column name; a NULL reads as
 * 0, false or null, and strOr gives the fallback for it.
 */
package com.melmevan.data;

import java.util.List;

/** Query result read by row index and column name. */
public final class Rows {
    private final String[] columns;
    private final List<Object[]> rows;

    public Rows(String[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int size() { return rows.size(); }

    public boolean isEmpty() { return rows.isEmpty(); }

    /** The cell, or an IllegalArgumentException for a column the query did not return. */
    private Object cell(int row, String column) {
        for (int index = 0; index < columns.length; index++) {
            if (columns[index].equals(column)) return rows.get(row)[index];
        }
        throw new IllegalArgumentException("no column " + column);
    }

    /** Integers as they are, floats truncated, numeric text parsed; NULL reads as 0. */
    public long lng(int row, String column) {
        Object value = cell(row, column);
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).longValue();
        return (long) Double.parseDouble(value.toString().trim());
    }

    public int integer(int row, String column) { return (int) lng(row, column); }

    /** A 0/1 flag column: any non-zero value is true. */
    public boolean bool(int row, String column) { return lng(row, column) != 0; }

    /** The cell as text, null for SQL NULL. */
    public String str(int row, String column) {
        Object value = cell(row, column);
        return value == null ? null : value.toString();
    }

    public String strOr(int row, String column, String fallback) {
        String value = str(row, column);
        return value == null ? fallback : value;
    }
}
