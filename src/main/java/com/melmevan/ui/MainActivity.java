/*
 * Hosts the whole UI in one activity. It forces an Arabic (Egypt) right-to-left configuration and
 * picks a light or dark theme. It can hold startup behind LockActivity, then opens the repository
 * on a worker thread before showing the home tab. Screens live on a stack whose top is built into
 * the container by render(), and the bottom bar is rebuilt after every render so its highlight
 * follows the current tab and stack depth. showTab resets the stack to one tab root, push adds a
 * sub-screen, and back pops, falls back to home or finishes. Lock, image and backup results all
 * arrive through onActivityResult, keyed by request code, and the two pickers hand their copied
 * files to callbacks kept in fields.
 */
package com.melmevan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevan.App;
import com.melmevan.R;
import com.melmevan.data.Repo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.function.Consumer;

/** Single activity; navigation is an in-memory screen stack. */
public class MainActivity extends Activity {
    /**
     * Tab ids used by showTab and navItem; any id other than the three explicit cases in showTab
     * builds the home screen.
     */
    public static final int TAB_HOME = 0, TAB_TXNS = 1, TAB_ACCOUNTS = 2, TAB_RECURRING = 3;
    /** Session flag: screen already unlocked since the app process started. */
    private static boolean unlocked = false;
    /**
     * The three request codes must stay distinct, because onActivityResult tells the results apart
     * by code alone.
     */
    private static final int REQ_LOCK = 1003;

    /**
     * Null until the startData worker has opened it; currency() and the lock-result branch both
     * check for that.
     */
    private Repo repo;
    /**
     * Decided once in onCreate, so changing it needs a recreate, as toggleTheme does.
     */
    private boolean dark;
    private FrameLayout container;
    private LinearLayout navBar;
    /**
     * The top is the visible screen and the bottom is the root of the current tab; showTab clears
     * it, so only one tab's history is kept at a time.
     */
    private final Deque<Screen> stack = new ArrayDeque<>();
    /**
     * Together with the stack depth, this decides which nav item is highlighted and what back
     * does.
     */
    private int tab = TAB_HOME;

