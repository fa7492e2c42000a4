/*
 * Checked exception for data set failures that can carry the key of the row involved. When a
 * message and a non-null key are both given, the key is appended to the message, so message "bad"
 * with key {7, "a"} becomes "bad\n in row [7, a]".
 */
package uk.wellarix.mediamagic.common.data;

import java.util.Arrays;

public class DataSetException extends Exception {

    private static final long serialVersionUID = 1617357711921388936L;
    private Object[] key;

    public DataSetException() {
        super();
    }

    public DataSetException(String message, Object[] key, Throwable cause) {
        super(key == null ? message : (message + "\n in row " + Arrays.toString(key)), cause);
        this.key = key;
    }

    public DataSetException(Object[] key, Throwable cause) {
        // No message is built here, so the key shows only through getKey and toString.
        super(null, cause);
        this.key = key;
    }

    public DataSetException(String message, Throwable cause) {
        this(message, (Object[]) null, cause);
    }

    public DataSetException(Throwable cause) {
        this((Object[]) null, cause);
    }

    public DataSetException(String message) {
        this(message, (Object[]) null);
    }

    public DataSetException(String message, Object[] key) {
        this(message, key, null);
    }

    public DataSetException(Throwable cause, Object[] key) {
        this(null, key, cause);
    }

    public Object[] getKey() {
        return key;
    }

    @Override
    public String toString() {
        // Prefixes the key in angle brackets; with no key this reads "<null>".
        return "<" + Arrays.toString(key) + ">  " + super.toString();
    }
}
