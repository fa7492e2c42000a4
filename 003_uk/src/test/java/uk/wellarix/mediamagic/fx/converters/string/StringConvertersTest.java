/*
 * Checks the text-to-text converters, which must run under a fixed default locale and time zone,
 * so each test sets these and restores them in finally.
 */
package uk.wellarix.mediamagic.fx.converters.string;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class StringConvertersTest {

    @Test
    void currencyTextIsNormalisedAndFormatted() {
        Locale saved = Locale.getDefault();
        // The currency symbol and grouping come from the default locale, so the UK locale is set
        // here and then restored.
        Locale.setDefault(Locale.UK);
        try {
            CurrencyStringConverter c = new CurrencyStringConverter();
            // Currency text is stripped of symbol and grouping and stored with three decimals.
            assertEquals("1234.500", c.fromString("£1,234.50"));
            assertEquals("£1,234.50", c.toString(c.fromString("£1,234.50")));
            // Arithmetic again runs left to right: (10+5)*2 = 30.
            assertEquals("30.000", c.fromString("10+5*2"));
            assertEquals("", c.toString(""));
            // Text that does not parse gives null rather than an exception.
            assertNull(c.fromString("ten pounds"));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    void utcShopTimesShowInTheLocalZone() {
        Locale savedLocale = Locale.getDefault();
        TimeZone savedZone = TimeZone.getDefault();
        Locale.setDefault(Locale.UK);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            DateStringConverter c = new DateStringConverter();
            // Stored text is taken as UTC and shown in the local zone: in March London matches
            // UTC, while a July value shows an hour later under summer time.
            assertEquals("05-Mar-2024 14:30:00", c.toString("2024-03-05 14:30:00"));
            assertEquals("01-Jul-2024 13:00:00", c.toString("2024-07-01 12:00:00"));
            // fromString returns the stored form unchanged.
            assertEquals("2024-07-01 12:00:00", c.fromString("2024-07-01 12:00:00"));
        } finally {
            Locale.setDefault(savedLocale);
            TimeZone.setDefault(savedZone);
        }
    }
}
