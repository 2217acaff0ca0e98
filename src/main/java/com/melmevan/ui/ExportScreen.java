/*
 * Lets the user pick a report kind and period, build that report, write it to a PDF or XLSX file,
 * and then open or share the result. All selection state lives in fields. Each chip, arrow or date
 * picker updates those fields and calls act.reload(), and build reads only these fields, so the
 * chosen period shows when the screen is built again. export builds the report on the calling
 * thread and writes the file on a new thread. It then posts the outcome back with runOnUiThread
 * into resultBox. progress and resultBox are created in build, so build must run before any
 * export.
 */
package com.melmevan.ui;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevan.ExportProvider;
import com.melmevan.R;
import com.melmevan.data.Dates;
import com.melmevan.data.Exports;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

/** Reports & export: choose a period, export PDF / XLSX, open or share the saved file. */
public class ExportScreen extends Screen {
    /**
     * Only "month", "year", "compare", "savings" and "custom" are set by the chips. buildReport
     * treats any other value as monthly.
     */
    private String kind = "month";          // month | year | compare | savings | custom
    private int year, month;                // primary period
    private int prevYear, prevMonth;      // comparison period
    /**
     * Both values are day-start values produced by Dates and are read only by the custom kind.
     */
    private long fromDate, toDate;          // custom period

    private LinearLayout resultBox;
    private ProgressBar progress;

    /**
     * Defaults to the current month, with the month before as the comparison. minusMonths rolls
     * the year back when the current month is January. The custom range runs from the start of
     * this month to the start of today.
     */
    public ExportScreen(MainActivity act) {
        super(act);
        LocalDate today = Dates.today();
        year = today.getYear();
        month = today.getMonthValue();
        LocalDate prev = today.minusMonths(1);
        prevYear = prev.getYear();
        prevMonth = prev.getMonthValue();
        fromDate = Dates.monthStart(year, month);
        toDate = Dates.todayStart();
    }

