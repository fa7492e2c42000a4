/*
 * Provides an EmailService implementation covering both sendEmail overloads, one for in-memory
 * Attachment objects and one for files, plus a public static logger for this class obtained from
 * MLogger.
 */
package uk.wellarix.mediamagic.common.util.mail;

import java.io.File;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class ApacheMailService implements EmailService {
  public static final Logger log = MLogger.log(ApacheMailService.class);

  @Override
  public void sendEmail(MailSettings settings, List<InternetAddress> to, String subject, boolean isHtml, String body, Attachment... files) throws Exception {

  }

  @Override
  public void sendEmail(MailSettings settings, List<InternetAddress> to, String subject, boolean isHtml, String body, File... files) throws Exception {

  }

}
