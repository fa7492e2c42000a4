/*
 * Provides the static entry points for sending mail. configure installs an EmailService and a
 * settings supplier, and the send methods hand their arguments to that service, so configure must
 * run before any send, getSettings or composeMail call. composeMail instead builds a mailto URI
 * and opens it in the desktop mail client. The remaining helpers detect HTML, strip it to plain
 * text, and percent-encode text with spaces as %20.
 */
package uk.wellarix.mediamagic.common.util.mail;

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
import java.util.logging.Logger;

import javax.mail.internet.InternetAddress;

import uk.wellarix.mediamagic.common.util.Html2Text;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.sql.RecordNotFoundException;

public class MailUtils {

    /**
     * Matches any opening, closing or self-closing tag, with attributes that are double-quoted,
     * single-quoted or unquoted. containsHTML uses it.
     */
    public static final String HTML_REGEXP = "</?\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>";
    /**
     * Same shape as HTML_REGEXP but limited to img tags. MailSettingsFactory.getSigniture passes
     * it to Regexp.matchAll.
     */
    public static final String IMG_REGEXP = "</?img(?:(?:\\s+\\w+(?:\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>";

    /**
     * Both fields are set only by configure. The send methods use service directly, so calling
     * them before configure throws a NullPointerException.
     */
    private static EmailService service;
    private static Supplier<List<MailSettings>> settingsFactory;

    /**
     * Wraps the single-settings supplier into one that returns a one-element list. The supplier is
     * called on each getSettings call, not when configure runs.
     */
    public static void configure(EmailService service, Supplier<MailSettings> settingsFactory) {
        MailUtils.service = service;
        MailUtils.settingsFactory = () -> Collections.singletonList(settingsFactory.get());
    }

    /**
     * Throws IllegalArgumentException when configure has not run.
     */
    public static List<MailSettings> getSettings() {

        if (settingsFactory == null) {
            throw new IllegalArgumentException("Mail service is not configured");
        }

        return settingsFactory.get();
    }

    public static void sendEmailWithFiles(MailSettings settings, InternetAddress[] to, String subject,
            boolean isHtml, String body, File... files) throws Exception {
        service.sendEmail(settings, Arrays.asList(to), subject, isHtml, body, files);
    }

    public static void sendEmail(MailSettings settings, InternetAddress[] email, String subject,
            boolean isHtml, String body, Attachment... attachments) throws Exception {
        service.sendEmail(settings, Arrays.asList(email), subject, isHtml, body, attachments);
    }

    /**
     * Looks up settings through forUser with licence domain 0. InternetAddress.parse accepts a
     * comma-separated list, so the email argument may hold several recipients.
     */
    public static void sendEmail(String username, String email, String subject,
            boolean isHtml, String body, Attachment... attachments) throws Exception {

        MailSettings mailsettings = MailSettingsFactory.forUser(username, null)
                .orElseThrow(() -> new RecordNotFoundException("No mail settings found for user " + username));

        service.sendEmail(mailsettings, Arrays.asList(InternetAddress.parse(email)), subject, isHtml, body, attachments);
    }

    /**
     * Enables full JavaMail SMTP logging and sets javax.net.debug to all for this one send. The
     * finally block restores both logger levels even if the send fails, but the system property
     * stays set afterwards.
     */
    public static void sendTestMessage(final MailSettings settings, final InternetAddress to, final String subject,
            final String body) throws Exception {

        Level protocolLevel = Logger.getLogger("com.sun.mail.smtp.protocol").getLevel();
        Level mainLevel = Logger.getLogger("com.sun.mail.smtp").getLevel();

        try {

            System.setProperty("javax.net.debug", "all");
            Logger.getLogger("com.sun.mail.smtp.protocol").setLevel(Level.ALL);
            Logger.getLogger("com.sun.mail.smtp").setLevel(Level.ALL);

            service.sendEmail(settings, Collections.singletonList(to), subject, false, body, new Attachment[0]);

        } finally {

            Logger.getLogger("com.sun.mail.smtp.protocol").setLevel(protocolLevel);
            Logger.getLogger("com.sun.mail.smtp").setLevel(mainLevel);

        }
    }

    public static void composeMail(String to, String subject,
            String body) throws IOException, URISyntaxException {

        // Only the first configured settings entry is used, and only for its reply address.
        MailSettings mailSettings = MailUtils.getSettings().get(0);

        String from = mailSettings.getReplyTo();
        String enc = "UTF-8";

        // Nothing happens when there is no desktop or it has no mail action.
        if (Desktop.isDesktopSupported()) {

            Desktop d = Desktop.getDesktop();
            if (d.isSupported(Desktop.Action.MAIL)) {
                // Each present part is followed by "&". The trailing "&" or "?" is then removed,
                // so subject "Hi" to "a@b" gives mailto:a@b?subject=Hi.
                StringBuilder sb = new StringBuilder("mailto:" + to + "?");

                if (from != null) {
                    sb.append("from=").append(encode(from, enc)).append("&");
                }

                if (subject != null && subject.length() > 0) {
                    sb.append("subject=").append(encode(subject, enc)).append("&");
                }

                if (body != null && body.length() > 0) {
                    sb.append("body=").append(encode(body, enc)).append("&");
                }

                // Now remove last character (& or ?)
                // which is not necessary
                sb.deleteCharAt(sb.length() - 1);

                d.mail(new URI(sb.toString()));
            }
        }
    }

    /**
     * Check to see if this String contains HTML code. The test is for an open
     * ( &lt; ) and close ( &gt; ) tags together, so it is not sure if the text
     * is formatted html!
     */
    static boolean containsHTML(String text) {
        // Null is treated as not HTML. A single tag-like match such as "<b>" is enough to return
        // true.
        boolean result = text != null
                && Regexp.matchAny(HTML_REGEXP, text) != null;

        System.out.println(text);
        System.out.println("RESULT : " + result);

        return result;
    }

    /**
     * Returns the plain text that Html2Text extracts, or an empty string when parsing throws
     * IOException.
     */
    public static String stripHTML(String text) {

        Html2Text parser = new Html2Text();

        try {
            parser.parse(new StringReader(text));
            return parser.getText();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * URLEncoder turns spaces into "+", so each space is first swapped for a marker and the marker
     * is turned into %20 after encoding. For example, "a b&c" becomes "a--SPACE--b&c", then
     * "a--SPACE--b%26c", then "a%20b%26c". Input that already contains the marker text gets it
     * turned into %20 as well.
     */
    public static String encode(String s, String encoding) throws UnsupportedEncodingException {

        StringBuffer buf = new StringBuffer(s);

        String SPACE = "--SPACE--";
        for (int idx = buf.toString().indexOf(" ");
                idx != -1;
                idx = buf.toString().indexOf(" ")) {

            buf.replace(idx, idx + 1, SPACE);
        }

        buf = new StringBuffer(URLEncoder.encode(buf.toString(), encoding));

        for (int idx = buf.toString().indexOf(SPACE);
                idx != -1;
                idx = buf.toString().indexOf(SPACE)) {

            buf.replace(idx, idx + SPACE.length(), "%20");
        }

        return buf.toString();
    }

    private MailUtils() {
    }
}
