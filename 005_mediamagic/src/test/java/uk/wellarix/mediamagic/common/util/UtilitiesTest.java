/*
 * Checks the shared utility classes against fixed inputs and expected outputs. It covers GS1 and
 * EAN-13 barcode data, country codes, Markdown conversion, Jaro-Winkler similarity, MagicMath
 * helpers, currency parsing with arithmetic, checksum armouring, CSV lines, string and array
 * helpers, list specifications and colour conversions. No test depends on another or on any shared
 * state.
 */
package uk.wellarix.mediamagic.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.common.util.GS1.AI;
import uk.wellarix.mediamagic.core.utils.ColorDiscroma;
import uk.wellarix.mediamagic.core.utils.JaroWinklerDistance;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.utils.MathEval;
import uk.wellarix.mediamagic.core.utils.Strings;

class UtilitiesTest {

    @Test
    void gs1ParseAndBuild() {
        LocalDate bbd = LocalDate.of(2024, 9, 30);
        String code = GS1.build(AI.GTIN, "05027519006205", AI.BATCH_LOT, "H99", AI.BEST_BEFORE, bbd);
        assertEquals("010502751900620510H99\u001d15240930", code);
        // getBatchNo reads the GTIN, date and batch back out of the built code.
        assertEquals(new GS1.GS1BatchNo("05027519006205", bbd, "H99"), GS1.getBatchNo(code).get());
        assertEquals("01050275190062051524093010H9940N", GS1.toGS1("05027519006205", "H9940N", bbd));

        // The pallet code holds an SSCC made from the prefix and serial, padded with zeros, along
        // with the count, unit load, GTIN and batch. getCode128Data reads all of them back.
        String pallet = GS1.toGS1Pallet("5012345", "123", "05027519006205", "H99", bbd, 40);
        GS1 parsed = GS1.getCode128Data(pallet);
        assertEquals("050123450000001234", parsed.get(AI.SSCC));
        assertEquals(40, parsed.getInt(AI.COUNT).get());
        assertEquals("123", parsed.get(AI.UNITLOAD));
        assertEquals("H99", GS1.get(AI.BATCH_LOT, pallet).get());
        // format prints each chosen AI in parentheses, followed by its value.
        assertEquals("(01)05027519006205(10)H99", GS1.format(pallet, AI.GTIN, AI.BATCH_LOT));

        // The first digit sets the scale: 3 gives grams as written, and 2 multiplies by 10, so
        // 1234 becomes 12340.
        assertEquals(1234, GS1.parseWeightInGrams("3001234"));
        assertEquals(12340, GS1.parseWeightInGrams("2001234"));
        // isGS1 accepts a full 14-digit GTIN after its AI and rejects a shorter one. parse returns
        // empty for a string holding only a batch.
        assertTrue(GS1.isGS1("0105027519006205"));
        assertFalse(GS1.isGS1("0112345"));
        assertTrue(GS1.parse("10H99").isEmpty());
        // A trailing incomplete AI, and a GTIN of 13 digits, both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GS1.getCode128Data("0105027519006205991"));
        assertThrows(IllegalArgumentException.class, () -> GS1.build(AI.GTIN, "0502751900620"));
    }

    @Test
    void ean13CheckDigitAndEncoding() {
        // With standard EAN-13 weights of 1 and 3 in turn, 400638133393 sums to 89, so the check
        // digit is (10 - 9) = 1.
        assertEquals("4006381333931", EAN13.addEAN13CheckDigit("400638133393"));
        assertEquals("5000143918755", EAN13.addEAN13CheckDigit("500014391875"));
        // encodeEAN returns all thirteen digits, including the computed check digit. An input of
        // 11 digits, or one containing a letter, throws.
        int[] digits = EAN13.encodeEAN("400638133393");
        assertArrayEquals(new int[] { 4, 0, 0, 6, 3, 8, 1, 3, 3, 3, 9, 3, 1 }, digits);
        assertThrows(IllegalArgumentException.class, () -> EAN13.addEAN13CheckDigit("40063813339"));
        assertThrows(IllegalArgumentException.class, () -> EAN13.encodeEAN("4006A"));

        EAN13 ean = new EAN13();
        StringBuilder left = new StringBuilder();
        for (int pos = 1; pos <= 6; pos++) {
            // The first digit selects the parity of each left-hand position from 1 to 6. Each
            // encoding is a 7-character bar pattern, and right-hand digits use a separate table.
            left.append(ean.getLeftEncoding(digits[pos], ean.getParity(digits[0], pos)));
        }
        assertEquals("0001101" + "0100111" + "0101111" + "0111101" + "0001001" + "0110011", left.toString());
        assertEquals("1110100", ean.getRightEncoding(9));
    }

