/*
 * Checks the field converters and input filters by formatting sample values, reading the text back
 * and comparing. Most cases go through roundTrip, so a converter passes only if its own output
 * parses to the value that went in. The tests cover numbers with grouping and inline arithmetic,
 * currency, dates, times, intervals, units, check digits and named values, then bad input and the
 * keystroke filters. The filter test builds its text fields inside FxToolkit.call.
 */
package uk.wellarix.mediamagic.fx.converters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalTime;
import java.time.Month;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.function.UnaryOperator;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

import jakarta.mail.internet.InternetAddress;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.fx.misc.BiMap;

class ConvertersTest {

    /**
     * Asserts the formatted text first and only then parses that same text, so a caller's
     * comparison on the returned value proves both directions at once.
     */
    private static <T> T roundTrip(StringConverter<T> c, T value, String text) {
        assertEquals(text, c.toString(value));
        return c.fromString(text);
    }

    @Test
    void numbersReadGroupingAndArithmetic() {
        // Output carries a thousands separator, and parsing must accept it back.
        assertEquals(1234, roundTrip(new IntegerConverter(), 1234, "1,234"));
        assertEquals(36, new IntegerConverter().fromString("12*3"));
        // Two arguments are given to the converter, and the parsed value here comes back with
        // three decimals as 1234.500. compareTo is used because BigDecimal.equals also compares
        // scale and would fail against 1234.5.
        assertEquals(0, new BigDecimal("1234.500").compareTo(roundTrip(new BigDecimalConverter(11, 3), new BigDecimal("1234.5"), "1,234.5")));
        // Arithmetic is read strictly left to right with no operator precedence: 10-5=5, 5/2=2.5,
        // 2.5*3=7.5, which is then shown to three places as 7.500. With precedence the answer
        // would have been 2.5.
        assertEquals(new BigDecimal("7.500"), new BigDecimalConverter(11, 3).fromString("10-5/2*3"));
        StringConverter<Integer> range = NumberConverter.forIntegerRange(new IntegerConverter(), 1, 10);
        // Out-of-range input is clamped rather than rejected: 99 becomes the upper bound 10 and -4
        // becomes the lower bound 1, while 5 passes through.
        assertEquals(List.of(10, 1, 5), List.of(range.fromString("99"), range.fromString("-4"), range.fromString("5")));
        assertEquals(0, new BigDecimal("0.2255").compareTo(roundTrip(new PercentConverter(), new BigDecimal("0.2255"), "22.55%")));
        assertEquals(0.125, roundTrip(new PercentDoubleConverter(), 0.125, "12.5%"));
        // Empty text gives the default passed to the constructor instead of failing.
        assertEquals(0.5, new PercentDoubleConverter(0.5).fromString(""));
        // A quarter is shown as the fraction "1/4", but 2.5 on the next line stays decimal, and
        // both forms parse back.
        assertEquals(0, new BigDecimal("0.25").compareTo(roundTrip(new RationalConverter(), new BigDecimal("0.25"), "1/4")));
        assertEquals(0, new BigDecimal("2.5").compareTo(roundTrip(new RationalConverter(), new BigDecimal("2.5"), "2.5")));
    }

    @Test
    void currencyFormatsParsesAndEvaluates() {
        CurrencyConverter gbp = new CurrencyConverter(Currency.getInstance("GBP"), 11, 2);
        assertEquals(new BigDecimal("1234.50"), roundTrip(gbp, new BigDecimal("1234.5"), "£1,234.50"));
        // Same left-to-right reading as above: 10+5=15, then 15*2=30, given two decimals as 30.00.
        assertEquals(new BigDecimal("30.00"), gbp.fromString("10+5*2"));
        assertEquals(new BigDecimal("-5.00"), gbp.fromString("-5"));
        // Negate shows the value with its sign flipped and flips it again on parsing, so 5.00 is
        // displayed as "-£5.00" and reads back as 5.00.
        assertEquals(new BigDecimal("5.00"), roundTrip(new CurrencyConverter.Negate(), new BigDecimal("5.00"), "-£5.00"));
        // The accounts style brackets negatives instead of using a minus sign, and the next line
        // shows it writes zero as "--".
        assertEquals(new BigDecimal("-5.00"), roundTrip(CurrencyConverter.forAccounts(), new BigDecimal("-5"), "(£5.00)"));
        assertEquals("--", CurrencyConverter.forAccounts().toString(BigDecimal.ZERO));
        // Changing the currency on an existing converter affects later formatting on that same
        // instance.
        gbp.setCurrency(Currency.getInstance("EUR"));
        assertEquals("€2.00", gbp.toString(new BigDecimal("2")));
    }

