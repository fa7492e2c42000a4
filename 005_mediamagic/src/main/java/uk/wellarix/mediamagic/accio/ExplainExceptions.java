/*
 * Turns an exception into a short message for the user, or null when no rule applies. explain
 * unwraps CompletionException, ExecutionException and RuntimeException by recursing on the cause.
 * It hands SSH library exceptions to explainJSch, which matches substrings of the message against
 * known connection and authentication failures.
 */
package uk.wellarix.mediamagic.accio;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import uk.wellarix.mediamagic.core.utils.Strings;

public class ExplainExceptions {

	/**
	 * Order matters here: JSchException and UnknownHostException are checked before the wrapper
	 * types, and any RuntimeException, not only a wrapper, is unwrapped to its cause. When the
	 * cause is null, the recursive call receives null; no instanceof check matches null, so the
	 * result is null.
	 */
	public static String explain(Throwable e) {
		if (e instanceof JSchException) {
			return explainJSch((JSchException)e);
		}
		
		if (e instanceof UnknownHostException) {
			return Strings.format("The host {0} could not be found.\n" +
					"Please Check you are connected to the internet and that the host name is correct " +
					"in the profile settings.", e.getMessage());
		}
		
		if (e instanceof CompletionException) {
			return explain(e.getCause());
		}
		if (e instanceof ExecutionException) {
			return explain(e.getCause());
		}
		if (e instanceof RuntimeException) {
			return explain(e.getCause());
		}
		if (e instanceof IOException) {
			return e.getMessage();
		}
		
		return null;
	}
	/**
	 * The rules are tried in order and the first match wins. Anything unmatched falls through to a
	 * generic text that appends the raw message.
	 */
	public static String explainJSch(JSchException e) {
		String msg = e.getMessage();
		if (msg.contains("java.net.NoRouteToHostException")) {
			return "The host could not be found.\n" +
					"Please Check you are connected to the internet and that the host name is correct " +
					"in the profile settings.";
		}
		if (e.getCause() instanceof UnknownHostException) {
			return Strings.format("The host ''{0}'' could not be found.\n" +
					"Please Check you are connected to the internet and that the host name is correct " +
					"in the profile settings.", e.getCause().getMessage());
		}
		if (msg.contains("java.net.ConnectException") && msg.contains("Connection refused")) {
			return "The server refused the connection.\nPlease check that the host name and port number is correct in the profile settings.";
		}
		if (msg.contains("Auth cancel")) {
			return "Authentication Failure, Your public key or password was not accepted.\n" +
					"Please check that the host name is correct.\n" +
					"Make sure that your public key has been loaded into the server.";
		}
		if (msg.contains("local port") && msg.contains("cannot be bound")) {
			return "Cannot bind to local port.\n" +
					"Please check that you only have one instance of the program running.";
		}
		
		return "We dont know why this happened.\n" + msg;
		
	}
}
