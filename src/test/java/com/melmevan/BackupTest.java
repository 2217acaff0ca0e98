/*
 * Tests a full backup and restore round trip through the UI, and Backup's handling of files that
 * are not backups. The first test makes a backup and then adds a transaction after it. It restores
 * the zip through a faked document-picker result and checks that only the earlier transaction
 * survives. The second test calls Backup.inspect and Backup.restore directly on temporary files.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.melmevan.data.Backup;
import com.melmevan.data.Models.Txn;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 16: a backup made on the backup screen is restored through the file picker. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Reads the descriptions of up to 100 recent transactions, which is enough to see every
     * transaction these tests create.
     */
    private static List<String> descriptions(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (Txn t : a.repo().recent(100)) out.add(t.description);
        return out;
    }

    @Test public void restoringABackupBringsTheDataBack() {
        MainActivity a = Run.start();
        long cash = a.repo().createAccount("نقدي", "cash", 100_000);
        TransactionsTest.expense(a.repo(), cash, 5_000, "قبل النسخة");
        // The top bar's actions: reports, spacer, settings.
        ViewGroup bar = (ViewGroup) Run.find(a, "محفظتي").getParent().getParent();
        ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(2).performClick();
        Run.tap(a, "النسخ الاحتياطي والاستعادة");
        Run.tap(a, "إنشاء نسخة احتياطية الآن");
        // The backup finishes asynchronously, so the test waits for its confirmation text before
        // reading the exports folder.
        Run.until(() -> Run.find(a, "تم إنشاء النسخة") != null);
        // The first .zip found is used; this test creates only one.
        File zip = ExportProvider.exportsDir(a).listFiles((d, n) -> n.endsWith(".zip"))[0];

        TransactionsTest.expense(a.repo(), cash, 7_000, "بعد النسخة");
        assertEquals(2, descriptions(a).size());

        Run.tap(a, "استعادة من ملف");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker's result is answered with a file Uri of the zip, and the confirm dialog that
        // follows is accepted.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.until(() -> Run.find(a, "تمت الاستعادة") != null);
        // The transaction added after the backup is gone, leaving only the one saved before it.
        assertEquals(List.of("قبل النسخة"), descriptions(a));
        // the settings page beneath was built before the database was reopened
        a.back();
        assertNotNull(Run.find(a, "الإعدادات"));
    }

    /** A file that is not a zip is refused; a zip without the database inspects empty and restores nothing. */
    @Test public void inspectAndRestoreRefuseWhatIsNotABackup() throws IOException {
        File dir = Files.createTempDirectory("bk").toFile();
        File text = new File(dir, "notes.zip");
        Files.write(text.toPath(), "ليست نسخة".getBytes("UTF-8"));
        // A plain text file with a .zip name makes inspect throw an IOException.
        try { Backup.inspect(text); fail("text inspected"); } catch (IOException expected) { }

        File other = new File(dir, "other.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(other))) {
            z.putNextEntry(new ZipEntry("photo.jpg"));
            z.write(1);
        }
        Backup.Info info = Backup.inspect(other);
        // A real zip without a database inspects as zero accounts, zero transactions and schema
        // version 0, so their sum is 0.
        assertEquals(0, info.accountCount + info.transactionCount + info.schemaVersion);
        File db = new File(dir, "melmevan.db");
        Files.write(db.toPath(), new byte[]{42});
        try { Backup.restore(other, db, null); fail("restored"); }
        catch (IOException e) { assertEquals("backup_missing_database", e.getMessage()); }
        // The refused restore leaves the one-byte database unchanged and makes no before-restore
        // copy.
        assertTrue(db.length() == 1 && !new File(dir, "melmevan.db.before-restore").exists());
    }
}