    @Test
    void datesAndTimesRoundTrip() {
        java.sql.Date d = java.sql.Date.valueOf("2024-03-05");
        // Dates are shown as day, abbreviated month and year, and the next line shows the ISO form
        // is also accepted on input.
        assertEquals(d, roundTrip(new DateConverter(), d, "05-Mar-2024"));
        assertEquals(d, new DateConverter().fromString("2024-03-05"));
        java.util.Date dt = Timestamp.valueOf("2024-03-05 14:30:15");
        assertEquals(dt.getTime(), roundTrip(new DateTimeConverter(), dt, "05-Mar-2024 14:30:15").getTime());
        Timestamp ts = Timestamp.valueOf("2024-03-05 14:30:15");
        assertEquals(ts, roundTrip(new TimestampConverter(), ts, "05-Mar-2024 14:30:15"));
        // A day/month/year form with slashes is accepted as an alternative input for timestamps.
        assertEquals(ts, new TimestampConverter().fromString("05/03/2024 14:30:15"));
        assertEquals(Time.valueOf("14:30:15"), roundTrip(new TimeConverter(), Time.valueOf("14:30:15"), "14:30:15"));
        // The time is always shown with seconds, and the next line shows input without seconds is
        // still accepted.
        assertEquals(LocalTime.of(14, 30), roundTrip(new LocalTimeConverter(), LocalTime.of(14, 30), "14:30:00"));
        assertEquals(LocalTime.of(9, 5), new LocalTimeConverter().fromString("09:05"));
        long span = 93_784_005L;
        // Worked total: 1 d = 86,400,000 ms, 2 h = 7,200,000, 3 m = 180,000, 4 s = 4,000, plus 5
        // ms, giving 93,784,005. Each unit is written as a number, a space and a unit letter.
        assertEquals(span, roundTrip(new IntervalConverter(), span, "1 d 2 h 3 m 4 s 5 ms"));
        // The compact form with no spaces also parses: 90 minutes × 60,000 ms = 5,400,000.
        assertEquals(5_400_000L, new IntervalConverter().fromString("1h30m"));
    }

    @Test
    void dateOnlyAndAccountsConvertersReadBackWhatTheyShow() {
        Timestamp day = Timestamp.valueOf("2024-03-05 00:00:00");
        // The forDate variants show only the day, and that day reads back as a timestamp at
        // midnight.
        assertEquals(day, roundTrip(TimestampConverter.forDate(), day, "05-Mar-2024"));
        assertEquals(day.getTime(), roundTrip(DateTimeConverter.forDate(), day, "05-Mar-2024").getTime());
        assertEquals(0, BigDecimal.ZERO.compareTo(roundTrip(CurrencyConverter.forAccounts(), BigDecimal.ZERO, "--")));
    }

