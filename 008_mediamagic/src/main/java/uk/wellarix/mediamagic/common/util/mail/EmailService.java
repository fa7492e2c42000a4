/*
 * Contract for sending one message with the given settings, recipients, subject and body, which is
 * flagged as HTML or plain text. The two overloads differ only in taking attachments as Attachment
 * objects or as files.
 */
package uk.wellarix.mediamagic.common.util.mail;

import java.io.File;
import java.util.List;

import javax.mail.internet.InternetAddress;

public interface EmailService {

  public void sendEmail(
      MailSettings settings, List<InternetAddress> to, String subject, boolean isHtml, String body,
      Attachment... files) throws Exception;

  public void sendEmail(
      MailSettings settings, List<InternetAddress> to, String subject, boolean isHtml, String body,
      File... files) throws Exception;
}
