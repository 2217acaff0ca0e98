/*
 * Converts between user-typed amounts and long minor units with two decimals, and formats minor
 * units back for display. Parsing first maps Arabic-Indic digits and separators to ASCII, strips
 * grouping commas and spaces, keeps only digits, point and minus, then rounds through BigDecimal
 * half-up. Formatting always uses Latin digits, comma grouping and two decimals, and adds the sign
 * by hand. Currency codes map to display symbols, with a fallback to the EGP symbol.
 */
package com.melmevan.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Money handling. Amounts are stored as integer minor units with two
 * decimals (EGP -> piastres). Input is rounded half-up to two decimals.
 */
public final class Money {

    /** Number of decimal places in stored amounts. */
    public static final int SCALE = 2;

    /**
     * Static helpers only; no instances.
     */
    private Money() {}

    /** Normalise Arabic-Indic digits and separators to ASCII. */
    private static String normalizeDigits(String s) {
        // Maps each digit range onto '0'..'9' by offset and passes every other character through,
        // so the output is as long as the input.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            else if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + (c - '\u06F0'));
            else if (c == '\u066B') c = '.';   // decimal separator
            else if (c == '\u066C' || c == '\u060C') c = ',';
            else if (c == '\u2212') c = '-';
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Parse user input to minor units. Accepts "1234", "1,234.50",
     * "1234.5", ".50", Arabic digits, spaces. Throws on malformed input.
     */
    public static long parse(String input) {
        if (input == null) throw new IllegalArgumentException("empty");
        String s = normalizeDigits(input).trim();
        if (s.isEmpty()) throw new IllegalArgumentException("empty");
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Commas are dropped wherever they occur, so "1,2,3" parses as 123; group positions
            // are not checked.
            if (c == ',' || c == ' ' || c == '\u00A0') continue; // thousands sep / spaces
            if ((c >= '0' && c <= '9') || c == '.' || c == '-') {
                clean.append(c);
            } else {
                throw new IllegalArgumentException("bad_char");
            }
        }
        String num = clean.toString();
        // Input made only of a sign and/or point is rejected as empty before BigDecimal sees it.
        if (num.isEmpty() || num.equals("-") || num.equals(".") || num.equals("-.")) {
            throw new IllegalArgumentException("empty");
        }
        BigDecimal bd;
        try {
            // Forms such as "1.2.3", "--5" or "5-" survive the filter but fail here as bad_number.
            bd = new BigDecimal(num);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad_number");
        }
        // Example: "1,234.567" is cleaned to "1234.567", rounded to 1234.57, then moved to 123457
        // minor units.
        bd = bd.setScale(SCALE, RoundingMode.HALF_UP);
        // Values beyond long range throw ArithmeticException here, not IllegalArgumentException.
        return bd.movePointRight(SCALE).longValueExact();
    }

    /** Lenient parse used where a bad value should fall back to zero. */
    public static long parseOrZero(String input) {
        // Catching RuntimeException covers parse errors and overflow alike, so both return 0.
        try { return parse(input); } catch (RuntimeException e) { return 0; }
    }

    private static DecimalFormat df(boolean grouping) {
        // A fresh formatter is built on every call, so no DecimalFormat instance is shared between
        // callers.
        DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.US); // always Latn digits + Latn separators
        sym.setGroupingSeparator(',');
        sym.setDecimalSeparator('.');
        DecimalFormat f = new DecimalFormat(grouping ? "#,##0.00" : "0.00", sym);
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f;
    }

    /** Plain number with Latn digits, comma grouping, always 2 decimals. */
    public static String plain(long minor) {
        // Formats the absolute value and prefixes the minus by hand: -123450 becomes "-1,234.50".
        boolean neg = minor < 0;
        long a = Math.abs(minor);
        BigDecimal bd = new BigDecimal(a).movePointLeft(SCALE);
        return (neg ? "-" : "") + df(true).format(bd);
    }

    /** "1,234.50 ج.م" style with currency symbol. */
    public static String format(long minor, String currencyCode) {
        return plain(minor) + " " + symbol(currencyCode);
    }

    /** Signed version for deltas: "+1,234.50" / "-800.00". */
    public static String formatSigned(long minor, String currencyCode) {
        String base = format(minor, currencyCode);
        // Zero gets no sign, so 0 formats without a leading plus.
        if (minor > 0) return "+" + base;
        return base; // negative already carries '-'
    }

    public static String symbol(String code) {
        if (code == null) return "ج.م";
        // Null, empty or blank codes give the EGP symbol; unknown codes come back trimmed and
        // upper-cased, e.g. " jpy " gives "JPY".
        switch (code.trim().toUpperCase(Locale.US)) {
            case "EGP": return "ج.م";
            case "SAR": return "ر.س";
            case "AED": return "د.إ";
            case "USD": return "$";
            case "EUR": return "€";
            case "GBP": return "£";
            case "KWD": return "د.ك";
            case "QAR": return "ر.ق";
            case "":    return "ج.م";
            default:    return code.trim().toUpperCase(Locale.US);
        }
    }

    /** What the edit field should show: Latn digits, 2 decimals, no grouping. */
    public static String editText(long minor) {
        // Strips the grouping from plain(), e.g. -123450 becomes "-1234.50", which parse() accepts
        // back unchanged.
        return plain(minor).replace(",", "");
    }

    public static long abs(long minor) { return minor < 0 ? -minor : minor; }

    public static boolean isPositive(long minor) { return minor > 0; }
}