    @Test
    void unitsScaleTheirSuffix() {
        // Lengths are held as whole millimetres, and the suffix follows the size: 15 → "15mm", 150
        // → "15.0cm", 1500 → "1.5m".
        LengthConverter length = new LengthConverter();
        assertEquals(15, roundTrip(length, 15, "15mm"));
        assertEquals(150, roundTrip(length, 150, "15.0cm"));
        assertEquals(1500, roundTrip(length, 1500, "1.5m"));
        // A negative length is read as 0.
        assertEquals(0, length.fromString("-3cm"));
        VolumeConverter volume = new VolumeConverter();
        // Volumes are whole cubic centimetres shown with a plain "cm" or "m" suffix: 20,000 /
        // 1,000,000 = 0.02, shown as "0.02m".
        assertEquals(500, roundTrip(volume, 500, "500cm"));
        assertEquals(20000, roundTrip(volume, 20000, "0.02m"));
        WeightConverter weight = new WeightConverter();
        assertEquals(500, roundTrip(weight, 500, "500g"));
        assertEquals(2500, roundTrip(weight, 2500, "2.5kg"));
        // Grams scale up to tonnes: 6,000,000 g is shown as "6t".
        assertEquals(6_000_000, roundTrip(weight, 6_000_000, "6t"));
        // Pounds are accepted on input and turned into whole grams: 2 × about 453.6 g gives 907.
        assertEquals(907, weight.fromString("2lbs"));
    }

    @Test
    void checkDigitsAreAddedAndChecked() {
        assertEquals("400638133393", roundTrip(new EAN13Converter(), "400638133393", "4006381333931"));
        assertEquals("4006381333931", EAN13Converter.addEAN13CheckDigit("400638133393"));
        VerhoeffConverter v = new VerhoeffConverter();
        // A bare number gains "/" plus its check digit, an already checked string passes
        // unchanged, and a wrong check digit gives null.
        assertEquals("236/3", v.fromString("236"));
        assertEquals("236/3", v.fromString("236/3"));
        assertNull(v.fromString("236/4"));
        VerhoeffNumberConverter vn = new VerhoeffNumberConverter();
        // The numeric variant insists on the check suffix, so the bare "236" is refused with null.
        assertEquals(236L, roundTrip(vn, 236, "236/3").longValue());
        assertNull(vn.fromString("236"));
        CheckStringConverter check = new CheckStringConverter();
        // Reading an already armored string must return it unchanged, so applying the converter
        // twice is harmless.
        String armored = check.fromString("12345");
        assertEquals(armored, check.fromString(armored));
    }

    enum Colour { DARK_RED, BLUE }

    @Test
    void namedValuesRoundTrip() throws Exception {
        InternetAddress a = new EmailAddressConverter().fromString("Bob Smith <bob@example.com>");
        assertEquals("bob@example.com", a.getAddress());
        assertEquals("Bob Smith <bob@example.com>", new EmailAddressConverter().toString(a));
        // An underscore in a constant name is shown as a space and read back to the same constant.
        assertEquals(Colour.DARK_RED, roundTrip(new EnumConverter<>(Colour.class), Colour.DARK_RED, "DARK RED"));
        // The key function maps each constant to a number, and the constant whose key equals the
        // argument is returned. 13 matches no month, so the result is null.
        assertEquals(Month.OCTOBER, EnumConverter.valueOf(10, Month.class, Month::getValue));
        assertNull(EnumConverter.valueOf(13, Month.class, Month::getValue));
        // The list is split on commas with the surrounding spaces trimmed, while a space inside an
        // item is kept.
        assertEquals(List.of("a", "b c", "d"), roundTrip(new ListOfStringConverter(), Arrays.asList("a", "b c", "d"), "a, b c, d"));
        // Empty text gives an empty list, not null.
        assertEquals(List.of(), new ListOfStringConverter().fromString(""));
        BiMap<Integer, String> map = new BiMap<>();
        map.put(1, "One");
        map.put(2, "Two");
        MapConverter<Integer> mc = new MapConverter<>(map);
        assertEquals(2, roundTrip(mc, 2, "Two"));
        // A key missing from the map is shown as its own string form, while unknown text on the
        // reverse path gives null.
        assertEquals("3", mc.toString(3));
        assertNull(mc.fromString("Three"));
        // Each word is capitalised, including the letter after an apostrophe or a hyphen, and the
        // rest is lowered.
        assertEquals("John O'Neil-Smith", new MixedStringConverter<>().toString("JOHN o'NEIL-smith"));
        // A null value shows the text passed to the constructor.
        assertEquals("none", new MixedStringConverter<>("none").toString(null));
        assertEquals("November", new MixedStringConverter<Month>().toString(Month.NOVEMBER));
    }

