/*
 * Sends mail with JavaMail over SMTP or SMTPS. Each sendEmail overload builds a multipart whose
 * first part is the body: either plain text, or HTML with a plain alternative and inline file
 * images. It then appends one part per attachment and hands the result to sendMailCore.
 * sendMailCore turns MailSettings into session properties, connects and sends. Any failure other
 * than an attachment IOException goes through handleException. When the exception message holds a
 * bracketed http URL, handleException tries to open that URL and throws a
 * CopyToClipboardException.
 */
package uk.wellarix.mediamagic.common.util.mail;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Regexp;

public class JavaMailService implements EmailService {

  private static final Logger log = MLogger.log(JavaMailService.class);

  @Override
  public void sendEmail(
      MailSettings settings, List<InternetAddress> to, String subject, boolean isHtml, String body,
      Attachment... files) throws Exception {

    // The body part goes in first, and the attachments follow in argument order.
    MimeMultipart parts = new MimeMultipart();
    if (isHtml) {
      parts.addBodyPart(createHTMLPart(body));
    }
    else {
      parts.addBodyPart(createPlainTextPart(body));
    }
    try {
      for (Attachment a : files) {
        parts.addBodyPart(createAttachment(a));
      }

      sendMailCore(settings, to, subject, parts);

    } catch (IOException e) {
      throw new MessagingException("While processing attachments", e);
    } catch (Exception e) {
      // Every other failure, including send errors, is rethrown by handleException, possibly as a
      // CopyToClipboardException.
      handleException(e, true);
    }
  }

  @Override
  public void sendEmail(
      MailSettings settings, List<InternetAddress> to, String subject, boolean isHtml, String body, File... files)
      throws Exception {

    MimeMultipart parts = new MimeMultipart();
    if (isHtml) {
      parts.addBodyPart(createHTMLPart(body));
    }
    else {
      parts.addBodyPart(createPlainTextPart(body));
    }
    try {
      for (File a : files) {
        DataHandler dh = new DataHandler(new FileDataSource(a));
        parts.addBodyPart(createAttachmentForDataHandler(dh));
      }
      sendMailCore(settings, to, subject, parts);

    } catch (IOException e) {
      throw new MessagingException("While processing attachments", e);
    } catch (Exception e) {
      handleException(e, true);
    }
  }

  /**
   * Plain text goes first and HTML second, because a reader of multipart/alternative prefers the
   * last part it can show. Swapping them would make plain text the preferred view.
   */
  public BodyPart createHTMLPart(String plainText, String htmlText) throws MessagingException {
    BodyPart plain = createPlainTextPart(plainText);
    BodyPart html = createEmbeddedHTML(htmlText);
    MimeMultipart multi = new MimeMultipart("alternative");
    multi.addBodyPart(plain);
    multi.addBodyPart(html);
    MimeBodyPart main = new MimeBodyPart();
    main.setContent(multi);
    return main;
  }

  public BodyPart createPlainTextPart(String text) throws MessagingException {
    MimeBodyPart html = new MimeBodyPart();
    html.setText(text == null ? "" : text);
    return html;
  }

  public BodyPart createHTMLPart(String text) throws MessagingException {
    // The plain alternative is derived from the HTML by MailUtils.stripHTML.
    return createHTMLPart(MailUtils.stripHTML(text), text);
  }

