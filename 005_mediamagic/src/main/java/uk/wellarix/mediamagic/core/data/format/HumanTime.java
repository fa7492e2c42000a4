package uk.wellarix.mediamagic.core.data.format;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time span in milliseconds, read from and written as text such as "2 d 3 h 10 m" (units y, d, h, m, s, ms).
 */
public class HumanTime {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long YEAR = 365 * DAY;

    /**
     * Both arrays are parallel and ordered from the largest unit down; format and approximately
     * rely on this order.
     */
    private static final long[] UNIT_MILLIS = { YEAR, DAY, HOUR, MINUTE, SECOND, 1 };
    private static final String[] UNIT_NAMES = { "y", "d", "h", "m", "s", "ms" };

    /**
     * "ms" is tried before "m"; otherwise "5ms" would match as 5 m and leave an "s" that cannot be
     * read.
     */
    private static final Pattern PART = Pattern.compile("\\s*(\\d+)\\s*(ms|y|d|h|m|s)?\\s*", Pattern.CASE_INSENSITIVE);

    private final long millis;

    private HumanTime(long millis) {
        this.millis = millis;
    }

    /**
     * Reads a span such as "1 d 2 h", "90m" or "1h30m"; a number without a unit counts milliseconds; a leading '-'
     * makes the span negative.
     *
     * @throws IllegalArgumentException if the text is not such a span
     */
    public static HumanTime eval(CharSequence s) {
        String text = s.toString().trim();
        boolean negative = text.startsWith("-");
        if (negative) {
            // One leading '-' applies to the whole span, so "-1 h 30 m" is -5,400,000 ms.
            text = text.substring(1);
        }
        if (text.isEmpty()) {
            throw new IllegalArgumentException("No time span in '" + s + "'");
        }
        Matcher m = PART.matcher(text);
        long total = 0;
        int end = 0;
        while (end < text.length()) {
            // Each part must start where the last one ended and consume text, so stray text such
            // as "1 x" fails instead of being skipped.
            if (!m.find(end) || m.start() != end || m.end() == end) {
                throw new IllegalArgumentException("Cannot read the time span '" + s + "'");
            }
            // Digits beyond the long range throw NumberFormatException, which is an
            // IllegalArgumentException.
            long value = Long.parseLong(m.group(1));
            String unit = m.group(2) == null ? "ms" : m.group(2).toLowerCase();
            for (int i = 0; i < UNIT_NAMES.length; i++) {
                if (UNIT_NAMES[i].equals(unit)) {
                    total += value * UNIT_MILLIS[i];
                }
            }
            end = m.end();
        }
        return new HumanTime(negative ? -total : total);
    }

    public long longValue() {
        return millis;
    }

    /**
     * Every unit of the span, e.g. "1 d 2 h 3 m 4 s 5 ms"; zero is "0 ms".
     */
    public static String exactly(long millis) {
        return format(millis, UNIT_NAMES.length);
    }

    /**
     * The two largest units of the span, the second rounded, e.g. "1 d 2 h".
     */
    public static String approximately(long millis) {
        long abs = Math.abs(millis);
        for (int i = 0; i < UNIT_MILLIS.length - 1; i++) {
            if (abs >= UNIT_MILLIS[i]) {
                long next = UNIT_MILLIS[i + 1];
                // Rounds to the nearest next unit, so 1 d 2 h 40 m becomes 1 d 3 h.
                long rounded = (abs + next / 2) / next * next;
                return format(millis < 0 ? -rounded : rounded, 2);
            }
        }
        // Reached only below one second, where the span is shown exactly, for example "500 ms".
        return format(millis, 2);
    }

    private static String format(long millis, int maxUnits) {
        StringBuilder sb = new StringBuilder();
        long rest = Math.abs(millis);
        int units = 0;
        // Zero units after the first non-zero one still use up the limit. With two units, 1 d 0 h
        // 5 m gives "1 d".
        for (int i = 0; i < UNIT_MILLIS.length && units < maxUnits && rest > 0; i++) {
            long value = rest / UNIT_MILLIS[i];
            if (value > 0 || units > 0) {
                units++;
                rest -= value * UNIT_MILLIS[i];
                if (value > 0) {
                    sb.append(sb.length() > 0 ? " " : "").append(value).append(' ').append(UNIT_NAMES[i]);
                }
            }
        }
        if (sb.length() == 0) {
            // Only a span of zero gets here.
            return "0 ms";
        }
        return millis < 0 ? "-" + sb : sb.toString();
    }
}