    @Test
    void badInputIsRejected() {
        // Parse failures surface as RuntimeException or a subclass, not as checked exceptions.
        assertThrows(RuntimeException.class, () -> new IntegerConverter().fromString("abc"));
        assertThrows(RuntimeException.class, () -> new BigDecimalConverter(11, 2).fromString("12..5"));
        assertThrows(RuntimeException.class, () -> new PercentConverter().fromString("x%"));
        assertThrows(RuntimeException.class, () -> new CurrencyConverter(Currency.getInstance("GBP"), 11, 2).fromString("ten"));
        // An impossible day with trailing junk is rejected, and the underlying ParseException is
        // kept as the cause.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new DateConverter().fromString("31-Feb-2024x"));
        assertInstanceOf(ParseException.class, e.getCause());
        assertThrows(RuntimeException.class, () -> new DateConverter().fromString(""));
        // A timestamp without a time part is rejected.
        assertThrows(RuntimeException.class, () -> new TimestampConverter().fromString("05-Mar-2024"));
        // An unknown unit word such as "weeks" raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new IntervalConverter().fromString("2 weeks"));
        // A unit with no number in front fails in number parsing.
        assertThrows(NumberFormatException.class, () -> new WeightConverter().fromString("kg"));
        // Eight digits are too short for the 13-digit check, so this input is rejected.
        assertThrows(RuntimeException.class, () -> new EAN13Converter().fromString("40063813"));
        assertNull(new VerhoeffConverter().fromString("12a"));
        String armored = new CheckStringConverter().fromString("12345");
        // "12345/" is six characters, so charAt(6) is the check digit. Adding 1 modulo 10 always
        // gives a different digit, which makes this a string with a wrong check that must read as
        // null.
        assertNull(new CheckStringConverter().fromString("12345/" + (armored.charAt(6) - '0' + 1) % 10));
        e = assertThrows(RuntimeException.class, () -> new EmailAddressConverter().fromString("bob@"));
        assertInstanceOf(ParseException.class, e.getCause());
        assertThrows(IllegalArgumentException.class, () -> new EnumConverter<>(Colour.class).fromString("GREEN"));
        // This converter only formats, so parsing is unsupported.
        assertThrows(UnsupportedOperationException.class, () -> new MixedStringConverter<>().fromString("x"));
        // Unlike a date, empty interval text reads as null instead of throwing.
        assertNull(new IntervalConverter().fromString(""));
    }

    @Test
    void filtersShapeWhatIsTyped() throws Exception {
        // Each entry is the text left after typing the pieces one by one. The numeric filter keeps
        // digits, the point and operators but drops "x" and "£". Upper-casing changes letters to
        // capitals, while the email filter lowers them. width(4) refuses the fifth character, and
        // the percent filter drops the letter but keeps "%".
        assertEquals(List.of("12.5+3", "ABC", "abc", "1234", "50%"), FxToolkit.call(() -> List.of(
                typed(Filters.numeric(), "12", "x", ".5", "+3", "£"),
                typed(Filters.toUpperCase(), "a", "bc"),
                typed(Filters.emailAddress(), "A", "Bc"),
                typed(Filters.width(4), "12", "34", "5"),
                typed(Filters.percent(), "50", "a", "%"))));
    }

    /**
     * Each key is appended separately, so each one reaches the filter as its own change, as typing
     * would.
     */
    private static String typed(UnaryOperator<TextFormatter.Change> filter, String... keys) {
        TextField field = Filters.of(new TextFormatter<>(filter), 10);
        for (String k : keys) {
            field.appendText(k);
        }
        return field.getText();
    }
}
