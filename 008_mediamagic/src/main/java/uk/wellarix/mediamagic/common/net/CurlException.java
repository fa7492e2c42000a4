/*
 * Checked exception that carries a numeric status code, 0 when none is known, and the message
 * text, with or without a cause.
 */
package uk.wellarix.mediamagic.common.net;

public class CurlException extends Exception {

    private static final long serialVersionUID = -5010036199479128058L;

    /**
     * Holds the same text as getMessage, in a field of its own.
     */
    private final String error;
    private final int code;

    public CurlException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.error = message;
    }

    public CurlException(int code, String message) {
        super(message);
        this.code = code;
        this.error = message;
    }

    public String getError() {
        return error;
    }

    public int getCode() {
        return code;
    }

}
