package uk.wellarix.mediamagic.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a string token by token: each call to {@link #matchToken(String)} tries a regular expression at the current position
 * and, if it matches, moves past it and keeps its groups.
 */
public class RegExpTokenizer {

    private final String text;
    private int position;
    private String[] matches = new String[0];

    public RegExpTokenizer(String text) {
        this.text = text;
    }

    public boolean hasMore() {
        return position < text.length();
    }

    public boolean matchToken(String regex) {
        // lookingAt over a region anchors the match at position, and with default bounds ^ matches
        // there too. The pattern is compiled on every call.
        final Matcher m = Pattern.compile(regex).matcher(text).region(position, text.length());
        if (!m.lookingAt()) {
            // A failed match leaves position and the previous groups unchanged.
            return false;
        }
        matches = new String[m.groupCount()];
        for (int i = 0; i < matches.length; i++) {
            matches[i] = m.group(i + 1);
        }
        // A pattern matching the empty string leaves position where it was.
        position = m.end();
        return true;
    }

    public String[] getMatches() {
        return matches;
    }

    @Override
    public String toString() {
        return text.substring(position);
    }
}
