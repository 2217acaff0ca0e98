/*
 * Declares the small SQL contract the data classes code against, with a tx helper built only from
 * begin, commit and rollback.
 */
package com.melmevan.data;

/** Minimal SQL surface. */
public interface Db {
    void exec(String sql, Object... args);

    long insert(String sql, Object... args);

    Rows query(String sql, Object... args);

    void begin();

    void commit();

    void rollback();

    int userVersion();

    void setUserVersion(int version);

    /** Runs the block inside a transaction; rolls back on a runtime exception. */
    default void tx(Runnable block) {
        // commit sits inside the try, so a failing commit also triggers rollback. A rollback
        // failure is dropped so that the original exception is rethrown.
        begin();
        try {
            block.run();
            commit();
        } catch (RuntimeException error) {
            try { rollback(); } catch (RuntimeException ignored) {}
            throw error;
        }
    }
}
