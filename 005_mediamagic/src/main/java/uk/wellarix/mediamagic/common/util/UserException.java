/*
 * Keeps a message and its arguments and renders them in two ways. getMessage formats the stored
 * message with the arguments. getLocalisedMessage first looks the message up in a resource bundle.
 * UserRuntimeException uses the same two static helpers.
 */
package uk.wellarix.mediamagic.common.util;

import java.util.ResourceBundle;

import uk.wellarix.mediamagic.common.i18n.LocalisedMessage;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * A problem the user can put right; its message is shown to the user rather than reported.
 */
public class UserException extends Exception implements LocalisedMessage {
    private static final long serialVersionUID = 1L;

    private final Object[] args;

    public UserException(String message, Object... args) {
        super(message);
        this.args = args;
    }

    @Override
    public String getLocalisedMessage(ResourceBundle bundle) {
        return localise(bundle, super.getMessage(), args);
    }

    @Override
    public String getMessage() {
        return format(super.getMessage(), args);
    }

    static String localise(ResourceBundle bundle, String message, Object[] args) {
        // With no arguments, the message is used as a bundle key. When the bundle lacks that key,
        // the message itself is returned, so untranslated text still shows.
        if (args == null || args.length == 0) {
            return bundle.containsKey(message) ? bundle.getString(message) : message;
        }
        return Strings.format(bundle, message, args);
    }

    static String format(String message, Object[] args) {
        if (args == null || args.length == 0) return message;
        return Strings.format(message, args);
    }
}
