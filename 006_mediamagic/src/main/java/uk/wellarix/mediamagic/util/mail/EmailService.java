/*
 * Contract for sending one message to a list of recipients with given settings, attaching either
 * in-memory attachments or files.
 */
package uk.wellarix.mediamagic.util.mail;

import java.io.File;
import java.util.List;

import javax.mail.internet.InternetAddress;

public interface EmailService {
	void sendEmail(MailSettings settings, List<InternetAddress> to, String subject, boolean isHtml, String body, Attachment... attachments) throws Exception;

	/**
	 * A call with no trailing attachments matches both varargs overloads and will not compile, so
	 * callers pass an empty typed array.
	 */
	void sendEmail(MailSettings settings, List<InternetAddress> to, String subject, boolean isHtml, String body, File... files) throws Exception;

}
