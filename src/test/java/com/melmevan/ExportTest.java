/*
 * Checks report export and sharing. exportAndShare taps an export button and waits for the success
 * or failure text. It then taps share and returns the stream URI from the send intent. The test
 * reads that URI back through the content resolver. It checks the PDF header, finds the formatted
 * expense amount inside the XLSX parts, and confirms each other report kind gets its own file
 * suffix. The second test checks that ExportProvider refuses paths outside its exports folder and
 * files that do not exist.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.melmevan.data.Money;
import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Job 15: export the monthly report as PDF and each report kind as XLSX, share it, and the provider serves it. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * The failure text is also awaited so a failed export stops the wait early. The assert message
     * then lists the screen texts.
     */
    private static Uri exportAndShare(MainActivity a, String button) {
        Run.tap(a, button);
        Run.until(() -> Run.find(a, "تم إنشاء الملف") != null || Run.find(a, "فشل التصدير") != null);
        assertNotNull(Run.texts(a).toString(), Run.find(a, "تم إنشاء الملف"));
        Run.tap(a, "مشاركة");
        Intent sent = shadowOf(a).getNextStartedActivity();
        // The share may be wrapped in a chooser, whose EXTRA_INTENT carries the actual send
        // intent.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test public void monthlyPdfAndXlsxAreSharedAndServed() throws Exception {
        MainActivity a = Run.start();
        long cash = a.repo().createAccount("نقدي", "cash", 100_000);
        TransactionsTest.expense(a.repo(), cash, 12_345, "فاتورة");
        // This opens the reports and export screen.
        Run.tap(a, "تصدير");

        Uri pdf = exportAndShare(a, "تصدير PDF");
        assertTrue(pdf.toString().endsWith(".pdf"));
        byte[] head = a.getContentResolver().openInputStream(pdf).readNBytes(4);
        // A PDF file starts with the ASCII bytes "%PDF".
        assertEquals("%PDF", new String(head, StandardCharsets.US_ASCII));
        Uri xlsx = exportAndShare(a, "تصدير XLSX");
        assertTrue(xlsx.toString().endsWith(".xlsx"));
        StringBuilder sheets = new StringBuilder();
        // Left open: closing a provider's descriptor under JDK 17 needs --add-opens java.base/java.io.
        byte[] file = a.getContentResolver().openInputStream(xlsx).readAllBytes();
        // An XLSX file is a zip; the text of every entry under xl/ is concatenated for searching.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file));
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (e.getName().startsWith("xl/")) sheets.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The expense must appear formatted with the activity's currency, exactly as Money.format
        // renders it.
        assertTrue(sheets.toString(), sheets.toString().contains(Money.format(12_345, a.currency())));

        // Each pair gives a report kind's tab label and the suffix its XLSX file name must end
        // with.
        String[][] kinds = {{"تقرير سنوي", "year"}, {"مقارنة شهرين", "compare"}, {"المدخرات والديون", "savings"}, {"فترة مخصصة", "custom"}};
        for (String[] kind : kinds) {
            Run.tap(a, kind[0]);
            assertTrue(kind[1], exportAndShare(a, "تصدير XLSX").toString().endsWith("-" + kind[1] + ".xlsx"));
        }
    }

    @Test public void providerServesOnlyExistingFilesInsideExports() throws Exception {
        MainActivity a = Run.start();
        // The file sits next to the exports folder, so "../secret.txt" would reach it if the
        // provider followed the path.
        File secret = new File(ExportProvider.exportsDir(a).getParentFile(), "secret.txt");
        java.nio.file.Files.write(secret.toPath(), new byte[]{1});
        for (String name : new String[]{"../secret.txt", "missing.pdf"}) {
            try {
                a.getContentResolver().openInputStream(
                        Uri.parse("content://" + ExportProvider.AUTHORITY + "/" + Uri.encode(name)));
                fail(name + " was served");
            } catch (FileNotFoundException expected) { }
        }
    }
}
