/*
 * SQLException that keeps the untranslated message and its format arguments next to the formatted
 * text, so the message can later be rendered from a ResourceBundle. Only the varargs constructor
 * stores arguments; the others store an empty array and keep the reason, or an empty string, as
 * the localisable message. of returns suppliers that create the exception later, and formatted
 * builds it at once.
 */
package uk.wellarix.mediamagic.sql;

import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import uk.wellarix.mediamagic.common.i18n.LocalisedMessage;
import uk.wellarix.mediamagic.common.util.ExplainExceptions;
import uk.wellarix.mediamagic.core.data.format.FString;
import uk.wellarix.mediamagic.core.utils.Strings;

public class MSQLException extends SQLException implements ExplainExceptions.ReportableExceptions, LocalisedMessage{
	private static final long serialVersionUID = 5535013549665888189L;
	
	private final Object[] args;
	private final String localisedMessgae;

	public MSQLException() {
		super();
		args = new Object[0]; localisedMessgae="";
	}

	public MSQLException(String reason, String sqlState, int vendorCode, Throwable cause) {
		super(reason, sqlState, vendorCode, cause);
		args = new Object[0]; localisedMessgae=reason;
	}

	public MSQLException(String reason, String SQLState, int vendorCode) {
		super(reason, SQLState, vendorCode);
		args = new Object[0]; localisedMessgae=reason;
	}

	public MSQLException(String reason, String sqlState, Throwable cause) {
		super(reason, sqlState, cause);
		args = new Object[0]; localisedMessgae=reason;
	}

	public MSQLException(String reason, String SQLState) {
		super(reason, SQLState);
		args = new Object[0]; localisedMessgae=reason;
	}

	public MSQLException(String reason, Throwable cause) {
		super(reason, cause);
		args = new Object[0]; localisedMessgae=reason;
	}

	/**
	 * The superclass gets the formatted text, while localisedMessgae keeps the raw template as the
	 * bundle key; a direct call with exactly one String argument binds to the SQLState constructor
	 * instead, while passing args as an Object[], as of and formatted do, reaches this one.
	 */
	public MSQLException(String reason, Object ...args) {
		super(Strings.format(reason, args));
		this.args = args; localisedMessgae=reason;
	}

	public MSQLException(Throwable cause) {
		super(cause);
		args = new Object[0]; localisedMessgae="";
	}
	
	public FString asFString() {
		return new FString(localisedMessgae, args);
	}

	public static Supplier<MSQLException> of(FString message) {
		return message.to(MSQLException::of);
	}

	public static Supplier<MSQLException> of(String message, Object...args){
		if(args.length == 0) return () -> new MSQLException(message);
		return () -> new MSQLException(message, args);
	}

	public static MSQLException formatted(FString message) {
		return message.to(MSQLException::formatted);
	}
	public static MSQLException formatted(String message, Object...args){
		if(args.length == 0) return new MSQLException(message);
		return new MSQLException(message, args);
	}

	@Override
	public String getLocalisedMessage(ResourceBundle resourceBundle) {
		// With no stored message, the plain SQLException message is used, or "" when that is null.
		if(localisedMessgae.isBlank()) return getMessage() == null ? "" : getMessage();
		String message = localisedMessgae;
		if(Strings.isBlank(message)) return "";
		else if(args == null || args.length == 0 ){
			// Without arguments, a message starting with "%" is treated as a bundle key and
			// getMessage() is looked up; any other message is returned as is.
			if(message.startsWith("%")) {
				return resourceBundle.getString(getMessage());
			}
			else return getMessage();
		} else {
			// With arguments, the raw template is the bundle key and its translation is formatted
			// with the stored args; getString throws MissingResourceException if the key is
			// absent.
			String messageFormat = resourceBundle.getString(message);
			return Strings.format(messageFormat, args);
		}
	}
}
