package uk.wellarix.mediamagic.common.util;

import java.util.ResourceBundle;

import uk.wellarix.mediamagic.common.i18n.LocalisedMessage;
import uk.wellarix.mediamagic.core.utils.Strings;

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
        String message = super.getMessage();
        if (args == null || args.length == 0) {
            return bundle.containsKey(message) ? bundle.getString(message) : message;
        }
        return Strings.format(bundle, message, args);
    }

    @Override
    public String getMessage() {
        if (args == null || args.length == 0) return super.getMessage();
        return Strings.format(super.getMessage(), args);
    }
}
