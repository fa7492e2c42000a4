/*
 * Sends one email under given MailSettings; the two overloads differ only in taking attachments as
 * files or as in-memory Attachment objects.
 */
package uk.wellarix.mediamagic.common.util.mail;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.util.List;

public interface EmailService {
	
	public void sendEmail(MailSettings settings, List<InternetAddress> recipients, String subject, String mimeType, String body, File... attachments) throws Exception;
	
	public void sendEmail(MailSettings settings, List<InternetAddress> recipients, String subject, String mimeType, String body, Attachment... attachments) throws Exception;
}
