package uk.wellarix.mediamagic.common.util.mail;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.util.List;

public interface EmailService {
	
	public void sendEmail(MailSettings settings, List<InternetAddress> recipients, String subject, String message, String title, File... attachments) throws Exception;
	
	public void sendEmail(MailSettings settings, List<InternetAddress> recipients, String subject, String message, String title, Attachment... attachments) throws Exception;
}