    @Test
    void countryCodes() {
        // isLocal is true for GB and for null. An unknown code is returned as its own name, and
        // getCodeForCountryName reverses getCountryName.
        assertTrue(CountryCode.isLocal("GB"));
        assertTrue(CountryCode.isLocal(null));
        assertFalse(CountryCode.isLocal("IE"));
        assertTrue(CountryCode.exists("FR"));
        assertFalse(CountryCode.exists("XX"));
        assertEquals("XX", CountryCode.getCountryName("XX"));
        assertEquals("FR", CountryCode.getCodeForCountryName(CountryCode.getCountryName("FR")));
        // sortOnCountryName orders codes by country name, which is checked by comparing the names
        // against a plain sort of themselves.
        List<String> names = CountryCode.sortOnCountryName(new ArrayList<>(List.of("GB", "DE", "FR", "JP"))).stream()
                .map(CountryCode::getCountryName).toList();
        assertEquals(names.stream().sorted().toList(), names);
    }

    @Test
    void markdownToAndFromHtml() {
        // toHtml renders headings, bold text and links, and returns an empty string for null.
        // fromHtml writes an underlined heading and "*" bullets.
        assertEquals("<h1>Title</h1>\n<p>Some <strong>bold</strong> <a href=\"http://example.com\">link</a></p>\n",
                Markdown.toHtml().apply("# Title\n\nSome **bold** [link](http://example.com)"));
        assertEquals("", Markdown.toHtml().apply(null));
        assertEquals("Title\n=====\n\nSome **bold** and [link](http://example.com)\n\n* one\n",
                Markdown.fromHtml().apply("<h1>Title</h1><p>Some <strong>bold</strong> and <a href=\"http://example.com\">link</a></p><ul><li>one</li></ul>"));
        // getURL accepts an angle-bracketed URL or a Markdown link, and returns empty for blank
        // input.
        assertEquals("http://example.com/a", Markdown.getURL("<http://example.com/a>").get().toString());
        assertTrue(Markdown.getURL(" ").isEmpty());
        assertEquals("http://example.com/b", Markdown.getURL("[Site](http://example.com/b)").get().toString());
    }

    @Test
    void jaroWinklerSimilarity() {
        // Scores are compared to four decimal places. Two nulls score 1, one null scores 0, and
        // strings with no letters in common score 0.
        assertEquals(0.9611, JaroWinklerDistance.calculate("MARTHA", "MARHTA"), 1e-4);
        assertEquals(0.84, JaroWinklerDistance.calculate("DUANE", "DWAYNE"), 1e-4);
        assertEquals(0.8133, JaroWinklerDistance.calculate("DICKSONX", "DIXON"), 1e-4);
        assertEquals(1.0, JaroWinklerDistance.calculate(null, null));
        assertEquals(0.0, JaroWinklerDistance.calculate("abc", null));
        assertEquals(0.0, JaroWinklerDistance.calculate("frog", "cat"));
    }

    @Test
    void magicMath() {
        // round keeps the given number of decimal places. gp is (sale - cost) / sale: (100 - 60) /
        // 100 = 0.40. markup is (sale - cost) / cost: 40 / 60 = 0.67. Both keep the inputs' scale
        // of 2.
        assertEquals(3.142, MagicMath.round(3.14159, 3));
        assertEquals(new BigDecimal("0.40"), MagicMath.gp(new BigDecimal("60.00"), new BigDecimal("100.00")));
        assertEquals(new BigDecimal("0.67"), MagicMath.markup(new BigDecimal("60.00"), new BigDecimal("100.00")));
        // A zero sale price gives zero instead of a division error.
        assertEquals(BigDecimal.ZERO, MagicMath.gp(new BigDecimal("60.00"), BigDecimal.ZERO));
        assertEquals(0.4, MagicMath.gp((Number) 60, (Number) 100).doubleValue(), 1e-9);
        assertEquals(0, new BigDecimal("0.4").compareTo(MagicMath.gp(new BigDecimal("60"), new BigDecimal("100"))));
        assertEquals(0, new BigDecimal("0.5").compareTo(MagicMath.markup(new BigDecimal("100"), new BigDecimal("150"))));
        // dividePlusOne rounds the quotient up: 7 / 2 gives 4, and 6 / 2 stays 3.
        assertEquals(4, MagicMath.dividePlusOne(7, 2));
        assertEquals(3, MagicMath.dividePlusOne(6, 2));
        // Converting 2.7 to Integer truncates it to 2.
        assertEquals(2, MagicMath.convert(Integer.class, 2.7));
        // sha1Digest returns the raw digest bytes, which are turned into hex here for the
        // comparison.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                new java.math.BigInteger(1, MagicMath.sha1Digest("abc")).toString(16));
        // The second argument acts as a seed: the same seed gives the same 12 letters and digits.
        String random = MagicMath.getRandomString(12, 42);
        assertTrue(random.matches("[A-Za-z0-9]{12}"));
        assertEquals(random, MagicMath.getRandomString(12, 42));
        // random(3, 5) stays within 3 to 5, both ends included.
        int r = MagicMath.random(3, 5);
        assertTrue(r >= 3 && r <= 5);
    }

