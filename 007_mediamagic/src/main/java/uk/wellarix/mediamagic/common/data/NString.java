/*
 * Wraps a string. toString returns it and hashCode is taken from it. equals returns true for a
 * String with the same text and otherwise falls back to identity.
 */
package uk.wellarix.mediamagic.common.data;

/**
 * a non internationalise able string
 */
public final class NString {

    final String STRING;

    public NString() {
        STRING = "";
    }

    public NString(String string) {
        STRING = string;
    }

    public NString(Enum<?> string) {
        // Uses the constant's toString, which may differ from name().
        this(string.toString());
    }

    @Override
    public String toString() {
        return STRING;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof String) {
            return STRING.equals(obj);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return STRING.hashCode();
    }
}
