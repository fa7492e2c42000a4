package uk.wellarix.mediamagic.core.utils;

/**
 * Text helpers: literal multi-replace, hex strings, mixed case.
 */
public class TextUtils {

    /**
     * Replaces, in one pass, each occurrence of from[i] with to[i]. At each position the first matching entry wins.
     */
    public static String replaceAll(String s, String[] from, String[] to) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            int match = -1;
            for (int j = 0; j < from.length; j++) {
                if (!from[j].isEmpty() && s.startsWith(from[j], i)) {
                    match = j;
                    break;
                }
            }
            if (match < 0) {
                sb.append(s.charAt(i));
                i++;
            } else {
                sb.append(to[match]);
                i += from[match].length();
            }
        }
        return sb.toString();
    }

    /**
     * The bytes as lower case hex digits, with the separator (if not null) between the bytes.
     */
    public static String toHexString(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Upper cases the first letter of each word and lower cases the rest, e.g. "JOHN o'NEIL" becomes "John O'Neil".
     */
    public static String toMixedCase(CharSequence s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean wordStart = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                sb.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
                wordStart = false;
            } else {
                sb.append(c);
                wordStart = !Character.isDigit(c);
            }
        }
        return sb.toString();
    }
}
