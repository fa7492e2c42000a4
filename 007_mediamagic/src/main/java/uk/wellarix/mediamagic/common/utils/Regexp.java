package uk.wellarix.mediamagic.common.utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regexp {
    private Regexp() {
    }

    /**
     * Returns null unless the whole target matches; element 0 is the full match, then one entry
     * per group, with null for groups that took no part. For example, "(\\d+)-(\\d+)" on "12-34"
     * gives ["12-34", "12", "34"].
     */
    public static String[] match(String regexp, CharSequence target) {
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(target);
        if (m.matches()) {
            String[] output = new String[m.groupCount() + 1];
            for (int i = 0; i < output.length; i++) {
                output[i] = m.group(i);
            }
            return output;
        }
        return null;
    }

    /**
     * Only the start of the target has to match, so trailing text is allowed. Returns null when
     * the start does not match.
     */
    public static String[] matchStart(String regexp, CharSequence target) {
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(target);
        if (m.lookingAt()) {
            String[] output = new String[m.groupCount() + 1];
            for (int i = 0; i < output.length; i++) {
                output[i] = m.group(i);
            }
            return output;
        }
        return null;
    }

    /**
     * Uses the first match anywhere in the target, or returns null if there is none.
     */
    public static String[] matchAny(String regexp, CharSequence target) {
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(target);
        if (m.find()) {
            String[] output = new String[m.groupCount() + 1];
            for (int i = 0; i < output.length; i++) {
                output[i] = m.group(i);
            }
            return output;
        }
        return null;
    }

    public static boolean matchesAny(String regexp, CharSequence target) {
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(target);
        return m.find();
    }

    /**
     * Returns one group array per match, in order, and an empty array rather than null when
     * nothing matches.
     */
    public static String[][] matchAll(String regexp, String target) {
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(target);
        ArrayList<String[]> captures = new ArrayList<String[]>();
        while (m.find()) {
            String[] output = new String[m.groupCount() + 1];
            for (int i = 0; i < output.length; i++) {
                output[i] = m.group(i);
            }
            captures.add(output);
        }
        return captures.toArray(new String[captures.size()][]);
    }
}
