/*
 * Pins Money.parse and parseOrZero. Bad input must fail with a specific reason. Arabic-Indic
 * digits and separators, grouping commas, a third decimal and a leading point must parse to
 * hundredths.
 */
package com.melmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melmevan.data.Money;

import org.junit.Test;

/** Money.parse, which every amount field rests on. */
public class MoneyTest {
    @Test public void badInputIsRefusedWithItsReason() {
        // Each pair is an input and the reason parse must give for refusing it.
        String[][] cases = {{null, "empty"}, {"", "empty"}, {"  ", "empty"}, {"-", "empty"}, {".", "empty"},
                {"12a", "bad_char"}, {"5$", "bad_char"}, {"1.2.3", "bad_number"}, {"--5", "bad_number"}, {"5-", "bad_number"}};
        for (String[] c : cases) {
            try { Money.parse(c[0]); fail(c[0]); }
            catch (IllegalArgumentException e) { assertEquals(c[0], c[1], e.getMessage()); }
        }
        // Overflowing digits and letters both fall back to 0 in parseOrZero.
        assertEquals(0, Money.parseOrZero("99999999999999999999"));
        assertEquals(0, Money.parseOrZero("abc"));
    }

    @Test public void arabicDigitsGroupingAndRounding() {
        // Arabic-Indic digits, with the Arabic thousands and decimal marks, give 1234.5, stored as
        // 123,450 hundredths.
        assertEquals(123_450, Money.parse("١٬٢٣٤٫٥"));
        // Surrounding spaces are ignored, and the third decimal rounds: 1,234.567 becomes 123,457.
        assertEquals(123_457, Money.parse(" 1,234.567 "));
        assertEquals(50, Money.parse(".5"));
        // editText output of a negative amount must parse back to the same value.
        assertEquals(-123_450, Money.parse(Money.editText(-123_450)));
    }
}
