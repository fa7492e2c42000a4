package uk.wellarix.mediamagic.util.mail;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.mail.internet.InternetAddress;

import uk.wellarix.mediamagic.common.utils.Regexp;
import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.util.Html2Text;

/**
 * Class for sending emails from the application through the configured {@link EmailService}.
 * 
 */
public class MailUtils {
	/**
	 * Matches an opening, closing or self-closing tag with optional attributes; IMG_REGEXP applies
	 * the same pattern to img tags only.
	 */
	public final static String HTML_REGEXP = "</?\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>";
	public final static String IMG_REGEXP = "</?img(?:(?:\\s+\\w+(?:\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>";

	private static EmailService service;

	private static Supplier<MailSettings> settingsFactory;

	/**
	 * Must run before any send. Settings are not cached; the supplier is asked again on every
	 * call.
	 */
	public static void configure(EmailService service, Supplier<MailSettings> settingsFactory) {
		MailUtils.service = service;
		MailUtils.settingsFactory = settingsFactory;
	}

	public static MailSettings getSettings() {
		if (settingsFactory == null) {
			throw new IllegalArgumentException("Mail service is not configured");
		}
		return settingsFactory.get();
	}

	public static void sendEmailWithFiles(String email, String subject, boolean isHtml, String body, File... files) throws Exception {
		service.sendEmail(getSettings(), Collections.singletonList(new InternetAddress(email)), subject, isHtml, body, files);
	}

	public static void sendEmailWithFiles(InternetAddress[] to, String subject, boolean isHtml, String body, File... files) throws Exception {
		service.sendEmail(getSettings(), Arrays.asList(to), subject, isHtml, body, files);
	}

	/**
	 * Simplified version of emails sending
	 * 
	 * @param email
	 *            String, email address to which email have to be sent
	 * @param subject
	 *            String, email subject
	 * @param isHtml
	 *            boolean, whether content is HTML
	 * @param body
	 *            String, body of the message
	 * @param attachments
	 *            attachments to include in the message
	 * @throws Exception
	 */
	public static void sendEmail(String email, String subject, boolean isHtml, String body, Attachment... attachments) throws Exception {
		// InternetAddress.parse accepts a comma-separated list, so one string can name several
		// recipients.
		service.sendEmail(getSettings(), Arrays.asList(InternetAddress.parse(email)), subject, isHtml, body, attachments);
	}

	/**
	 * Simplified version of emails sending
	 * 
	 * @param to
	 *            List of InternetAddress, email address to which email have to be sent
	 * @param subject
	 *            String, email subject
	 * @param isHtml
	 *            boolean, whether content is HTML
	 * @param body
	 *            String, body of the message
	 * @param files
	 *            files to attach to the message
	 * @throws Exception
	 */
	public static void sendEmail(List<InternetAddress> to, String subject, boolean isHtml, String body, File... files) throws Exception {
		service.sendEmail(getSettings(), to, subject, isHtml, body, files);
	}

	public static void sendPlainMessage(InternetAddress to, String subject, String body) throws Exception {
		// The empty Attachment array picks an overload; with no varargs argument the call would be
		// ambiguous between the Attachment and File versions.
		service.sendEmail(getSettings(), Collections.singletonList(to), subject, false, body, new Attachment[0]);
	}

	/**
	 * Sends a plain message with SMTP and SSL debug logging enabled, restoring the mail log levels afterwards.
	 * 
	 * @param settings
	 * @param to
	 * @param subject
	 * @param body
	 * @throws Exception
	 */
	public static void sendTestMessage(MailSettings settings, InternetAddress to, String subject, String body) throws Exception {
		// Levels are saved before being raised so the finally block can put them back.
		Level protocolLevel = MLogger.log("com.sun.mail.smtp.protocol").getLevel();
		Level mainLevel = MLogger.log("com.sun.mail.smtp").getLevel();
		try {
			// Only the two log levels are restored afterwards; this system property stays set for
			// the rest of the process.
			System.setProperty("javax.net.debug", "all");
			MLogger.log("com.sun.mail.smtp.protocol").setLevel(Level.ALL);
			MLogger.log("com.sun.mail.smtp").setLevel(Level.ALL);
			// Uses the settings passed in, not getSettings, so the configured supplier is not
			// consulted.
			service.sendEmail(settings, Collections.singletonList(to), subject, false, body, new Attachment[0]);
		}
		finally {
			MLogger.log("com.sun.mail.smtp.protocol").setLevel(protocolLevel);
			MLogger.log("com.sun.mail.smtp").setLevel(mainLevel);
		}
	}

