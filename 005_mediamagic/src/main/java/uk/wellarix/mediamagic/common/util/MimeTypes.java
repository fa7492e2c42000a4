/*
 * Compares only the base type, ignoring parameters, case and surrounding spaces, so "Text/HTML ;
 * charset=UTF-8" counts as HTML. A null type matches nothing.
 */
package uk.wellarix.mediamagic.common.util;

/**
 * Checks on mime type strings such as "text/html; charset=UTF-8".
 */
public class MimeTypes {

    private static String baseType(String mimeType) {
        if (mimeType == null) {
            return "";
        }
        int i = mimeType.indexOf(';');
        return (i < 0 ? mimeType : mimeType.substring(0, i)).trim().toLowerCase();
    }

    public static boolean isHTML(String mimeType) {
        return baseType(mimeType).equals("text/html");
    }

    public static boolean isPlainText(String mimeType) {
        return baseType(mimeType).equals("text/plain");
    }
}
