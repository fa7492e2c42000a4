package uk.wellarix.mediamagic.common.util;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;

import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Date parsing and short display forms.
 */
public class DateUtils {

    /**
     * The first form that parses wins. The slash forms are day first: 01/02/2024 is 1 February.
     * With "yy", a two-digit year falls in 2000-2099. Month names in the last two forms follow the
     * default locale.
     */
    private static final String[] DATE_FORMATS = { "yyyy-MM-dd", "dd/MM/yyyy", "dd/MM/yy", "dd-MMM-yyyy", "MMM dd, yyyy" };

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DAY_MONTH = DateTimeFormatter.ofPattern("d MMM");

    /**
     * Reads a date written as yyyy-MM-dd, dd/MM/yyyy, dd/MM/yy, dd-MMM-yyyy or MMM dd, yyyy. A blank text gives null.
     *
     * @throws DateTimeParseException if no form fits
     */
    public static LocalDate parseLocalDate(String s) {
        if (Strings.isBlank(s)) {
            return null;
        }
        String text = s.trim();
        for (String pattern : DATE_FORMATS) {
            try {
                // A new formatter is built for every attempt, and only a parse failure moves on to
                // the next form.
                return LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern));
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        // No single form fits, so the error position is 0.
        throw new DateTimeParseException("Unable to parse date '" + s + "'", s, 0);
    }

    /**
     * Reads a date in the SQL form yyyy-[m]m-[d]d, or null if the text is not one.
     */
    public static Date parseSQLDate(String s) {
        if (Strings.isBlank(s)) {
            return null;
        }
        try {
            // Single-digit month and day are accepted. Any other form gives null rather than an
            // exception.
            return Date.valueOf(s.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The date in the short form of the default locale, e.g. 31/01/2024.
     */
    public static String formatShort(LocalDate date) {
        if (date == null) {
            return "";
        }
        return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
    }

    /**
     * The time if it is today, the day and month if it is this year, else the short date.
     */
    public static String formatShortest(LocalDateTime dateTime) {
        if (dateTime == null) {
            return "";
        }
        // "Today" and "this year" use the system clock in the default time zone.
        if (dateTime.toLocalDate().equals(LocalDate.now())) {
            return dateTime.format(TIME);
        }
        return formatShortest(dateTime.toLocalDate());
    }

    /**
     * The day and month if the date is this year, else the short date.
     */
    public static String formatShortest(LocalDate date) {
        if (date == null) {
            return "";
        }
        // A date in any other year, past or future, gets the full short form.
        if (date.getYear() == LocalDate.now().getYear()) {
            return date.format(DAY_MONTH);
        }
        return formatShort(date);
    }

    public static String formatShortestTimestamp(Timestamp timestamp) {
        if (timestamp == null) {
            return "";
        }
        return formatShortest(timestamp.toLocalDateTime());
    }
}
