/*
 * Sends mail through MailUtils to an embedded GreenMail server on dynamic localhost ports, plain
 * SMTP and SMTPS, and to a STARTTLS-only SubEtha server. It then reads what arrived. The tests
 * cover stored settings with attachment, signature and copy to self, SMTPS sends with files,
 * refused sends (missing STARTTLS, bad password, unsupported content type), and a send that must
 * upgrade with STARTTLS first. The GreenMail server is shared by all tests and emptied before each
 * one.
 */
package uk.wellarix.mediamagic.common.util.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.smtp.server.Session;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.crypto.CryptoObject;
import uk.wellarix.mediamagic.common.net.CurlTest;
import uk.wellarix.mediamagic.common.util.mail.MailSettings.SecureConnection;

class MailUtilsTest {

    private static final String SELF = "test@testmail.example";
    private static GreenMail mail;

    @BeforeAll
    static void start() throws Exception {
        // GreenMail reads these properties when it starts, so they must be set before it is
        // constructed.
        System.setProperty("greenmail.tls.keystore.file", CurlTest.keyStore().getPath());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        // Port 0 with dynamicPort lets each protocol take a free port. The tests read the actual
        // ports back from getSmtp and getSmtps.
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "smtps") }));
        // The mailbox for SELF logs in as testuser/testsecret, which are the credentials the
        // stored settings use.
        mail.setUser(SELF, "testuser", "testsecret");
        mail.start();
        // MailUtils.getSettings reads the TESTMAIL rows through this supplier when it is called.
        MailUtils.configure(new SimpleMailService(), () -> MailSettingsFactory.getMailSettings("TESTMAIL"));
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    @BeforeEach
    void empty() throws Exception {
        // Clears the inboxes so the message counts in each test start at zero.
        mail.purgeEmailFromAllMailboxes();
    }

    /** The decoded text of each leaf part, keyed by file name or by mime type. */
    private static Map<String, String> parts(Part p, Map<String, String> out) throws Exception {
        if (p.getContent() instanceof Multipart mp) {
            for (int i = 0; i < mp.getCount(); i++) {
                parts(mp.getBodyPart(i), out);
            }
        } else {
            // Content-type parameters after ";" are dropped and the type is lowercased. A second
            // leaf with the same key overwrites the first.
            String key = p.getFileName() != null ? p.getFileName() : p.getContentType().replaceAll(";.*", "").toLowerCase();
            // CRLF is turned into LF so the expected strings can use plain newlines.
            out.put(key, new String(p.getInputStream().readAllBytes()).replace("\r\n", "\n"));
        }
        return out;
    }

    private static String causes(Throwable t) {
        // Joins the whole cause chain into one string, so a server reply deep inside a wrapped
        // exception can be searched.
        return t == null ? "" : t + " / " + causes(t.getCause());
    }

    private static MailSettings direct(SecureConnection security, int port) {
        // A null user and password mean these sends do not authenticate. The signature is "--
        // Test".
        return new MailSettings(security, "127.0.0.1", null, null, port, SELF, "-- Test", false);
    }

    @Test
    void storedSettingsSendHtmlWithAttachmentSignatureAndCopyToSelf() throws Exception {
        TestDatabase.start();
        MailSettings m = MailSettingsFactory.create("TESTMAIL");
        m.setTransport(SecureConnection.NO);
        m.setSmtpHost("127.0.0.1");
        m.setSmtpPort(mail.getSmtp().getPort());
        m.setSmtpUser("testuser");
        m.setSmtpPass(CryptoObject.encryptToJson("testsecret"));
        m.setReplyTo(SELF);
        m.setSignature("Regards, Test");
        m.setCcMail(true);
        MailSettingsFactory.save(m);

        MailUtils.sendEmail(MailUtils.getSettings().get(0), InternetAddress.parse("ops@dest.example"), "Report", "text/html",
                "<html><body><p>All good</p></body></html>", new Attachment("report.csv", "text/csv", "a;b\n1;2\n".getBytes()));

        assertTrue(mail.waitForIncomingEmail(5000, 2));
        assertEquals(2, mail.getReceivedMessages().length);
        MimeMessage copy = mail.findReceivedMessages(u -> u.getEmail().equals(SELF), msg -> true).findFirst().orElseThrow();
        assertEquals("Report", copy.getSubject());
        assertEquals(SELF, ((InternetAddress) copy.getFrom()[0]).getAddress());
        Map<String, String> parts = parts(copy, new LinkedHashMap<>());
        // Here the signature is appended after the closing html tag, inside <br/><br/><pre>.
        assertEquals("<html><body><p>All good</p></body></html><br/><br/><pre>Regards, Test</pre>", parts.get("text/html"));
        assertEquals("a;b\n1;2\n", parts.get("report.csv"));
    }

    @Test
    void smtpsSendsTestMessageAndFiles() throws Exception {
        SSLContext old = SSLContext.getDefault();
        // The SMTPS client must accept the test certificate, so the default SSL context is swapped
        // and restored in finally even if a send fails.
        SSLContext.setDefault(CurlTest.sslContext(false));
        try {
            MailSettings ssl = direct(SecureConnection.SSL, mail.getSmtps().getPort());
            MailUtils.sendTestMessage(ssl, new InternetAddress("ops@dest.example"), "Test", "It works");
            System.clearProperty("javax.net.debug");
            File file = Files.createTempFile("test-mail", ".txt").toFile();
            Files.writeString(file.toPath(), "file text");
            MailUtils.sendEmailWithFiles(ssl, InternetAddress.parse("a@dest.example, b@dest.example"), "Files", "text/html",
                    "<html><body>Hi</body></html>", file);
            file.delete();
        } finally {
            SSLContext.setDefault(old);
        }

        // One test message, plus the files message to two recipients, gives three received
        // messages.
        assertTrue(mail.waitForIncomingEmail(5000, 3));
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(3, got.length);
        assertEquals("Test", got[0].getSubject());
        // In plain text the signature follows the body after a blank line.
        assertEquals("It works\n\n-- Test", parts(got[0], new LinkedHashMap<>()).get("text/plain"));
        Map<String, String> files = parts(got[1], new LinkedHashMap<>());
        // With files, the signature is placed before </body>, not after </html>.
        assertEquals("<html><body>Hi<br/><br/><pre>-- Test</pre></body></html>", files.get("text/html"));
        // The attachment key is the temporary file's name, which only has a fixed prefix.
        assertTrue(files.entrySet().stream().anyMatch(e -> e.getKey().startsWith("test-mail") && e.getValue().equals("file text")), files.toString());
    }

    @Test
    void refusedSendsDeliverNothing() throws Exception {
        // GreenMail offers no STARTTLS, so TLS (STARTTLS required) must fail rather than fall back to plain text
        Exception tls = assertThrows(Exception.class, () -> MailUtils.sendTestMessage(direct(SecureConnection.TLS, mail.getSmtp().getPort()),
                new InternetAddress("ops@dest.example"), "TLS", "x"));
        assertTrue(causes(tls).contains("STARTTLS"), causes(tls));
        MailSettings wrongPassword = new MailSettings(SecureConnection.NO, "127.0.0.1", "testuser", "wrong", mail.getSmtp().getPort(), SELF, null, false);
        Exception auth = assertThrows(Exception.class, () -> MailUtils.sendTestMessage(wrongPassword, new InternetAddress("ops@dest.example"), "Auth", "x"));
        // 535 is the SMTP reply for failed authentication.
        assertTrue(causes(auth).contains("535"), causes(auth));
        // An application/pdf body is rejected before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> MailUtils.sendEmail(direct(SecureConnection.NO, mail.getSmtp().getPort()),
                InternetAddress.parse("ops@dest.example"), "Pdf", "application/pdf", "x"));
        // None of the three refused sends may deliver a message.
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    void startTlsSendsOnlyAfterUpgrade() throws Exception {
        // A one-element array lets the handler lambda pass its result back to the test thread.
        String[] got = new String[1];
        // requireTLS makes the server refuse mail before STARTTLS. The handler records whether TLS
        // had started, followed by the raw message.
        SMTPServer server = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1")).requireTLS()
                .startTlsSocketFactory(CurlTest.sslContext(true))
                .messageHandler((ctx, from, to, data) -> got[0] = ((Session) ctx).isTLSStarted() + " " + new String(data)).build();
        server.start();
        SSLContext old = SSLContext.getDefault();
        SSLContext.setDefault(CurlTest.sslContext(false));
        try {
            MailUtils.sendTestMessage(direct(SecureConnection.TLS, server.getPortAllocated()), new InternetAddress("ops@dest.example"), "Upgraded", "Sent over STARTTLS");
        } finally {
            SSLContext.setDefault(old);
            server.stop();
        }
        // The leading "true" proves the message arrived only after the upgrade.
        assertTrue(got[0].startsWith("true ") && got[0].contains("Subject: Upgraded") && got[0].contains("Sent over STARTTLS"), got[0]);
    }
}