  /**
   * Returns a text/html part. When the HTML has img tags whose src resolves to a file: URL, it
   * returns a multipart/related part instead, holding the rewritten HTML plus one inline image
   * part per such tag.
   */
  private BodyPart createEmbeddedHTML(String text) throws MessagingException {
    MimeMultipart content = null;
    if (text == null) {
      return createPlainTextPart("");
    }
    // Matches opening or closing img tags with any attributes. The first element of each row is
    // used below as the whole tag text.
    String[][] imgs = Regexp.matchAll("</?img(?:(?:\\s+\\w+(?:\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>", text);

    System.out.println(Arrays.deepToString(imgs));
    if (imgs.length > 0) {
      // The counter is incremented before use, so the first image gets content ID IMAGE10003 and
      // the next IMAGE10004. Tags that are skipped still use up a number.
      int imageNumber = 10002;
      content = new MimeMultipart("related");
      for (String[] img : imgs) {
        imageNumber++;
        // Tries a double-quoted src first, then an unquoted value. m[0] is used as the whole
        // attribute and m[1] as its value. Tags without any src are left as they are.
        String m[] = Regexp.matchAny("src\\s*=\\s*\"([^\"]*?)\"", img[0]);
        if (m == null) {
          m = Regexp.matchAny("src\\s*=\\s*(\\S*)", img[0]);
        }
        if (m != null) {

          try {

            URL url;
            // An absolute URL is used as given. Anything else is looked up as a classpath resource
            // relative to this class, which gives null when absent.
            try {
              url = new URL(m[1]);
            } catch (Exception e) {
              url = JavaMailService.class.getResource(m[1]);
            }

            if (url == null) {
              log.warn("Unable to find Image " + m[1]);
            }
            else if ("file".equals(url.getProtocol())) {
              String imgID = "IMAGE" + imageNumber;
              String newImage = img[0].replace(m[0], "src=\"cid:" + imgID + "\"");
              text = text.replace(img[0], newImage);
              content.addBodyPart(createEmbeddedImagePart(url, imgID));
            }
            else {
              log.warn("Unknown protocol " + url.getProtocol());
            }
          } catch (MalformedURLException e) {
            log.error("", e);
          } catch (IOException e) {
            throw new MessagingException(e.getMessage(), e);
          }
        }
      }
    }
    MimeBodyPart html = new MimeBodyPart();
    html.setContent(text, "text/html");

    if (content != null) {
      // The HTML is put at index 0 because the first part of multipart/related is its root, and
      // that root holds the cid references.
      content.addBodyPart(html, 0);
      MimeBodyPart bp = new MimeBodyPart();
      bp.setContent(content);
      return bp;
    }

    return html;
  }

  /**
   * The Content-ID is the cid in angle brackets, which is the form that the HTML's cid: references
   * resolve to.
   */
  private BodyPart createEmbeddedImagePart(URL url, String cid) throws MessagingException, IOException {
    if (url == null) {
      throw new NullPointerException();
    }
    MimeBodyPart attach = new MimeBodyPart();
    URLDataSource fds = new URLDataSource(url);
    System.out.println(" Found file url " + url.toExternalForm());
    attach.setDataHandler(new DataHandler(fds));
    attach.setFileName(fds.getName());
    attach.setDisposition("inline");
    attach.setContentID("<" + cid + ">");
    return attach;

  }

  public void attachFiles(Multipart parts, File... files) throws MessagingException {
    for (int i = 0; i < files.length; i++) {
      FileDataSource fds = new FileDataSource(files[i]);
      MimeBodyPart attach = new MimeBodyPart();
      attach.setDataHandler(new DataHandler(fds));
      attach.setFileName(fds.getName());
      parts.addBodyPart(attach);
    }
  }

  /**
   * The file name comes from the handler's name, which for a FileDataSource is the name of the
   * file.
   */
  public BodyPart createAttachmentForDataHandler(DataHandler dh) throws MessagingException, IOException {
    MimeBodyPart attach = new MimeBodyPart();
    attach.setDataHandler(dh);
    attach.setFileName(dh.getName());
    return attach;
  }

  public BodyPart createAttachment(Attachment dh) throws MessagingException, IOException {
    MimeBodyPart attach = new MimeBodyPart();
    attach.setDataHandler(new DataHandler(new ByteArrayDataSource(dh.getContent(), dh.getMimeType())));
    attach.setFileName(dh.getName());
    return attach;
  }

