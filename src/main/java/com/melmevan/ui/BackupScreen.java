/*
 * Builds the backup page, where the user creates a zip backup, restores from a picked file, and
 * shares backups already in the app's exports folder. Creating and restoring each run on a worker
 * thread: it closes the database through App, does the file work through Backup, then posts to the
 * UI thread to call act.repo(), hide the spinner and add a success or error card to resultBox.
 * Each successful create or restore refills the list of zip files. build() must run first because
 * it creates the three views that the other methods write into.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevan.App;
import com.melmevan.ExportProvider;
import com.melmevan.R;
import com.melmevan.data.Backup;
import com.melmevan.data.Dates;
import com.melmevan.data.Models;
import com.melmevan.data.Schema;

import java.io.File;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BackupScreen extends Screen {

    /**
     * Created in build(); makeBackup and doRestore show it while their worker thread runs and hide
     * it on the UI thread when it finishes.
     */
    private ProgressBar progress;
    /**
     * Holds one row per backup zip; fillList clears it and rebuilds it from the folder each time.
     */
    private LinearLayout listBox;
    /**
     * Holds the outcome card of the latest create or restore, and each run clears it before
     * starting.
     */
    private LinearLayout resultBox;

    public BackupScreen(MainActivity act) { super(act); }

    @Override public View build() {
        LinearLayout page = page();
        page.addView(topBar("النسخ الاحتياطي", "نسخة كاملة واستعادة", null, backButton()));

        LinearLayout c = content();

        LinearLayout card = Ui.card(act);
        card.addView(Ui.text(act, "النسخة بتشمل كل حاجة", 14, R.attr.c_text, true));
        card.addView(caption("الحسابات والحركات والفئات والميزانيات والأهداف والديون والخطة والإعدادات وصور الفواتير — كلها في ملف واحد."));
        card.addView(caption("الملف بيتحفظ على جهازك بس. مفيش أي رفع لأي خدمة."));
        TextView makeBtn = Ui.button(act, "إنشاء نسخة احتياطية الآن", R.drawable.bg_btn_primary, R.attr.c_on_primary);
        makeBtn.setOnClickListener(v -> makeBackup());
        Ui.margin(makeBtn, 0, 12, 0, 0);
        card.addView(makeBtn);
        TextView restoreBtn = Ui.button(act, "استعادة من ملف", R.drawable.bg_btn_ghost, R.attr.c_text);
        // pickBackup hands the chosen file to confirmRestore, so nothing is restored until the
        // user accepts the dialog.
        restoreBtn.setOnClickListener(v -> act.pickBackup(this::confirmRestore));
        Ui.margin(restoreBtn, 0, 8, 0, 0);
        card.addView(restoreBtn);
        c.addView(card);

        progress = new ProgressBar(act);
        progress.setVisibility(View.GONE);
        Ui.margin(progress, 0, 12, 0, 0);
        c.addView(progress);

        resultBox = Ui.column(act);
        Ui.margin(resultBox, 0, 10, 0, 0);
        c.addView(resultBox);

        c.addView(sectionTitle("النسخ الموجودة على الجهاز"));
        listBox = Ui.column(act);
        c.addView(listBox);
        // Runs only after listBox exists, since fillList writes into it.
        fillList();

        page.addView(scroller(c));
        return page;
    }

    /**
     * Lists the .zip files in the exports folder, newest first, with each row showing the name,
     * the size in whole kilobytes, the date, and a share action.
     */
    private void fillList() {
        listBox.removeAllViews();
        File dir = ExportProvider.exportsDir(act);
        // listFiles returns null when the folder can't be listed, so a null result and an empty
        // folder both end in the empty-state view.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".zip"));
        if (files == null || files.length == 0) {
            listBox.addView(Ui.emptyState(act, R.drawable.ic_receipt, "لا توجد نسخ بعد",
                    "اضغط «إنشاء نسخة احتياطية الآن» لعمل أول نسخة."));
            return;
        }
        // Sorting by modification time in reverse puts a file changed later above one changed
        // earlier.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        for (File f : files) {
            LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_card);
            int p = Ui.dp(act, 12);
            row.setPadding(p, p, p, p);
            LinearLayout col = Ui.column(act);
            col.addView(Ui.text(act, f.getName(), 12.5f, R.attr.c_text, true));
            // Integer division truncates, so a 1500-byte file shows 1 KB and anything under 1024
            // bytes shows 0.
            col.addView(Ui.text(act, (f.length() / 1024) + " كيلوبايت \u00B7 " + Dates.longDate(f.lastModified()),
                    11, R.attr.c_text_muted, false));
            col.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(col);
            TextView share = Ui.text(act, "مشاركة", 12, R.attr.c_primary, true);
            share.setPadding(Ui.dp(act, 8), Ui.dp(act, 6), Ui.dp(act, 8), Ui.dp(act, 6));
            share.setClickable(true);
            // Each lambda captures the f of its own loop pass, so each row shares its own file.
            share.setOnClickListener(v -> shareFile(f));
            row.addView(share);
            Ui.margin(row, 0, 0, 0, 6);
            listBox.addView(row);
        }
    }

    /* ---------- إنشاء نسخة ---------- */

    private void makeBackup() {
        // Clearing first means that only this run's card appears.
        resultBox.removeAllViews();
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            File out = null;
            Backup.Info info = null;
            String error = null;
            try {
                App app = App.get(act);
                info = new Backup.Info();
                info.createdAt = Dates.longDate(Dates.todayStart());
                info.schemaVersion = Schema.VERSION;
                // The counts come from repo before closeDb() runs below.
                info.accountCount = act.repo().accounts(true).size();
                info.transactionCount = act.repo().txnCount(Long.MIN_VALUE, Long.MAX_VALUE);
                info.attachmentCount = countAttachments();
                // نقفل قاعدة البيانات قبل النسخ.
                app.closeDb();
                File dir = ExportProvider.exportsDir(act);
                // The name ends in the date plus a four-digit hour and minute; for example, 9:05
                // gives "0905".
                String name = "نسخة-محفظتي-" + Dates.isoDate(Dates.todayStart()) + "-"
                        + String.format("%02d%02d", LocalTime.now().getHour(), LocalTime.now().getMinute()) + ".zip";
                out = new File(dir, name);
                Backup.write(app.databaseFile(), app.receiptsDir(), out, info);
                // نقرأها تاني كخطوة تحقّق والنتيجة تظهر في الشاشة.
                info = Backup.inspect(out);
                // A zero-length file counts as failure, and out is cleared so the UI thread takes
                // the error path.
                if (out.length() == 0) { error = "الملف فاضي"; out = null; }
            } catch (Exception e) {
                // Any exception becomes a "Type: message" string, and out is nulled for the same
                // error path.
                error = e.getClass().getSimpleName() + ": " + e.getMessage();
                out = null;
            }
            // These values are copied into final locals so the UI lambda can capture them.
            final String err = error; final File result = out; final Backup.Info summary = info;
            act.runOnUiThread(() -> {
                progress.setVisibility(View.GONE);
                // نفتح قاعدة البيانات من تاني بعد النسخ.
                try { act.repo(); } catch (RuntimeException ignore) { }
                if (err != null || result == null) {
                    showError("فشل إنشاء النسخة", err);
                    return;
                }
                LinearLayout ok = Ui.card(act);
                ok.addView(Ui.text(act, "تم إنشاء النسخة", 14, R.attr.c_income, true));
                ok.addView(Ui.text(act, result.getName(), 12.5f, R.attr.c_text, true));
                // The size uses the same truncating kilobyte division as the list rows.
                ok.addView(caption((result.length() / 1024) + " كيلوبايت \u00B7 " + (summary == null ? "" : summary.summary())));
                ok.addView(caption("الملف في مجلد exports داخل مساحة التطبيق. انقله لمكان آمن (Google Drive أو كمبيوترك) عشان يفضل لو ضاع الموبايل."));
                TextView share = Ui.button(act, "مشاركة النسخة", R.drawable.bg_btn_ghost, R.attr.c_text);
                share.setOnClickListener(v -> shareFile(result));
                Ui.margin(share, 0, 10, 0, 0);
                ok.addView(share);
                resultBox.addView(ok);
                // Refilling the list makes the new zip appear at the top.
                fillList();
            });
        }).start();
    }

    /**
     * Sums attachmentCount over the transactions that repo.recent(100000) returns, and returns 0
     * when there are none.
     */
    private int countAttachments() {
        List<Models.Txn> all = act.repo().recent(100000);
        int n = 0;
        for (Models.Txn t : all) n += t.attachmentCount;
        return n;
    }

    /* ---------- استعادة ---------- */

    private void confirmRestore(File src) {
        // Reads the picked file's info first. If the file can't be read, an error card appears and
        // no dialog opens; otherwise doRestore runs only from the dialog's positive button.
        Backup.Info info;
        try { info = Backup.inspect(src); }
        catch (Exception e) { showError("الملف غير صالح", e.getMessage()); return; }
        new AlertDialog.Builder(act)
                .setTitle("استعادة من نسخة")
                .setMessage("النسخة: " + src.getName() + "\n" + info.summary()
                        + "\n\nالاستعادة هتستبدل البيانات الحالية باللي في النسخة. النسخة الحالية هتتحفظ جانبًا باسم melmevan.db.before-restore.")
                .setPositiveButton("استعادة", (d, w) -> doRestore(src))
                .setNegativeButton("إلغاء", null).show();
    }

    private void doRestore(File src) {
        resultBox.removeAllViews();
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            String error = null;
            Backup.Info info = null;
            try {
                App app = App.get(act);
                // The database is closed before Backup.restore writes over its file and the
                // receipts folder.
                app.closeDb();
                Backup.restore(src, app.databaseFile(), app.receiptsDir());
                // The file is inspected after restoring so the card describes what was loaded.
                info = Backup.inspect(src);
            } catch (Exception e) {
                error = e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            final String err = error; final Backup.Info summary = info;
            act.runOnUiThread(() -> {
                progress.setVisibility(View.GONE);
                // Reopening is checked before err, so if it fails, only that error card is shown
                // and any restore error is not.
                try { act.repo(); }
                catch (RuntimeException e) { showError("تعذّر فتح قاعدة البيانات بعد الاستعادة", e.getMessage()); return; }
                if (err != null) { showError("فشلت الاستعادة", err); return; }
                LinearLayout ok = Ui.card(act);
                ok.addView(Ui.text(act, "تمت الاستعادة", 14, R.attr.c_income, true));
                ok.addView(caption(summary == null ? "" : summary.summary()));
                // These counts are read from repo after reopening and give the live account and
                // transaction totals next to the file's summary.
                ok.addView(caption("الأرقام الحالية: " + act.repo().accounts(true).size() + " حساب \u00B7 "
                        + act.repo().txnCount(Long.MIN_VALUE, Long.MAX_VALUE) + " حركة."));
                TextView home = Ui.button(act, "العودة للرئيسية", R.drawable.bg_btn_primary, R.attr.c_on_primary);
                home.setOnClickListener(v -> act.goHome());
                Ui.margin(home, 0, 10, 0, 0);
                ok.addView(home);
                resultBox.addView(ok);
                fillList();
            });
        }).start();
    }

    /* ---------- مشاركة ---------- */

    private void shareFile(File f) {
        // Sends the file as application/zip through a content URI from ExportProvider, and the
        // read-grant flag lets the receiving app open it. If no activity accepts the intent,
        // startActivity throws and a toast names the file instead.
        Uri uri = ExportProvider.uriFor(f);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("application/zip");
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { act.startActivity(i); }
        catch (RuntimeException e) { Ui.toast(act, "مفيش تطبيق للمشاركة. الملف: " + f.getName()); }
    }

    /**
     * Adds a card to resultBox without clearing it first, and a null detail shows as blank text.
     */
    private void showError(String title, String detail) {
        LinearLayout card = Ui.card(act);
        card.addView(Ui.text(act, title, 14, R.attr.c_expense, true));
        card.addView(Ui.text(act, detail == null ? "" : detail, 12.5f, R.attr.c_text, false));
        resultBox.addView(card);
    }
}