    @Override
    protected void attachBaseContext(Context base) { // Arabic (Egypt) locale and RTL layout, whatever the device locale
        Locale l = new Locale("ar", "EG");
        Locale.setDefault(l);
        // Copies the base configuration so only locale and direction change, while settings such
        // as night mode are kept.
        Configuration c = new Configuration(base.getResources().getConfiguration());
        c.setLocale(l);
        c.setLayoutDirection(l);
        super.attachBaseContext(base.createConfigurationContext(c));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        String mode = App.get(this).themeMode();
        // Keeps only the night bits of uiMode, which matter only when the saved mode is system.
        int night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Example: mode dark gives dark; mode system with the device night flag on gives dark;
        // light, or system with night off, or any other value gives light.
        dark = "dark".equals(mode) || ("system".equals(mode)
                && night == Configuration.UI_MODE_NIGHT_YES);
        // The theme must be applied before super.onCreate and any view creation, so that Ui.color
        // resolves attributes against the chosen palette.
        setTheme(dark ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.color(this, R.attr.c_bg));
        container = new FrameLayout(this);
        container.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Height 0 with weight 1 lets the container take all the space the nav bar leaves.
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        navBar = Ui.row(this, Gravity.CENTER);
        navBar.setBackgroundColor(Ui.color(this, R.attr.c_surface));
        navBar.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 8));
        navBar.setElevation(Ui.dp(this, 8));
        root.addView(navBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        App app = App.get(this);
        // When a PIN hash exists and this process has not unlocked yet, the data load waits for
        // LockActivity to return; otherwise it starts straight away.
        if (app.pinHash() != null && !unlocked) { // lock: PIN gate before any screen
            // Keeps a spinner behind the lock screen instead of an empty container.
            showLoading();
            startActivityForResult(new Intent(this, LockActivity.class), REQ_LOCK);
        } else {
            startData();
        }
    }

    /** Build the repo and generate due transactions off the UI thread. */
    private void startData() {
        // Shown again here so the spinner also covers the load after unlocking or after a
        // recreate.
        showLoading();
        new Thread(() -> {
            String err = null;
            try {
                // Any RuntimeException from opening the repo or generating due items is reduced to
                // its message for showFatal.
                repo = App.get(this).repo();
                repo.generateDue();
            } catch (RuntimeException e) {
                err = e.getMessage();
            }
            // Copied into an effectively final local so the UI-thread lambda can capture it.
            String finalErr = err;
            runOnUiThread(() -> {
                // Views may only be touched on the UI thread, so both the error screen and the
                // first tab are built inside runOnUiThread.
                if (finalErr != null) showFatal(finalErr);
                else { buildNav(); showTab(TAB_HOME); }
            });
        }).start();
    }

    private void showLoading() {
        LinearLayout w = Ui.column(this);
        w.setGravity(Gravity.CENTER);
        w.setBackgroundColor(Ui.color(this, R.attr.c_bg));
        w.addView(new ProgressBar(this));
        TextView t = Ui.text(this, "جارٍ فتح بياناتك…", 14, R.attr.c_text_muted, false);
        Ui.margin(t, 0, 12, 0, 0);
        w.addView(t);
        // Replaces whatever the container held, while the nav bar is left as it is.
        container.removeAllViews();
        container.addView(w, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Startup failure: show the error message instead of crashing. */
    private void showFatal(String msg) {
        LinearLayout w = Ui.column(this);
        w.setGravity(Gravity.CENTER); w.setPadding(Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 24));
        TextView h = Ui.text(this, "تعذّر فتح قاعدة البيانات", 17, R.attr.c_text, true);
        h.setGravity(Gravity.CENTER); w.addView(h);
        // String.valueOf turns a null message into the text "null" instead of failing.
        TextView s = Ui.text(this, String.valueOf(msg), 13, R.attr.c_text_muted, false);
        s.setGravity(Gravity.CENTER); Ui.margin(s, 0, 8, 0, 0); w.addView(s);
        container.removeAllViews();
        container.addView(w);
    }

    /** The App's repo once loaded, fetched again each call so a reopened database (after a
     *  backup or restore closed it) replaces the closed one. */
    public Repo repo() { return repo == null ? null : (repo = App.get(this).repo()); }

    /**
     * Falls back to EGP while the repo is still loading or has failed to open.
     */
    public String currency() { return repo == null ? "EGP" : repo.currency(); }

    public boolean isDark() { return dark; }

    /** Light/dark toggle: persist the choice, then recreate the activity so every screen
     *  picks up the new palette. */
    public void toggleTheme(boolean toDark) {
        App.get(this).setThemeMode(toDark ? "dark" : "light");
        // recreate reruns onCreate, which reads the saved mode again; the static unlocked flag
        // keeps the PIN gate from reappearing.
        recreate();
    }

    // ---- bottom navigation ----
    private void buildNav() {
        // Runs after every render, so the bar is cleared and rebuilt to refresh the highlight.
        navBar.removeAllViews();
        navBar.addView(navItem(TAB_HOME, R.drawable.ic_home, "الرئيسية"));
        navBar.addView(navItem(TAB_TXNS, R.drawable.ic_list, "الحركات"));
        // The add button sits in the middle of five cells.
        navBar.addView(addButton());
        navBar.addView(navItem(TAB_ACCOUNTS, R.drawable.ic_wallet, "الحسابات"));
        navBar.addView(navItem(TAB_RECURRING, R.drawable.ic_repeat, "المتكررة"));
    }

    private View navItem(int id, int icon, String label) {
        // A tab is highlighted only at its root: after a push makes the stack size 2, no item is
        // highlighted even though tab has not changed.
        boolean sel = tab == id && stack.size() <= 1;
        LinearLayout cell = Ui.column(this);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 4));
        ImageView iv = Ui.icon(this, icon, sel ? R.attr.c_primary : R.attr.c_text_muted, 22);
        iv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22)));
        cell.addView(iv);
        TextView tv = Ui.text(this, label, 11.5f, sel ? R.attr.c_primary : R.attr.c_text_muted, sel);
        tv.setGravity(Gravity.CENTER);
        Ui.margin(tv, 0, 4, 0, 0);
        cell.addView(tv);
        cell.setClickable(true);
        // Tapping even the current tab calls showTab, which drops any pushed screens and rebuilds
        // the tab root.
        cell.setOnClickListener(v -> showTab(id));
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }

    private View addButton() {
        FrameLayout wrap = new FrameLayout(this);
        // Gets the same zero width and weight as the nav items, so all five cells share the width
        // equally, with the 52dp circle centered in its cell.
        wrap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout fab = new LinearLayout(this);
        fab.setGravity(Gravity.CENTER);
        fab.setBackgroundResource(R.drawable.bg_fab);
        int s = Ui.dp(this, 52);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(s, s, Gravity.CENTER);
        fab.setLayoutParams(lp);
        fab.addView(Ui.icon(this, R.drawable.ic_add, R.attr.c_on_primary, 26));
        fab.setClickable(true);
        fab.setOnClickListener(v -> showAddChooser());
        wrap.addView(fab);
        return wrap;
    }

    /** New-entry chooser dialog: expense or income. */
    public void showAddChooser() {
        LinearLayout sheet = Ui.column(this);
        int p = Ui.dp(this, 8);
        sheet.setPadding(p, p, p, p);
        LinearLayout exp = choiceRow(R.drawable.ic_arrow_down, R.attr.c_expense, R.attr.c_expense_soft,
                "تسجيل مصروف", "فلوس خرجت من حسابك");
        // Dismisses first so the dialog does not stay over the pushed form.
        exp.setOnClickListener(x -> { dismissDialog(); push(new TxFormScreen(this, "expense", null)); });
        sheet.addView(exp);
        LinearLayout inc = choiceRow(R.drawable.ic_arrow_up, R.attr.c_income, R.attr.c_income_soft,
                "تسجيل إيراد", "فلوس دخلت حسابك");
        Ui.margin(inc, 0, 8, 0, 0);
        inc.setOnClickListener(x -> { dismissDialog(); push(new TxFormScreen(this, "income", null)); });
        sheet.addView(inc);
        // Kept in a field so the row click handlers, created before the dialog exists, can dismiss
        // it later.
        dialog = new AlertDialog.Builder(this)
                .setTitle("إضافة حركة").setView(sheet).setNegativeButton("إلغاء", null).create();
        dialog.show();
    }

    private AlertDialog dialog;

    /**
     * Does nothing when no dialog was created yet or it is already closed.
     */
    private void dismissDialog() { if (dialog != null && dialog.isShowing()) dialog.dismiss(); }

    private LinearLayout choiceRow(int icon, int fg, int softBg, String title, String sub) {
        LinearLayout r = Ui.row(this, Gravity.CENTER_VERTICAL);
        r.setBackgroundResource(R.drawable.bg_field);
        int p = Ui.dp(this, 14);
        r.setPadding(p, p, p, p);
        r.addView(Ui.badge(this, icon, fg, softBg));
        LinearLayout col = Ui.column(this);
        col.addView(Ui.text(this, title, 15, R.attr.c_text, true));
        TextView s = Ui.text(this, sub, 12, R.attr.c_text_muted, false);
        Ui.margin(s, 0, 2, 0, 0);
        col.addView(s);
        Ui.margin(col, 12, 0, 0, 0);
        r.addView(col);
        r.setClickable(true);
        return r;
    }

    // ---- navigation ----
    public void showTab(int id) {
        // Switching tabs discards any pushed screens, so the new tab starts with a single root
        // screen.
        tab = id;
        stack.clear();
        Screen s;
        switch (id) {
            case TAB_TXNS: s = new TxListScreen(this); break;
            case TAB_ACCOUNTS: s = new AccountsScreen(this); break;
            case TAB_RECURRING: s = new RecurringScreen(this); break;
            default: s = new HomeScreen(this);
        }
        stack.push(s);
        render();
    }

    /**
     * The pushed screen becomes the top and is built at once.
     */
    public void push(Screen s) { stack.push(s); render(); }

    public void back() {
        // Example: on the accounts tab with a pushed form, back pops the form; at the accounts
        // root it switches to home; at the home root it finishes the activity.
        if (stack.size() > 1) { stack.pop(); render(); }
        else if (tab != TAB_HOME) showTab(TAB_HOME);
        else finish();
    }

    public void reload() {
        // An empty stack means no tab has been shown yet, so home is opened instead of doing
        // nothing.
        if (stack.isEmpty()) showTab(TAB_HOME); else render();
    }

    /**
     * Shows a view outside the stack: the stack is left as it was, so the next render or back
     * works from the same top screen.
     */
    public void setContentViewForScreen(View v) {
        container.removeAllViews();
        container.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        buildNav();
    }

    /** Navigate to the home tab. */
    public void goHome() { showTab(TAB_HOME); }

    // ---- image picking (receipt photos) ----
    private static final int REQ_IMAGE = 1001;
    /**
     * Only one pending image request is tracked, and a second pickImage call replaces the
     * callback.
     */
    private Consumer<String> imageCallback;

    public void pickImage(Consumer<String> cb) {
        imageCallback = cb;
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            // If no app handles the intent, startActivityForResult throws
            // ActivityNotFoundException, a RuntimeException, which the catch below turns into a
            // toast.
            startActivityForResult(i, REQ_IMAGE);
        } catch (RuntimeException e) {
            Ui.toast(this, "لا يوجد تطبيق لاختيار الصور");
        }
    }

    // ---- restore picker (full-backup zip) ----
    private static final int REQ_BACKUP = 1002;
    private Consumer<File> backupCallback;

    public void pickBackup(Consumer<File> cb) {
        backupCallback = cb;
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // The wildcard type plus EXTRA_MIME_TYPES lets the picker offer zip files, generic
            // binaries or any file.
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"application/zip", "application/octet-stream", "*/*"});
            startActivityForResult(i, REQ_BACKUP);
        } catch (RuntimeException e) {
            Ui.toast(this, "مفيش تطبيق لاختيار الملفات");
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The lock result is handled first and returns, so it never falls through to the picker
        // branches.
        if (req == REQ_LOCK) {
            if (res == Activity.RESULT_OK) { // unlocked → continue boot
                unlocked = true;
                // Starts loading only if the repo has not already been built.
                if (repo == null) startData();
            } else {
                // Any result other than OK, such as backing out of the lock screen, closes the
                // app.
                finish(); // gave up → exit
            }
            return;
        }
        if (req == REQ_BACKUP) { // copy the picked file into the cache, then hand it over
            if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
                try {
                    Uri uri = data.getData();
                    File dir = new File(getCacheDir(), "restore");
                    if (!dir.exists()) dir.mkdirs();
                    // A millisecond timestamp in the name keeps successive restores from
                    // overwriting each other in the cache.
                    File tmp = new File(dir, "restore-" + System.currentTimeMillis() + ".zip");
                    try (InputStream in = getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192]; int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    // The callback gets the cached copy, not the content URI.
                    if (backupCallback != null) backupCallback.accept(tmp);
                } catch (Exception e) {
                    // The toast shows only the exception class name, for example
                    // FileNotFoundException.
                    Ui.toast(this, "تعذّر قراءة الملف: " + e.getClass().getSimpleName());
                }
            }
            return;
        }
        // Ignores anything that is not a successful image result carrying a URI, without telling
        // the user.
        if (req != REQ_IMAGE || res != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            File dir = new File(getFilesDir(), "receipts");
            if (!dir.exists()) dir.mkdirs();
            // Receipts go to private app storage under receipts, with a timestamped name.
            String name = "r_" + System.currentTimeMillis() + ".jpg";
            File dest = new File(dir, name);
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
            // Only the bare file name, not the full path, is passed to the callback.
            if (imageCallback != null) imageCallback.accept(name);
        } catch (Exception e) { Ui.toast(this, "تعذّر حفظ الصورة"); }
    }

    private void render() {
        // There is nothing to draw before the first showTab.
        if (stack.isEmpty()) return;
        Screen top = stack.peek();
        top.repo = repo();
        // A screen whose build throws is replaced by an error view instead of crashing the
        // activity.
        View v; try { v = top.build(); } catch (RuntimeException e) { v = errorView(e); }
        container.removeAllViews();
        container.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Rebuilt so the nav highlight matches the new stack depth.
        buildNav();
    }

    // A screen that throws while building gets a readable error screen with a retry button.
    private View errorView(RuntimeException e) {
        LinearLayout w = Ui.column(this);
        w.setGravity(Gravity.CENTER);
        w.setPadding(Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 24));
        w.addView(Ui.text(this, "حدث خطأ في عرض الشاشة", 16, R.attr.c_text, true));
        TextView msg = Ui.text(this, String.valueOf(e.getMessage()), 12, R.attr.c_text_muted, false);
        Ui.margin(msg, 0, 8, 0, 0);
        w.addView(msg);
        TextView retry = Ui.button(this, "إعادة المحاولة", R.drawable.bg_btn_primary, R.attr.c_on_primary);
        // Retry builds the same top screen again; if build throws again, the error view comes
        // back.
        retry.setOnClickListener(x -> render());
        Ui.margin(retry, 0, 16, 0, 0);
        w.addView(retry);
        return w;
    }

    @Override public void onBackPressed() {
        // At the home root the system default applies, which finishes the activity; otherwise
        // back() pops or returns to home.
        if (stack.size() > 1 || tab != TAB_HOME) back(); else super.onBackPressed();
    }
}
