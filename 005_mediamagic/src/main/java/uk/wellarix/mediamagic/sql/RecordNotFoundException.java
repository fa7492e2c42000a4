package uk.wellarix.mediamagic.sql;

import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import uk.wellarix.mediamagic.common.i18n.LocalisedMessage;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Generic non tech exception
 */
public class RecordNotFoundException extends SQLException implements LocalisedMessage {
    private static final long serialVersionUID = 1L;

    public final Object[] args;

    /**
     * The name becomes the single {0} argument of the message.
     */
    public RecordNotFoundException(String name) {
        this("{0} not found", name);
    }

    /**
     * Instantiates a new record not found exception.
     */
    public RecordNotFoundException(String message, Object... args) {
        super(message);
        this.args = args;
    }

    /**
     * Gets A localised description of this problem for display to a user.
     */
    @Override
    public String getLocalisedMessage(ResourceBundle bundle) {
        // With no arguments, the message is used directly as the bundle key; otherwise it is
        // formatted as a pattern.
        if (args == null || args.length == 0)
            return bundle.getString(super.getMessage());
        return Strings.format(bundle, super.getMessage(), args);
    }

    /**
     * Gets the message.
     */
    @Override
    public String getMessage() {
        if (args == null || args.length == 0) return super.getMessage();
        return Strings.format(super.getMessage(), args);
    }

    /**
     * Creates a Supplier of record not found exceptions.
     */
    public static Supplier<RecordNotFoundException> of(String message, Object... args) {
        // Each get() builds a new exception, so its stack trace points to where the supplier is
        // invoked.
        return () -> new RecordNotFoundException(message, args);
    }
}