	/**
	 * Method for composing e-mail message in e-mail agent application. Supports only plain text for e-mails.
	 * 
	 * @param to
	 * @param subject
	 * @param body
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static void composeMail(String to, String subject, String body) throws IOException, URISyntaxException {
		// Called before the desktop check, so this throws when mail is unconfigured even if no
		// mail client is opened.
		String from = getSettings().getReplyTo();
		String enc = "UTF-8";
		// Returns silently when the desktop or its MAIL action is unsupported.
		if (Desktop.isDesktopSupported()) {
			Desktop d = Desktop.getDesktop();
			if (d.isSupported(Desktop.Action.MAIL)) {
				StringBuilder sb = new StringBuilder("mailto:" + to + "?");
				if (from != null) {
					sb.append("from=").append(encode(from, "UTF-8")).append("&");
				}
				if (subject != null && subject.length() > 0) {
					sb.append("subject=").append(encode(subject, "UTF-8")).append("&");
				}
				if (body != null && body.length() > 0) {
					sb.append("body=").append(encode(body, "UTF-8")).append("&");
				}
				sb.deleteCharAt(sb.length() - 1);
				d.mail(new URI(sb.toString()));
			}
		}
	}

	/**
	 * Method checks whether inputed String data contains HTML tags
	 * 
	 * @param text
	 * @return true if find anyy tags in inputed String data, otherwise false
	 */
	static boolean containsHTML(String text) {
		// Null text yields false without running the pattern.
		boolean result = (text != null) && Regexp.matchAny(HTML_REGEXP, text) != null;
		System.out.println(text);
		System.out.println("RESULT : " + result);
		return result;
	}

	static String stripHTML(String text) {
		Html2Text parser = new Html2Text();
		try {
			parser.parse(new StringReader(text));
			return parser.getText();
		}
		catch (IOException e) {
			// A read failure yields an empty string instead of an exception.
			return "";
		}
	}

	/**
	 * Returns a string suitable to include in a mailto URI. Spaces are encoded as "%20" instead of the "+"
	 * that URLEncoder would produce.
	 * 
	 * @param s
	 *            - String to be encoded
	 * @param encoding
	 *            - character encoding passed to URLEncoder
	 * @return encoded String
	 */
	public static String encode(String s, String encoding) throws UnsupportedEncodingException {
		StringBuffer buf = new StringBuffer(s);
		// URLEncoder leaves letters and '-' unchanged, so the marker survives encoding intact.
		// Example: "a b" becomes "a--SPACE--b", then "a%20b".
		String SPACE = "--SPACE--";
		int idx;

		// mark spaces first so URLEncoder does not turn them into "+"
		for (idx = buf.toString().indexOf(" "); idx != -1; idx = buf.toString().indexOf(" ")) {
			buf.replace(idx, idx + 1, SPACE);
		}

		// A literal '+' in the input is encoded as %2B here, so it cannot be mistaken for a space.
		buf = new StringBuffer(URLEncoder.encode(buf.toString(), encoding));

		// replace the space markers with %20
		for (idx = buf.toString().indexOf(SPACE); idx != -1; idx = buf.toString().indexOf(SPACE)) {
			buf.replace(idx, idx + SPACE.length(), "%20");
		}

		return buf.toString();
	}

	/**
	 * Only static members; the class is not meant to be instantiated.
	 */
	private MailUtils() {
	}
}
