/*
 * Sends mail through the Simple Java Mail library in two variants that differ only in how
 * attachments are given: as Attachment objects or as local files. Each call builds the message
 * from the MailSettings (sender, signature, blind copy). It then builds a fresh mailer from the
 * same settings' SMTP host, port, transport and optional credentials, so nothing is kept between
 * sends. The signature is added according to the mime type, and any type other than HTML or plain
 * text is rejected before a mailer is built.
 */
package uk.wellarix.mediamagic.common.util.mail;

import jakarta.activation.FileDataSource;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.simplejavamail.api.email.EmailPopulatingBuilder;
import org.simplejavamail.api.email.Recipient;
import org.simplejavamail.api.mailer.config.TransportStrategy;
import org.simplejavamail.email.EmailBuilder;
import org.simplejavamail.mailer.MailerBuilder;
import org.simplejavamail.mailer.internal.MailerRegularBuilderImpl;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.MimeTypes;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class SimpleMailService implements EmailService {
    
    public static final Logger log = MLogger.log(SimpleMailService.class);

    /**
     * Maps the configured transport onto the library's strategy: SSL uses SMTPS, both TLS variants
     * use SMTP_TLS, and anything else falls back to plain SMTP.
     */
    private TransportStrategy getTransport(MailSettings settings) {
        switch (settings.getTransport()) {
        case SSL:
            return TransportStrategy.SMTPS;
        case SSL_TLSv1:
            return TransportStrategy.SMTP_TLS;
        case TLS:
            return TransportStrategy.SMTP_TLS;
        default:
            return TransportStrategy.SMTP;
        }
    }

    @Override
    public void sendEmail(MailSettings settings, List<InternetAddress> to, String subject, String mimeType, String body,
            Attachment... files) throws Exception {
        
        // The sender is the reply-to address, and each recipient becomes a TO recipient that keeps
        // its personal name.
        EmailPopulatingBuilder emailBuilder = EmailBuilder.startingBlank()
                .from(settings.getReplyTo())
                .withRecipients(to.stream().map(i -> new Recipient(i.getPersonal(), i.getAddress(), Message.RecipientType.TO)).collect(Collectors.toList()))
                .withSubject(subject);
            if (MimeTypes.isHTML(mimeType)) {
                if (!Strings.isBlank(settings.getSignature())) {
                    // In this variant the signature goes after the whole HTML body, wrapped in pre
                    // so its line breaks are kept.
                    body += "<br/><br/><pre>" + settings.getSignature() + "</pre>";
                }
                emailBuilder.withHTMLText(body);
            } else if (MimeTypes.isPlainText(mimeType)) {
                if (!Strings.isBlank(settings.getSignature())) {
                    body += "\n\n" + settings.getSignature();
                }
                emailBuilder.withPlainText(body);
            } else {
                // Thrown after the sender and recipients are set but before any mailer exists, so
                // an unsupported type fails without sending.
                throw new IllegalArgumentException("Mime type " + mimeType + " is not supported for email");
            }
            
            for (Attachment a : files) {
                emailBuilder.withAttachment(a.getName(), a.getContent(), a.getMimeType());
            }
            
            // When ccMail is on, the sender's own reply-to address gets a blind copy of every
            // message.
            if (settings.isCcMail()) {
                emailBuilder.bcc(settings.getReplyTo());
            }

            MailerRegularBuilderImpl mailBuilder = MailerBuilder
                    .withTransportStrategy(getTransport(settings))
                    .withSMTPServerHost(settings.getSmtpHost())
                    .withSMTPServerPort(settings.getSmtpPort());
            
            // Credentials are passed only when a user name is set; an empty user name means
            // connecting without logging in.
            if (Strings.isNotEmpty(settings.getSmtpUser())) {
                mailBuilder.withSMTPServerUsername(settings.getSmtpUser());
                mailBuilder.withSMTPServerPassword(settings.getSmtpPass());
            }

            // The library's debug logging follows this class's INFO level rather than a setting of
            // its own.
            if (log.isInfoEnabled()) {
                mailBuilder.withDebugLogging(true);
            }

            // The mailer is built for this one message and is not reused.
            mailBuilder
                .buildMailer()
                .sendMail(emailBuilder.buildEmail());
    }

    @Override
    public void sendEmail(MailSettings settings, List<InternetAddress> to, String subject, String mimeType, String body,
            File... files) throws Exception {
        
        EmailPopulatingBuilder emailBuilder = EmailBuilder.startingBlank()
            .from(settings.getReplyTo())
            .withRecipients(to.stream().map(i -> new Recipient(i.getPersonal(), i.getAddress(), Message.RecipientType.TO)).collect(Collectors.toList()))
            .withSubject(subject);
        
        if (MimeTypes.isHTML(mimeType)) {
            if (!Strings.isBlank(settings.getSignature())) {
                // Here the signature is inserted just before a closing body tag that is followed
                // by a closing html tag, with any whitespace between them. If the body lacks that
                // pair, replaceAll changes nothing and no signature is added.
                body = body.replaceAll("</body>(\\s*)</html>", "<br/><br/><pre>" + settings.getSignature() + "</pre></body></html>");
            }
            emailBuilder.withHTMLText(body);
        } else if (MimeTypes.isPlainText(mimeType)){
            if (!Strings.isBlank(settings.getSignature())) {
                body += "\n\n" + settings.getSignature();
            }
            emailBuilder.withPlainText(body);
        } else {
            throw new IllegalArgumentException("Mime type " + mimeType + " is not supported for email");
        }
        
        for (File f : files) {
            // Each file is attached under its own name, and FileDataSource supplies its content
            // type.
            emailBuilder.withAttachment(f.getName(), new FileDataSource(f));
        }
        
        if (settings.isCcMail()) {
            emailBuilder.bcc(settings.getReplyTo());
        }

        MailerRegularBuilderImpl mailBuilder = MailerBuilder
                .withTransportStrategy(getTransport(settings))
                .withSMTPServerHost(settings.getSmtpHost())
                .withSMTPServerPort(settings.getSmtpPort());
        
        if (Strings.isNotEmpty(settings.getSmtpUser())) {
            mailBuilder.withSMTPServerUsername(settings.getSmtpUser());
            mailBuilder.withSMTPServerPassword(settings.getSmtpPass());
        }

        if (log.isInfoEnabled()) {
            mailBuilder.withDebugLogging(true);
        }

        mailBuilder
            .buildMailer()
            .sendMail(emailBuilder.buildEmail());
    }
}
