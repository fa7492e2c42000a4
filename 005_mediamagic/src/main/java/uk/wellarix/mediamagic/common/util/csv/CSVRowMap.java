/*
 * Holds one data row as text keyed by enum column, filled using a CSVHeader's column positions,
 * and converts cells on request to strings, decimals, currency amounts, dates and times. Blank
 * cells mostly give null or an empty Optional, and parse failures come out as ParseException,
 * except the currency Opt methods, which log the error and return empty.
 */
package uk.wellarix.mediamagic.common.util.csv;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.EnumMap;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.DateUtils;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.data.DataUtils;

public class CSVRowMap<T extends Enum<T> & ColumnName> {

    private static final Logger log = MLogger.log(CSVRowMap.class);
    
    private final EnumMap<T, String> values; 
    
    public CSVRowMap(Class<T> colType) {
        values = new EnumMap<>(colType);
    }

    public static <T extends Enum<T> & ColumnName> CSVRowMap<T> of(CSVHeader<T> h, String[] data) {
        Objects.requireNonNull(data);
        // Reads the header's package-private columnNames field directly to build a map for the
        // same enum.
        CSVRowMap<T> map = new CSVRowMap<T>(h.columnNames);
        for (T col : h.getColumns()) {
            // Checked before indexing so a short row gives a clear message; for example, a column
            // at index 5 in a row of 4 cells throws "Not enough columns 4 (5)".
            if (data.length <= h.getColumnIndex(col)) {
                throw new IllegalArgumentException("Not enough columns " +  data.length + " (" + h.getColumnIndex(col) + ")");
            }
            String value = data[h.getColumnIndex(col)];
            map.values.put(col, value);
        }
        return map;
    }
    
    public boolean isEmpty() {
        // A map built by of has a value for every column, so this is true only for a map made with
        // the constructor and not yet filled, or for an enum with no constants.
        return values.isEmpty();
    }

    public Optional<String> getStringOpt(T col) {
        String s = getString(col);
        // Blank text becomes an empty Optional, so callers never see a blank string through this
        // method.
        return Strings.isBlank(s) ? Optional.empty() : Optional.of(s);
    }
    public String getString(T col) {
        return values.get(col);
    }
    public String getString(T col, int maxLength) {
        String value = values.get(col);
        return Strings.left(value, maxLength);
    }
    
    public Optional<BigDecimal> getBigDecimalOpt(T col) throws ParseException {
        // The BigDecimal constructor throws NumberFormatException, not ParseException, for text
        // such as "1,000".
        return getStringOpt(col).map(BigDecimal::new);
    }
    public BigDecimal getBigDecimal(T col) throws ParseException {
        return getBigDecimalOpt(col).orElse(null);
    }
    public Optional<BigDecimal> getCurrencyOpt(T col) {
        try {
            return Optional.ofNullable(getCurrency(col));
        } catch (ParseException e) {
            log.error("While parsing {}", col, e);
            return Optional.empty();
        }
    }
    public static final BigDecimal parseCurrency(String value) throws ParseException {
        // Returns null on empty text; null text would throw here, which is why getCurrency rejects
        // blank values before calling.
        if (value.length() == 0) {
            return null;
        }
        // U+FFFD is the Unicode replacement character, so a pound sign that did not decode is
        // mapped back to one before the symbol is dropped below.
        value = value.replace('\uFFFD', '£');
        value = value.replace(" ", "");
        // drop a leading currency symbol
        char firstChar = value.charAt(0);
        // Keeps the first character when it is a digit, '.' or '-', otherwise drops exactly one
        // character; for example, "£ 1,234.50" becomes "£1,234.50" and then "1,234.50".
        if (Character.isDigit(firstChar) || MArrays.contains(firstChar, '.', '-')) {
            ;
        } else {
            value = value.substring(1);
        }
        // Parsed as a currency value in the default currency, and the returned Object is cast to
        // BigDecimal.
        return (BigDecimal) DataUtils.parse(DataSet.ColType.CURRENCY, value,  MCurrency.getDefaultCurrency());
    }
    public BigDecimal getCurrency(T col) throws ParseException {
        return getCurrency(col, CSVRowMap::parseCurrency);
    }
    public Optional<BigDecimal> getCurrencyOpt(T col, ParseBigDecimal parse) {
        try {
            return Optional.ofNullable(getCurrency(col, parse));
        } catch (ParseException e) {
            log.error("While parsing {}", col, e);
            return Optional.empty();
        }
    }
    public BigDecimal getCurrency(T col, ParseBigDecimal parse) throws ParseException {
        String value = getString(col);
        // Blank cells return null before the parser is called, so custom parsers never receive
        // blank text.
        if (Strings.isBlank(value)) {
            return null;
        }
        return parse.parse(value);
    }
    /**
     * A custom parser type is needed because java.util.function.Function cannot throw the checked
     * ParseException.
     */
    public interface ParseBigDecimal {
        public BigDecimal parse(String s) throws ParseException;
    }
    public LocalDate getLocalDate(T col) throws ParseException {
        String value = getString(col);
        try {
            return DateUtils.parseLocalDate(value);
        } catch (DateTimeParseException e) {
            // Converts the unchecked parse error into a ParseException that keeps its error index.
            throw new ParseException("Incorrect date time format " + value, e.getErrorIndex());
        }
    }
    private LocalDate parseDate(String value, DateTimeFormatter... formatters) throws ParseException {
        // Formatters are tried in order and the first one that parses wins; with no formatters
        // given, this always throws with offset 0.
        for (DateTimeFormatter formatter : formatters) {
            try {
                return LocalDate.parse(value, formatter);
            } catch (DateTimeParseException e) {
                ;
            }
        }
        throw new ParseException("Incorrect date time format " + value, 0);
    }
    public LocalDate getLocalDate(T col, DateTimeFormatter... formatters) throws ParseException {
        String value = getString(col);
        return parseDate(value, formatters);
    }
    public Optional<LocalDate> getLocalDateOpt(T col, DateTimeFormatter... formatters) throws ParseException {
        Optional<String> o = getStringOpt(col);
        // Only blank text gives an empty result; text that no formatter accepts still throws.
        if (o.isPresent()) {
            return Optional.of(parseDate(o.get(), formatters));
        }
        return Optional.empty();
    }
    public LocalDateTime getLocalDateTime(T col) throws ParseException {
        return getLocalDateTime(col, DateTimeFormatter.ISO_DATE_TIME);
    }
    public LocalDateTime getLocalDateTime(T col, DateTimeFormatter...formatters) throws ParseException {
        String value = getString(col);
        // Blank cells return null here, while getLocalTime has no such check and passes blank text
        // to its formatters.
        if (Strings.isBlank(value)) {
            return null;
        }
        for (DateTimeFormatter f : formatters) {
            try {
                return LocalDateTime.parse(value, f);
            } catch (DateTimeParseException e) {
                ;
            }
        }
        throw new ParseException("Incorrect date time format " + value, 0);
    }

    public LocalTime getLocalTime(T col, DateTimeFormatter... formatters) throws ParseException {
        String value = getString(col);
        for (DateTimeFormatter formatter : formatters) {
            try {
                return LocalTime.parse(value, formatter);
            } catch (DateTimeParseException e) {
                ;
            }
        }
        throw new ParseException("Incorrect date time format " + value, 0);
    }

}
