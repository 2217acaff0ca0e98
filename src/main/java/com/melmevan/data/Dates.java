/*
 * Converts between epoch-millisecond timestamps and local dates in one captured time zone, and
 * formats them as Arabic or numeric text. Month bounds come back as half-open millisecond ranges.
 * The schedule helpers step and occurrence move dates by daily, weekly, monthly or yearly periods,
 * clamping day numbers that a shorter month lacks.
 */
package com.melmevan.data;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Local-date math in the device's time zone; timestamps are epoch millis. */
public final class Dates {
    /**
     * Read once when the class loads, so a later change to the device zone is not picked up by
     * these methods.
     */
    public static final ZoneId ZONE = ZoneId.systemDefault();
    private static final String[] AR_MONTHS = {
        "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
    };
    /**
     * Starts at Sunday to match the % 7 index in dayName.
     */
    private static final String[] AR_DAYS = {
        "الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"
    };

    private Dates() {}

    public static long startOfDay(LocalDate date) {
        // When midnight falls in a daylight-saving gap, java.time picks the first valid instant of
        // the day.
        return date.atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    public static LocalDate toLocalDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate();
    }

    public static LocalDate today() { return LocalDate.now(ZONE); }

    public static long todayStart() { return startOfDay(today()); }

    public static String monthName(int month) {
        // Months outside 1 to 12 give an empty name rather than throwing.
        return (month < 1 || month > 12) ? "" : AR_MONTHS[month - 1];
    }

    public static String dayName(LocalDate date) {
        // getValue runs from Monday 1 to Sunday 7, so % 7 sends Sunday to 0 and Monday to 1.
        return AR_DAYS[date.getDayOfWeek().getValue() % 7];
    }

    public static String longDate(long millis) {
        LocalDate date = toLocalDate(millis);
        return date.getDayOfMonth() + " " + monthName(date.getMonthValue()) + " " + date.getYear();
    }

    public static String shortDate(long millis) {
        LocalDate date = toLocalDate(millis);
        return String.format(Locale.US, "%04d/%02d/%02d", date.getYear(),
            date.getMonthValue(), date.getDayOfMonth());
    }

    public static String isoDate(long millis) { return toLocalDate(millis).format(DateTimeFormatter.ISO_LOCAL_DATE); }

    public static String monthTitle(int year, int month) { return monthName(month) + " " + year; }

    public static long monthStart(int year, int month) { return startOfDay(LocalDate.of(year, month, 1)); }

    public static long monthEndExclusive(int year, int month) {
        // The end is the first instant of the next month, so ranges include the start and exclude
        // the end; month 12 rolls into month 1 of the following year.
        return startOfDay(LocalDate.of(year, month, 1).plusMonths(1));
    }

    public static String relativeDay(long millis) {
        LocalDate day = toLocalDate(millis), now = today();
        if (day.equals(now)) return "اليوم";
        if (day.equals(now.minusDays(1))) return "أمس";
        if (day.equals(now.plusDays(1))) return "غدًا";
        return longDate(millis);
    }

    /** Advances a date by one schedule period, clamping month ends. */
    public static LocalDate step(LocalDate date, String frequency, int interval) {
        // An interval below 1 counts as 1. frequency must not be null, because a switch on a null
        // String throws, and an unrecognised frequency is treated as monthly.
        int every = Math.max(1, interval);
        switch (frequency) {
            case "daily": return date.plusDays(every);
            case "weekly": return date.plusWeeks(every);
            case "monthly": return addMonthsClamped(date, every);
            case "yearly": return addMonthsClamped(date, every * 12);
            default: return date.plusMonths(every);
        }
    }

    public static LocalDate addMonthsClamped(LocalDate date, int months) {
        int day = date.getDayOfMonth();
        // Example: day 31 of month 1 plus one month moves to day 1 of month 2, then clamps to day
        // 28, or 29 in a leap year.
        LocalDate moved = date.withDayOfMonth(1).plusMonths(months);
        return moved.withDayOfMonth(Math.min(day, moved.lengthOfMonth()));
    }

    /** Occurrence N (0-based) of a schedule anchored at its start date — no drift. */
    public static LocalDate occurrence(LocalDate start, String frequency, int interval, int index) {
        // Each occurrence is computed from start rather than from the previous one, and an index
        // below 0 reads as 0. A monthly schedule from day 31 of month 1 gives day 31 of month 3 at
        // index 2, where two calls to step would give day 28 or 29.
        int every = Math.max(1, interval), n = Math.max(0, index);
        switch (frequency) {
            case "daily": return start.plusDays((long) n * every);
            case "weekly": return start.plusWeeks((long) n * every);
            case "yearly": return addMonthsClamped(start, n * 12 * every);
            default: return addMonthsClamped(start, n * every);
        }
    }

    public static long now() { return System.currentTimeMillis(); }

    /** Stable "YYYY-MM" key for a month. */
    public static String monthKey(int year, int month) {
        return String.format(Locale.US, "%04d-%02d", year, month);
    }

    public static LocalDateTime toLocalDateTime(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDateTime();
    }
}