    @Test
    void currencyParseWithArithmetic() throws Exception {
        // stringToValue removes the symbol and grouping, evaluates any arithmetic and returns
        // three decimal places. Empty input gives null.
        assertEquals(new BigDecimal("1234.500"), MCurrency.stringToValue("GBP", "£1,234.5"));
        assertEquals(new BigDecimal("-3.200"), MCurrency.stringToValue("GBP", "-£3.2"));
        assertEquals(new BigDecimal("3.300"), MCurrency.stringToValue("GBP", "1.10+2.20"));
        assertEquals(new BigDecimal("-6.000"), MCurrency.stringToValue("GBP", "2*-3"));
        assertNull(MCurrency.stringToValue("GBP", ""));
        // valueToString adds the symbol and grouping and shows two decimal places.
        assertEquals("£1,234.50", MCurrency.valueToString("GBP", 1234.5));

        // Multiplication binds more tightly: 2 + 3 * 4 = 20. checkSyntax accepts a leading decimal
        // point but rejects a double point, a doubled operator and a trailing operator.
        assertEquals(20.0, MathEval.evaluateDouble("2+3*4"));
        assertEquals(new BigDecimal("3.30"), MathEval.evaluateBigDecimal(MathContext.DECIMAL64, "1.10+2.20"));
        assertTrue(MathEval.checkSyntax(".5*2"));
        assertFalse(MathEval.checkSyntax("2..3"));
        assertFalse(MathEval.checkSyntax("2**3"));
        assertFalse(MathEval.checkSyntax("2+"));
    }

    @Test
    void checkSums() {
        // armor drops characters that are neither letters nor digits, then appends "/" and a check
        // digit. Changing one letter makes isValid false, and a missing "/" makes it throw
        // NumberFormatException.
        String armored = CheckSumUtils.armor("ab-12 Z");
        assertEquals("ab12Z/9", armored);
        assertTrue(CheckSumUtils.isValid(armored));
        assertFalse(CheckSumUtils.isValid("ab12Y/9"));
        assertThrows(NumberFormatException.class, () -> CheckSumUtils.isValid("ab12Z9"));
    }

    @Test
    void csvParserKeepsTrailingEmptyField() {
        // A trailing comma produces a final empty field.
        assertArrayEquals(new String[] { "a", "b", "" }, new CSVParser().parseLine("a,b,"));
    }

    @Test
    void prettyNamesAndJaggedTranspose() {
        // prettyString turns underscores into spaces and capitalises each word, so a string of
        // underscores alone becomes empty. transpose fills the missing cells of a jagged array
        // with null.
        assertEquals("Unit Price", Strings.prettyString("unit_price"));
        assertEquals("", Strings.prettyString("__"));
        assertArrayEquals(new String[][] { { "a", "c" }, { "b", null } }, MArrays.transpose(new String[][] { { "a", "b" }, { "c" } }));
    }

    @Test
    void listSpecs() {
        // Each entry is padded with zeros to the given width. Numeric and letter ranges are
        // expanded, and blanks and empty entries are skipped. An open-ended range or a dot throws
        // IllegalArgumentException.
        assertEquals(List.of("001", "004", "005", "006", "00b", "00c", "00d", "0XY"), ListSpecUtils.toList(3, " 1, 4 - 6,, b-d, XY"));
        assertThrows(IllegalArgumentException.class, () -> ListSpecUtils.toList(2, "1-"));
        assertThrows(IllegalArgumentException.class, () -> ListSpecUtils.toList(2, "a.b"));
    }

    @Test
    void colourConversions() {
        // brightness runs from 0 to 255, with white at the top. CMYK values are percentages: pure
        // red is 0, 100, 100, 0 and black uses only the key channel.
        assertEquals(255, ColorDiscroma.brightness(ColorDiscroma.MAGIC_WHITE));
        assertEquals(29, ColorDiscroma.brightness(ColorDiscroma.MAGIC_BLUE));
        assertArrayEquals(new int[] { 165, 3, 36 }, ColorDiscroma.toRGB(ColorDiscroma.MAGIC_RED));
        assertArrayEquals(new int[] { 0, 100, 100, 0 }, ColorDiscroma.toCMYK("#FF0000"));
        assertArrayEquals(new int[] { 0, 0, 0, 100 }, ColorDiscroma.toCMYK("#000000"));
        assertArrayEquals(new int[] { 0, 0, 100, 0 }, ColorDiscroma.toCMYK(ColorDiscroma.MAGIC_YELLOW));
    }
}