    @Override
    public View build() {
        LinearLayout root = page();
        root.addView(topBar("التقارير والتصدير", "PDF للطباعة وXLSX لجداول", null, backButton()));
        LinearLayout body = content();

        // Report kind selector chips.
        HorizontalScrollView scrollView = new HorizontalScrollView(act);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = Ui.row(act, Gravity.CENTER_VERTICAL);
        scrollView.addView(chips);
        String[][] kinds = {
                {"month", "تقرير شهري"}, {"year", "تقرير سنوي"},
                {"compare", "مقارنة شهرين"}, {"savings", "المدخرات والديون"},
                {"custom", "فترة مخصصة"}
        };
        for (String[] item : kinds) {
            // The chip matching the current kind is drawn selected.
            TextView chip = Ui.chip(act, item[1], item[0].equals(kind));
            Ui.margin(chip, 0, 0, 6, 0);
            String key = item[0];
            // Stores the chip's key and reloads so the picker card for that kind is shown.
            chip.setOnClickListener(v -> { kind = key; act.reload(); });
            chips.addView(chip);
        }
        body.addView(scrollView);

        // Period picker for the chosen kind.
        LinearLayout pickerCard = Ui.card(act);
        Ui.margin(pickerCard, 0, 12, 0, 0);
        if ("month".equals(kind)) {
            // The sink writes back into the primary year and month fields.
            pickerCard.addView(monthPicker(year, month, (y, m) -> { year = y; month = m; }));
        } else if ("year".equals(kind)) {
            LinearLayout arrows = Ui.row(act, Gravity.CENTER_VERTICAL);
            TextView previous = Ui.chip(act, "‹", false);
            // The year arrows change the year by one with no bounds, then reload to show the new
            // label.
            previous.setOnClickListener(v -> { year--; act.reload(); });
            arrows.addView(previous);
            TextView yearLabel = Ui.text(act, String.valueOf(year), 15, R.attr.c_text, true);
            yearLabel.setGravity(Gravity.CENTER);
            yearLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            arrows.addView(yearLabel);
            TextView next = Ui.chip(act, "›", false);
            next.setOnClickListener(v -> { year++; act.reload(); });
            arrows.addView(next);
            pickerCard.addView(arrows);
        } else if ("compare".equals(kind)) {
            pickerCard.addView(Ui.text(act, "الشهر الأول", 12, R.attr.c_text_muted, false));
            pickerCard.addView(monthPicker(year, month, (y, m) -> { year = y; month = m; }));
            pickerCard.addView(Ui.text(act, "الشهر الثاني", 12, R.attr.c_text_muted, false));
            // This second navigator writes into the comparison fields, leaving the first month
            // untouched.
            pickerCard.addView(monthPicker(prevYear, prevMonth, (y, m) -> { prevYear = y; prevMonth = m; }));
        } else if ("custom".equals(kind)) {
            TextView from = Ui.text(act, "من: " + Dates.shortDate(fromDate), 13, R.attr.c_text, false);
            from.setBackgroundResource(R.drawable.bg_field);
            from.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
            from.setClickable(true);
            from.setOnClickListener(v -> {
                LocalDate current = Dates.toLocalDate(fromDate);
                // DatePickerDialog uses zero-based months, so the initial month is getMonthValue()
                // - 1 and the callback adds 1 back.
                new DatePickerDialog(act, (picker, y, m, d) -> {
                    fromDate = Dates.startOfDay(LocalDate.of(y, m + 1, d));
                    act.reload();
                }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
            });
            pickerCard.addView(from);
            TextView to = Ui.text(act, "إلى: " + Dates.shortDate(toDate), 13, R.attr.c_text, false);
            to.setBackgroundResource(R.drawable.bg_field);
            to.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
            to.setClickable(true);
            Ui.margin(to, 0, 8, 0, 0);
            to.setOnClickListener(v -> {
                LocalDate current = Dates.toLocalDate(toDate);
                new DatePickerDialog(act, (picker, y, m, d) -> {
                    // The chosen day is stored as its start-of-day value, the same form the
                    // constructor uses for toDate.
                    toDate = Dates.startOfDay(LocalDate.of(y, m + 1, d));
                    act.reload();
                }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
            });
            pickerCard.addView(to);
        } else {
            // The savings kind has no period to choose, so the card only shows an explanatory
            // caption.
            pickerCard.addView(Ui.text(act, "تقرير المدخرات والديون يشمل كل الأهداف والديون الحالية.", 12.5f, R.attr.c_text_muted, false));
        }
        body.addView(pickerCard);

        // Export buttons.
        LinearLayout actions = Ui.row(act, Gravity.CENTER_VERTICAL);
        Ui.margin(actions, 0, 12, 0, 0);
        TextView pdfButton = Ui.button(act, "تصدير PDF", R.drawable.bg_btn_primary, R.attr.c_on_primary);
        pdfButton.setOnClickListener(v -> export("pdf"));
        actions.addView(pdfButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView excelButton = Ui.button(act, "تصدير XLSX", R.drawable.bg_btn_ghost, R.attr.c_text);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttonParams.setMarginStart(Ui.dp(act, 8));
        excelButton.setOnClickListener(v -> export("xlsx"));
        actions.addView(excelButton, buttonParams);
        body.addView(actions);

        // Kept hidden until an export starts. export shows it and the UI-thread callback hides it
        // again.
        progress = new ProgressBar(act);
        progress.setVisibility(View.GONE);
        Ui.margin(progress, 0, 16, 0, 0);
        body.addView(progress);

        resultBox = Ui.column(act);
        Ui.margin(resultBox, 0, 12, 0, 0);
        body.addView(resultBox);

        body.addView(caption("الملفات تُحفظ داخل مساحة التطبيق على هاتفك، ولا تُرفع إلى أي مكان. تقدر تفتحها أو تشاركها من هنا."));

        root.addView(scroller(body));
        return root;
    }

    /**
     * Lets one navigator implementation write either the primary or the comparison month fields.
     */
    private interface MonthSink { void set(int year, int month); }

    /** A small inline prev/next month navigator. */
    private View monthPicker(int year, int month, MonthSink sink) {
        LinearLayout arrows = Ui.row(act, Gravity.CENTER_VERTICAL);
        Ui.margin(arrows, 0, 4, 0, 8);
        TextView previous = Ui.chip(act, "‹", false);
        previous.setOnClickListener(v -> {
            // Date arithmetic goes through LocalDate so that stepping back from January yields
            // December of the previous year. year and month here are the parameters captured when
            // the navigator was built.
            LocalDate date = LocalDate.of(year, month, 1).minusMonths(1);
            sink.set(date.getYear(), date.getMonthValue());
            act.reload();
        });
        arrows.addView(previous);
        TextView label = Ui.text(act, Dates.monthTitle(year, month), 15, R.attr.c_text, true);
        label.setGravity(Gravity.CENTER);
        label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        arrows.addView(label);
        TextView next = Ui.chip(act, "›", false);
        next.setOnClickListener(v -> {
            LocalDate date = LocalDate.of(year, month, 1).plusMonths(1);
            sink.set(date.getYear(), date.getMonthValue());
            act.reload();
        });
        arrows.addView(next);
        return arrows;
    }

    /**
     * The default branch covers "month" and any unrecognised kind.
     */
    private Exports.Report buildReport() {
        switch (kind) {
            case "year": return Exports.yearly(repo, year);
            case "compare": return Exports.comparison(repo, year, month, prevYear, prevMonth);
            case "savings": return Exports.savingsAndDebts(repo);
            case "custom": return Exports.customPeriod(repo, fromDate, toDate);
            default: return Exports.monthly(repo, year, month);
        }
    }

    private void export(String format) {
        // Clears any earlier success or error card before the new attempt.
        resultBox.removeAllViews();
        progress.setVisibility(View.VISIBLE);
        // The report is built on the calling thread before the worker starts. The worker only
        // writes it to disk.
        Exports.Report report = buildReport();
        // The kind is read here too, so a chip tapped during the export doesn't rename the file.
        String reportKind = kind;

        new Thread(() -> {
            File out = null;
            String error = null;
            try {
                File dir = ExportProvider.exportsDir(act);
                // The file name joins a fixed prefix, the stamp, the report kind and the format as
                // the extension, for example "mahfazti-<stamp>-month.pdf".
                String fileName = "mahfazti-" + Exports.fileStamp() + "-" + reportKind + "." + format;
                out = new File(dir, fileName);
                if ("pdf".equals(format)) {
                    PdfWriter.write(act, report, out);
                } else {
                    // try-with-resources closes the stream even when writeXlsx throws, and the
                    // exception then reaches the catch below.
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        Exports.writeXlsx(report, fos);
                    }
                }
                // A writer that returns without error but leaves no file or an empty file is still
                // reported as a failure, with out cleared.
                if (!out.exists() || out.length() == 0) {
                    error = "الملف لم يُكتب بشكل صحيح";
                    out = null;
                }
            } catch (Exception e) {
                // Reported to the user on the UI thread below.
                error = e.getClass().getSimpleName() + ": " + e.getMessage();
                out = null;
            }
            // Final copies are needed because the UI-thread lambda can only capture effectively
            // final locals.
            final File result = out;
            final String message = error;
            act.runOnUiThread(() -> {
                progress.setVisibility(View.GONE);
                // Success needs both no error message and a file. Any other combination shows the
                // error card, with a generic message when none was set.
                if (message == null && result != null) {
                    showSuccess(result, format);
                } else {
                    showError(message == null ? "تعذّر إنشاء الملف" : message);
                }
            });
        }).start();
    }

    private void showError(String message) {
        LinearLayout card = Ui.card(act);
        card.addView(Ui.text(act, "فشل التصدير", 14, R.attr.c_expense, true));
        card.addView(Ui.text(act, message, 12.5f, R.attr.c_text, false));
        card.addView(caption("جرّب مرة أخرى، أو صدّر تقريرًا آخر. لم يُنشأ أي ملف."));
        resultBox.addView(card);
    }

    private void showSuccess(File file, String format) {
        LinearLayout card = Ui.card(act);
        card.addView(Ui.text(act, "تم إنشاء الملف", 14, R.attr.c_income, true));
        card.addView(Ui.text(act, file.getName(), 12.5f, R.attr.c_text, true));
        // Integer division gives whole KiB, so a 1500-byte file shows as 1 and a file under 1024
        // bytes shows as 0.
        card.addView(caption("الحجم: " + (file.length() / 1024) + " كيلوبايت · "
                + ("pdf".equals(format) ? "PDF" : "XLSX") + " · " + file.getParent()));
        LinearLayout actions = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView open = Ui.button(act, "فتح", R.drawable.bg_btn_primary, R.attr.c_on_primary);
        open.setOnClickListener(v -> openFile(file, format, false));
        actions.addView(open, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView share = Ui.button(act, "مشاركة", R.drawable.bg_btn_ghost, R.attr.c_text);
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        shareParams.setMarginStart(Ui.dp(act, 8));
        share.setOnClickListener(v -> openFile(file, format, true));
        actions.addView(share, shareParams);
        Ui.margin(actions, 0, 10, 0, 0);
        card.addView(actions);
        resultBox.addView(card);
    }

    private void openFile(File file, String format, boolean share) {
        // The file is handed out through ExportProvider's content URI rather than as a raw file
        // path.
        Uri uri = ExportProvider.uriFor(file);
        String mime = "pdf".equals(format) ? "application/pdf"
                : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        Intent intent;
        if (share) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "تقرير محفظتي");
            intent.setType(mime);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
        }
        // Grants the receiving app read access to the content URI for this intent. Without it, the
        // other app could not read the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            act.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Ui.toast(act, "مفيش تطبيق مثبّت يفتح النوع ده. الملف محفوظ في: " + file.getName());
        } catch (RuntimeException e) {
            Ui.toast(act, "تعذّر فتح الملف: " + e.getMessage());
        }
    }
}
