/*
 * Packs the database file, its non-empty write-ahead log, the plain files in the receipts folder
 * and a UTF-8 key=value manifest into one zip, and restore reverses that. inspect reads only the
 * manifest back into an Info, and receiptNames lists receipt entries without extracting them. The
 * entry-name constants are the format shared by write and the readers, so changing one side breaks
 * archives made by the other. Each method opens and closes its own zip, and no state is kept
 * between calls.
 */
package com.melmevan.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Portable single-file backups: database + all receipt files. */
public final class Backup {
    public static final String DB_ENTRY = "melmevan.db";
    public static final String RECEIPTS_PREFIX = "receipts/";
    public static final String MANIFEST_ENTRY = "backup-info.txt";
    public static final String WAL_ENTRY = "melmevan.db-wal";

    /**
     * Counts and creation text carried in the manifest; bytes is filled only by inspect, from the
     * archive's size.
     */
    public static final class Info {
        public int schemaVersion, accountCount, transactionCount, attachmentCount;
        public String createdAt = "";
        public long bytes;

        /**
         * Builds an Arabic one-line summary from the schema version and the three counts.
         */
        public String summary() {
            return "قاعدة البيانات نسخة " + schemaVersion + " · "
                + accountCount + " حساب · " + transactionCount + " حركة · "
                + attachmentCount + " مرفق";
        }
    }

    private Backup() {}

