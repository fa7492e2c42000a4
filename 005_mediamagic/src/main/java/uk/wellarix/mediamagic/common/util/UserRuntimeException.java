/*
 * Holds a message and arguments like UserException and passes both renderings to that class's
 * package-level helpers, so checked and unchecked user errors read the same. The second
 * constructor also keeps an underlying cause.
 */
package uk.wellarix.mediamagic.common.util;

import java.util.ResourceBundle;

import uk.wellarix.mediamagic.common.i18n.LocalisedMessage;

/**
 * The unchecked form of {@link UserException}: a problem the user can put right.
 */
public class UserRuntimeException extends RuntimeException implements LocalisedMessage {
    private static final long serialVersionUID = 1L;

    private final Object[] args;

    public UserRuntimeException(String message, Object... args) {
        super(message);
        this.args = args;
    }

    public UserRuntimeException(Throwable cause, String message, Object... args) {
        super(message, cause);
        this.args = args;
    }

    @Override
    public String getLocalisedMessage(ResourceBundle bundle) {
        return UserException.localise(bundle, super.getMessage(), args);
    }

    @Override
    public String getMessage() {
        // super.getMessage() gives the raw stored text. Calling getMessage() here would recurse
        // without end.
        return UserException.format(super.getMessage(), args);
    }
}
