/*
 * Checked exception that carries, besides its message, the URL involved in the failure, which
 * getURL returns.
 */
package uk.wellarix.mediamagic.common.util.mail;

public class OpenURLErrorException extends Exception {
    private static final long serialVersionUID = 6338716724500587718L;
    private final String content;
    
    public OpenURLErrorException(final String message, final String url) {
        super(message);
        this.content = url;
    }
    public String getURL() {
        return content;
    }
}