    /** Writes database + receipts into {@code target}. */
    public static File write(File dbFile, File receiptsDir, File target, Info info)
        throws IOException {
        // Fails before the target file is created when there is no database to copy.
        if (!dbFile.exists()) throw new IOException("database_missing");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target));
        try {
            zip.putNextEntry(new ZipEntry(DB_ENTRY));
            copy(dbFile, zip);
            zip.closeEntry();
            // WAL file if present and non-empty
            File wal = new File(dbFile.getParentFile(), dbFile.getName() + "-wal");
            // The sibling -wal file can hold committed changes not yet checkpointed into the main
            // file, so it is shipped alongside the database.
            if (wal.isFile() && wal.length() > 0) {
                zip.putNextEntry(new ZipEntry(WAL_ENTRY));
                copy(wal, zip);
                zip.closeEntry();
            }
            if (receiptsDir != null && receiptsDir.isDirectory()) {
                // Only regular files directly inside the folder are stored, flattened under
                // receipts/, and subfolders are skipped. listFiles returns null on an I/O error,
                // which is treated as no receipts.
                File[] files = receiptsDir.listFiles();
                if (files != null) for (File file : files) {
                    if (file.isFile()) {
                        zip.putNextEntry(new ZipEntry(RECEIPTS_PREFIX + file.getName()));
                        copy(file, zip);
                        zip.closeEntry();
                    }
                }
            }
            // The manifest is written last, and its keys must match the ones inspect parses.
            zip.putNextEntry(new ZipEntry(MANIFEST_ENTRY));
            StringBuilder manifest = new StringBuilder()
                .append("app=محفظتي\n")
                .append("schema=").append(info.schemaVersion).append('\n')
                .append("accounts=").append(info.accountCount).append('\n')
                .append("transactions=").append(info.transactionCount).append('\n')
                .append("attachments=").append(info.attachmentCount).append('\n')
                .append("created=").append(info.createdAt).append('\n');
            // Encoded as UTF-8 so the Arabic app name survives, matching the decoding in read.
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } finally {
            zip.close();
        }
        return target;
    }

    public static Info inspect(File archive) throws IOException {
        Info info = new Info();
        ZipFile zip = new ZipFile(archive);
        try {
            // An archive without a manifest still inspects, returning zero counts and the default
            // creation text.
            ZipEntry manifest = zip.getEntry(MANIFEST_ENTRY);
            if (manifest != null) {
                String text = read(zip.getInputStream(manifest));
                for (String line : text.split("\n")) {
                    // The limit of 2 keeps any '=' after the first inside the value. Lines without
                    // '=' and unknown keys are ignored, and a count that isn't a whole number
                    // reads as 0: accounts=3 gives accountCount 3, while accounts=three gives 0.
                    String[] pair = line.split("=", 2);
                    if (pair.length == 2) {
                        String key = pair[0].trim(), value = pair[1].trim();
                        if ("schema".equals(key)) info.schemaVersion = parseInt(value);
                        if ("accounts".equals(key)) info.accountCount = parseInt(value);
                        if ("transactions".equals(key)) info.transactionCount = parseInt(value);
                        if ("attachments".equals(key)) info.attachmentCount = parseInt(value);
                        if ("created".equals(key)) info.createdAt = value;
                    }
                }
            }
            info.bytes = archive.length();
        } finally {
            zip.close();
        }
        return info;
    }

    /** Replaces {@code databaseFile} with the archive's and writes its receipts into {@code receiptsDir}. */
    public static void restore(File archive, File databaseFile, File receiptsDir) throws IOException {
        ZipFile zip = new ZipFile(archive);
        try {
            ZipEntry dbEntry = zip.getEntry(DB_ENTRY);
            // Checked before any file is touched, so an archive lacking the database leaves the
            // current one in place.
            if (dbEntry == null) throw new IOException("backup_missing_database");
            // keep the current database aside
            if (databaseFile.exists()) {
                // The current database is copied to a sibling .before-restore file, replacing any
                // earlier copy.
                File keep = new File(databaseFile.getParentFile(),
                    databaseFile.getName() + ".before-restore");
                if (keep.exists()) keep.delete();
                copyFile(databaseFile, keep);
            }
            // The old database's -wal and -shm files are removed first so SQLite cannot replay the
            // old log against the restored file.
            new File(databaseFile.getParentFile(), databaseFile.getName() + "-wal").delete();
            new File(databaseFile.getParentFile(), databaseFile.getName() + "-shm").delete();
            FileOutputStream out = new FileOutputStream(databaseFile);
            try { copy(zip.getInputStream(dbEntry), out); }
            finally { out.close(); }
            // any WAL shipped in the archive is put back beside the database
            ZipEntry wal = zip.getEntry(WAL_ENTRY);
            // Written after the old log was deleted, so only a log from the archive ends up beside
            // the restored file.
            if (wal != null) {
                FileOutputStream walOut = new FileOutputStream(
                    new File(databaseFile.getParentFile(), databaseFile.getName() + "-wal"));
                try { copy(zip.getInputStream(wal), walOut); }
                finally { walOut.close(); }
            }
            if (receiptsDir != null) {
                if (!receiptsDir.exists()) receiptsDir.mkdirs();
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Only file entries under receipts/ are extracted; directory entries and every
                    // other entry are skipped.
                    if (!name.startsWith(RECEIPTS_PREFIX) || entry.isDirectory()) continue;
                    String fileName = name.substring(RECEIPTS_PREFIX.length());
                    // Names containing a slash or '..' are skipped, so each extracted file is
                    // written directly inside receiptsDir. An existing file with the same name is
                    // overwritten.
                    if (fileName.contains("/") || fileName.contains("..")) continue;
                    FileOutputStream image = new FileOutputStream(new File(receiptsDir, fileName));
                    try { copy(zip.getInputStream(entry), image); }
                    finally { image.close(); }
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Returns names as stored after the receipts/ prefix, without the slash and '..' filter that
     * restore applies, so the list can include entries restore would skip.
     */
    public static List<String> receiptNames(File archive) throws IOException {
        List<String> names = new ArrayList<>();
        ZipFile zip = new ZipFile(archive);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().startsWith(RECEIPTS_PREFIX) && !entry.isDirectory()) {
                    names.add(entry.getName().substring(RECEIPTS_PREFIX.length()));
                }
            }
        } finally {
            zip.close();
        }
        return names;
    }

    /**
     * Trims and parses, falling back to 0 on anything Integer.parseInt rejects.
     */
    private static int parseInt(String value) {
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException ignored) { return 0; }
    }

    private static void copy(File source, OutputStream out) throws IOException {
        FileInputStream in = new FileInputStream(source);
        try { copy(in, out); } finally { in.close(); }
    }

    /**
     * Copies in 16 KB chunks until read reports end of stream. Neither stream is closed here, so
     * callers close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
    }

    private static void copyFile(File source, File target) throws IOException {
        FileOutputStream out = new FileOutputStream(target);
        try { copy(source, out); } finally { out.close(); }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
