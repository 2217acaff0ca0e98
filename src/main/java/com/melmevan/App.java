/*
 * Keeps one process-wide handle to the Application, lazily opens and migrates the database behind
 * a single Repo shared by every caller, and wraps SharedPreferences for the PIN hash, biometric
 * flag and theme mode. repo() and closeDb() are synchronized on the same instance, so the
 * open-migrate-wrap sequence and the teardown never interleave.
 */
package com.melmevan;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.melmevan.data.AndroidDb;
import com.melmevan.data.Repo;
import com.melmevan.data.Schema;

import java.io.File;

/** Application-scoped singleton holding the single opened database + repository, so the whole UI
 *  shares one connection. Also owns app preferences. */
public class App extends Application {

    private static App instance;

    private Repo repo;

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        if (Notifications.anyTypeEnabled(this)) Notifications.scheduleDaily(this);
    }

    public static App get(Context ctx) {
        // Covers calls made before onCreate has stored the instance by taking the application
        // context, which the cast assumes is this class.
        if (instance == null) instance = (App) ctx.getApplicationContext();
        return instance;
    }

    /** The one repository for the whole process; opens/migrates the db on first use. */
    public synchronized Repo repo() {
        if (repo == null) {
            db = new AndroidDb(this);
            // Migration runs before the Repo is built, so no caller ever receives a repository
            // over an unmigrated schema.
            Schema.migrate(db);
            repo = new Repo(db);
        }
        return repo;
    }

    /** Close the shared connection and forget the repository, so the next {@link #repo()} call
     *  re-opens (and re-migrates) the database. */
    public synchronized void closeDb() {
        // Both fields are cleared together, because leaving repo set would hand out a Repo over a
        // closed connection.
        if (db != null) { db.close(); db = null; repo = null; }
    }

    /** The AndroidDb holding the open connection for {@link #repo}, null until repo() first runs. */
    private AndroidDb db;

    public File databaseFile() { return getDatabasePath("melmevan.db"); }
    public File receiptsDir() {
        File d = new File(getFilesDir(), "receipts");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    // ---- preferences ----

    public String pinHash() { return prefs().getString("pin_hash", null); }
    public void setPinHash(String h) { prefs().edit().putString("pin_hash", h).apply(); }

    public boolean biometricEnabled() { return prefs().getBoolean("biometric", false); }
    public void setBiometricEnabled(boolean on) { prefs().edit().putBoolean("biometric", on).apply(); }

    public SharedPreferences prefs() { return getSharedPreferences("melmevan_prefs", MODE_PRIVATE); }

    /** Defaults to "system" until a theme is chosen. */
    public String themeMode() { return prefs().getString("theme", "system"); }
    public void setThemeMode(String mode) { prefs().edit().putString("theme", mode).apply(); }
}
