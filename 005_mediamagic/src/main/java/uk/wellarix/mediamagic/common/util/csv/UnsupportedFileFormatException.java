/*
 * Exception for input files that cannot be read as expected. It carries either a line number with
 * a message prefixed "Line n: ", or a message pattern with arguments that is formatted on demand
 * and, for localisation, is looked up as a resource key.
 */
package uk.wellarix.mediamagic.common.util.csv;

import java.util.ResourceBundle;

import uk.wellarix.mediamagic.common.i18n.LocalisedMessage;
import uk.wellarix.mediamagic.core.utils.Strings;

public class UnsupportedFileFormatException extends Exception implements LocalisedMessage {

    private static final long serialVersionUID = 7257091884690170193L;
    /**
     * -1 means no line is known; only the line-based constructors set it.
     */
    private int line = -1;
    private final Object[] args;
    
    public UnsupportedFileFormatException() {
        args = new Object[0];
    }
      
    public UnsupportedFileFormatException(int line, Throwable e) {
        super("Line " + line + ": " + e.getMessage(), e);
        this.line = line;
        this.args = new Object[0];
    }

    public UnsupportedFileFormatException(int line, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super("Line " + line + ": " + message, cause, enableSuppression, writableStackTrace);
        this.line = line;
        this.args = new Object[0];
    }

    public UnsupportedFileFormatException(int line, String message, Throwable cause) {
        super("Line " + line + ": " + message, cause);
        this.line = line;
        this.args = new Object[0];
    }
    
    public UnsupportedFileFormatException(String message, Object...args) {
        super(message);
        this.args = args;
    }
    
    public int getLine() {
        return line;
    }
    
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (args.length == 0) {
            return message;
        }
        // The arguments are applied each time getMessage is called, and the unformatted pattern
        // stays in the superclass.
        return Strings.format(message, args);
    }
    
    @Override
    public String getLocalisedMessage(ResourceBundle bundle) {
        String message = super.getMessage();
        // Line-based and blank messages are returned unchanged, since a line-based message already
        // has the "Line n: " prefix and is not a key.
        if (Strings.isBlank(message) || line >= 0) {
            return message;
        }
        if (args.length == 0) {
            // Otherwise the message is used as a key in the bundle, and ResourceBundle.getString
            // throws MissingResourceException if the key is absent.
            return bundle.getString(message);
        }
        return Strings.format(bundle, message, args);
    }
}
