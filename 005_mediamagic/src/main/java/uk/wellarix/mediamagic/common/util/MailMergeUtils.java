/*
 * Fills ((name)) placeholders in a template from a map, and lists the names a template refers to.
 * mailMerge formats each value by type. Dates go through DateUtils.formatShort, and numbers under
 * keys ending in _c become money in the currency from the map's currency entry. Anything else goes
 * through toString.
 */
package uk.wellarix.mediamagic.common.util;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.wellarix.mediamagic.core.utils.DataUtils;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;

public class MailMergeUtils {

    public static String mailMerge(String s, final Map<String, Object> data) {
        if (Strings.isBlank(s)) return s;

        if ((data == null) || data.isEmpty()) return s;

        // Resolved once, since every _c amount uses the same currency.
        final Currency currency = MCurrency.getCurrency((String) data.get("currency"));
        String value;
        for (final String key : data.keySet()) {
            final Object obj = data.get(key);
            if (obj instanceof LocalDate) {
                value = DateUtils.formatShort((LocalDate) obj);
            } else if ((obj instanceof Number) && key.endsWith("_c")) {
                value = MCurrency.valueToString(currency, obj);
            } else {
                // A null value is written as ??? in the merged text.
                value = (obj == null) ? "???" : obj.toString();
            }
            // Quoting the key makes its regex characters literal, and spaces may sit inside the
            // brackets, so (( name )) matches key name. quoteReplacement keeps $ and backslashes
            // in values literal.
            s = s.replaceAll("\\(\\(\\s*" + Pattern.quote(key) + "\\s*\\)\\)", Matcher.quoteReplacement(value));
        }
        return s;
    }

    public static List<String> getRequiredFields(final String text) {
        // The lazy group stops at the first closing brackets, and the surrounding \s* soak up
        // spaces. Names repeat in order of appearance.
        final String[][] matches = Regexp.matchAll("\\(\\(\\s*(.*?)\\s*\\)\\)", text);
        final List<String> fields = new ArrayList<>();
        for (int i = 0; i < matches.length; i++) {
            final String fieldName = DataUtils.coalease(new String[] { matches[i][1] });
            fields.add(fieldName);
        }
        return fields;
    }

}
