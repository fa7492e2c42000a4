package uk.wellarix.mediamagic.common.util.mail;

import jakarta.mail.internet.InternetAddress;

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
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.wellarix.mediamagic.common.util.Html2Text;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.sql.RecordNotFoundException;

/**
 * Utility functions to assist in the dispatch of e-mails
 */
public class MailUtils {
    
    /**
     * Both fields stay null until configure runs. The send methods use service without a check, so
     * configure must be called before any mail is sent.
     */
    private static EmailService service;
    private static Callable<List<MailSettings>> settingsFactory;

    /**
     * Replaces any earlier configuration. The factory runs again on every getSettings call, so
     * changed settings are picked up without calling configure again.
     */
    public static void configure(EmailService service, Callable<List<MailSettings>> settingsFactory) {
        MailUtils.service = service;
        MailUtils.settingsFactory = settingsFactory;
    }
    
    /**
     * Fails with IllegalArgumentException, rather than returning an empty list, when configure has
     * not been called.
     */
    public static List<MailSettings> getSettings() throws Exception {
        if (settingsFactory == null) {
            throw new IllegalArgumentException("Mail service is not configured");
        }
        return settingsFactory.call();
    }
    
    /**
     * Send an email with attachments
     * @param to Recipients
     * @param mimeType mime type : text/plain or text/html
     * @param body Contents of the email
     * @param files array of File to be added as attachments
     * @throws Exception In case of errors
     */
    public static void sendEmailWithFiles(MailSettings settings, InternetAddress[] to, String subject, String mimeType, String body, File...files) throws Exception {
        // Arrays.asList gives a fixed-size view of the array, so the service cannot add recipients
        // to it.
        service.sendEmail(settings, Arrays.asList(to), subject, mimeType, body, files);
    }

    /**
     * Send an email with attachments
     * @param email Recipients
     * @param mimeType mime type : text/plain or text/html
     * @param body Contents of the email
     * @param attachments array of Attachment
     * @throws Exception In case of errors
     */
    public static void sendEmail(MailSettings settings, InternetAddress[] email, String subject, String mimeType, String body,
            Attachment...attachments) throws Exception {
        service.sendEmail(settings, Arrays.asList(email), subject, mimeType, body, attachments);
    }
    
    /**
     * Send an email with attachments, using the mail settings of the given user
     * @param email Recipient addresses
     * @param mimeType mime type : text/plain or text/html
     * @param body Contents of the email
     * @param attachments array of Attachment
     * @throws Exception In case of errors
     */
    public static void sendEmail(String username, String email, String subject, 
            String mimeType, String body, Attachment...attachments) throws Exception {
        // A user without a mail settings record fails with RecordNotFoundException before any
        // connection is made.
        MailSettings mailsettings = MailSettingsFactory.forUser(username, null).
                orElseThrow(() -> new RecordNotFoundException("No mail settings found for user " + username));
        // InternetAddress.parse accepts a comma-separated list, so one string can name several
        // recipients.
        service.sendEmail(mailsettings, Arrays.asList(InternetAddress.parse(email)), subject, mimeType, body, attachments);
    }
    
    public static void sendTestMessage(MailSettings settings, InternetAddress to, String subject, String body) throws Exception {
        // Keep the current levels so the finally block can restore them even when sending fails. A
        // null level means the logger inherits from its parent.
        Level oldLevel = Logger.getLogger("com.sun.mail.smtp.protocol").getLevel();
        Level oldLevelMain = Logger.getLogger("com.sun.mail.smtp").getLevel();
        try {
            System.setProperty("javax.net.debug","all");

            Logger.getLogger("com.sun.mail.smtp.protocol").setLevel(Level.ALL);
            Logger.getLogger("com.sun.mail.smtp").setLevel(Level.ALL);

            // Pass an empty attachment array rather than null, because the service loops over it.
            service.sendEmail(settings, Collections.singletonList(to), subject, "text/plain", body, new Attachment[0]);
        } finally {
            Logger.getLogger("com.sun.mail.smtp.protocol").setLevel(oldLevel);
            Logger.getLogger("com.sun.mail.smtp").setLevel(oldLevelMain);
        }
    }

    /** 
     * Opens the user's preferred mail composition program with given parameters filled in
     * @throws URISyntaxException 
     */
    public static void composeMail(String to, String subject, String body) throws IOException, URISyntaxException, Exception {
        // Only the first settings entry supplies the from address. An empty list throws
        // IndexOutOfBoundsException.
        MailSettings mailSettings = getSettings().get(0);
        String from = mailSettings.getReplyTo();
        String enc = "UTF-8";
        // Does nothing, without an error, when the desktop or its mail action is unsupported.
        if (Desktop.isDesktopSupported()) {
            Desktop d = Desktop.getDesktop();
            if (d.isSupported(Desktop.Action.MAIL)) {
                StringBuilder sb = new StringBuilder("mailto:"+to+"?");
                if(from != null) {
                    sb.append("from=").append(encode(from, enc)).append("&");
                }
                if(subject != null && subject.length() > 0) {
                    sb.append("subject=").append(encode(subject, enc)).append("&");
                }
                if(body != null && body.length() > 0) {
                    sb.append("body=").append(encode(body, enc)).append("&");
                }
                sb.deleteCharAt(sb.length()-1);
                d.mail(new URI(sb.toString()));
            }
        }
    }
    public static final String HTML_REGEXP = "</?\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>";
    public static final String IMG_REGEXP = "</?img(?:(?:\\s+\\w+(?:\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>";
    /**
     * Checks if a string contains HTML tags or not by matching the string against a regular expression
     * @param text The text to check
     * @return true if string contains HTML tags false otherwise
     */
    static boolean containsHTML(String text) {
        // Null text counts as containing no HTML.
        boolean result = text != null && Regexp.matchAny(HTML_REGEXP, text) != null;
        System.out.println(text);
        System.out.println("RESULT : "+result);
        return result;
    }

    /**
     * A read error returns an empty string instead of an exception. Null text fails inside the
     * StringReader constructor.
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
     * URLEncoder turns spaces into '+', which mail clients show as a literal plus in mailto
     * values. Spaces are swapped for a marker before encoding and restored as %20 afterwards, so
     * "a b&c" becomes "a%20b%26c". Any literal "--SPACE--" in the input also comes out as %20.
     */
    public static String encode(String s, String encoding) throws UnsupportedEncodingException {
        StringBuffer buf = new StringBuffer(s);
        //replace all spaces with %20
        {
            String SPACE = "--SPACE--";
            for(int idx = buf.toString().indexOf(" "); idx != -1; idx = buf.toString().indexOf(" ")) {
                buf.replace(idx, idx+1, SPACE);
            }
            //does the normal encode
            buf = new StringBuffer(URLEncoder.encode(buf.toString(), encoding));
            //put back all spaces
            for(int idx = buf.toString().indexOf(SPACE); idx != -1; idx = buf.toString().indexOf(SPACE)) {
                buf.replace(idx, idx+SPACE.length(), "%20");
            }
        }
        return buf.toString();
    }

    /**
     * Prevents instantiation because every member is static.
     */
    private MailUtils() { }

}