  /**
   * Sends to every recipient. The transport is closed even when connect or send fails.
   */
  private void sendMailCore(
      MailSettings settings, List<InternetAddress> to, String subject, Multipart content) throws MessagingException {

    String smtpHost = settings.getSmtpHost();
    String smtpUser = settings.getSmtpUser();
    String smtpPass = settings.getSmtpPass();
    Integer smtpPort = settings.getSmtpPort();
    MailSettings.SecureConnection conType = settings.getTransport();
    // The reply address is the sender, and it also gets a blind copy when ccMail is set.
    InternetAddress from = new InternetAddress(settings.getReplyTo());

    log.info("Sending email to : " + to + " -- Via : " + smtpHost + ":" + smtpPort + "(" + conType + ")");

    Properties props = new Properties();
    // A null or empty host fails here, before any connection is tried.
    if (smtpHost == null || smtpHost.length() <= 0) {
      throw new AddressException("Bad or empty SMTP host");
    }
    props.put("mail.smtp.debug", "true");
    // Connection timeout in milliseconds.
    props.put("mail.smtp.connectiontimeout", 10000);
    // conType must not be null, because a switch on a null enum throws NullPointerException.
    // INHERIT never arrives here, since getTransport maps it to NO.
    switch (conType) {
      case NO:
        break;
      case TLS:
        // STARTTLS upgrades a plain SMTP connection. SSL and SSL_TLSv1 use the smtps transport
        // below instead.
        props.put("mail.smtp.starttls.enable", "true");
        break;
      case INHERIT:
        break;
      case SSL:
        break;
      case SSL_TLSv1:
        props.setProperty("mail.smtps.ssl.protocols", "TLSv1 TLSv1.1 TLSv1.2");
        break;
    }

    // Authentication is switched on only when both the user and the password are non-empty.
    if (smtpUser != null && smtpUser.length() > 0 && smtpPass != null && smtpPass.length() > 0) {
      log.info("Performing SMTP Authentication with " + smtpUser);
      props.put("mail.smtp.auth", "true");
    }

    // Session.getInstance builds a new session from these properties on each call.
    Session session = Session.getInstance(props);
    if (log.isDebugEnabled()) {
      session.setDebug(true);
    }

    Message msg = new MimeMessage(session);
    msg.setFrom(from);
    for (InternetAddress t : to) {
      msg.addRecipient(Message.RecipientType.TO, t);
    }
    if (settings.isCcMail()) {
      msg.addRecipient(Message.RecipientType.BCC, from);
    }
    msg.setSentDate(new Date(System.currentTimeMillis()));
    msg.setSubject(subject);
    msg.setContent(content);

    Transport t;
    // SSL and SSL_TLSv1 connect over smtps, and every other type uses plain smtp.
    if (conType == MailSettings.SecureConnection.SSL || conType == MailSettings.SecureConnection.SSL_TLSv1) {
      t = session.getTransport("smtps");
    }
    else {
      t = session.getTransport("smtp");
    }
    try {
      // smtpPort is unboxed to int here, so a null port throws NullPointerException.
      t.connect(smtpHost, smtpPort, smtpUser, smtpPass);
      t.sendMessage(msg, msg.getAllRecipients());
    } finally {
      t.close();
    }
    log.info("Mail Sent to : " + Arrays.toString(msg.getAllRecipients()) + " -- Via : " + smtpHost + ":" + smtpPort);
  }

  /**
   * Rethrows e unchanged unless its message has a bracketed URL that starts with http. In that
   * case it tries to open the URL in the desktop browser and throws a CopyToClipboardException
   * that carries the URL.
   */
  public void handleException(Exception e, boolean verbose) throws Exception {

    String message = e.getMessage();
    if (message == null) {
      throw e;
    }
    // Newlines are removed first so that a URL split across lines still matches.
    message = message.replace("\n", "");
    // Group 1 is the text before the bracket and group 2 is the URL. Any copy of that text is
    // removed from the URL and spaces become %20, so "a b" turns into "a%20b".
    String r[] = Regexp.match("(?s)(.*?)<(http.*?)>.*", message);
    if (r != null) {
      String strip = r[1];
      String url = r[2];
      url = url.replace(strip, "");
      url = url.replace(" ", "%20");
      if (Desktop.isDesktopSupported()) {
        try {
          Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e2) {
          log.error("While opening browser", e);
          throw new CopyToClipboardException("Could not open browser, the URL has been copied to your clipboard. Please paste it in your browser", url);
        }
        // Even after the browser opens, an exception is still thrown, asking the user to
        // authenticate.
        throw new CopyToClipboardException("Please authenticate using your browser", url);
      }
      else {
        throw new CopyToClipboardException("Could not open browser, the URL has been copied to your clipboard. Please paste it in your browser", url);
      }
    }
    throw e;

  }
}
