/*
 * Checks how stored mail settings combine across three levels: global rows chosen by reply-to
 * domain, and per-user rows. A user row overrides only the fields it sets, and the rest come from
 * the global row whose domain matches. Rows are created and saved through MailSettingsFactory and
 * resolved with forUser, resolve and getMailSettings. They are deleted at the end even if an
 * assertion fails.
 */
package uk.wellarix.mediamagic.common.util.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.crypto.CryptoObject;
import uk.wellarix.mediamagic.common.util.mail.MailSettings.SecureConnection;

class MailSettingsFactoryTest {

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.start();
    }

    /**
     * Fills the fields the cases vary and returns the saved settings. The returned object's id is
     * used later to match and delete rows.
     */
    static MailSettings save(MailSettings m, String replyTo, String host, Integer port, String user) throws Exception {
        m.setReplyTo(replyTo);
        m.setSmtpHost(host);
        m.setSmtpPort(port);
        m.setSmtpUser(user);
        return MailSettingsFactory.save(m);
    }

    @Test
    void globalDomainAndUserSettings() throws Exception {
        // Without a user, create gives TLS and a default reply-to taken from the test database.
        MailSettings created = MailSettingsFactory.create(null);
        assertEquals(SecureConnection.TLS, created.getTransport());
        assertEquals("reply@mail.test", created.getReplyTo());
        created.setSmtpPass(CryptoObject.encryptToJson("s3cret"));
        MailSettings global = save(created, "office@demo-mail.example", "127.0.0.1", 2525, "office");
        // Two global rows, told apart only by the domain of their reply-to address.
        MailSettings other = save(MailSettingsFactory.create(null), "office@demo-other.example", "127.0.0.2", 25, "other");
        // A null host and port make this user row take them from the matching global row.
        MailSettings inherit = save(MailSettingsFactory.create("DEMO_MAIL_1"), "one@demo-mail.example", null, null, "one");
        created = MailSettingsFactory.create("DEMO_MAIL_2");
        created.setTransport(SecureConnection.SSL);
        MailSettings own = save(created, "two@demo-mail.example", "127.0.0.3", 465, null);
        try {
            // User DEMO_MAIL_1 keeps its own id, reply-to and login. Host, port, decrypted
            // password and transport come from the global row for demo-mail.example.
            MailSettings m = MailSettingsFactory.forUser("DEMO_MAIL_1", "demo-mail.example").get();
            assertEquals(inherit.getId(), m.getId());
            assertEquals("one@demo-mail.example", m.getReplyTo());
            assertEquals("one", m.getSmtpUser());
            assertEquals("127.0.0.1", m.getSmtpHost());
            assertEquals(2525, m.getSmtpPort());
            assertEquals("s3cret", m.getSmtpPass());
            assertEquals(SecureConnection.TLS, m.getTransport());

            // DEMO_MAIL_2 sets its own host and SSL, but its null login is filled from the global
            // row ("office").
            m = MailSettingsFactory.forUser("DEMO_MAIL_2", "demo-mail.example").get();
            assertEquals("127.0.0.3", m.getSmtpHost());
            assertEquals("office", m.getSmtpUser());
            assertEquals(SecureConnection.SSL, m.getTransport());

            // A user with no row of its own gets the whole global row for its domain.
            m = MailSettingsFactory.forUser("DEMO_MAIL_3", "demo-other.example").get();
            assertEquals(other.getId(), m.getId());
            // Changing only the reply-to domain makes resolve take the host from the other global
            // row.
            assertEquals("127.0.0.2", MailSettingsFactory.resolve(inherit.override(SecureConnection.INHERIT, null, null, null, null,
                    "x@demo-other.example", null, false)).getSmtpHost());

            // The user's merged row comes first in the list, and the global rows are also
            // included.
            List<MailSettings> list = MailSettingsFactory.getMailSettings("DEMO_MAIL_2");
            assertEquals("two@demo-mail.example", list.get(0).getReplyTo());
            assertEquals("office", list.get(0).getSmtpUser());
            assertTrue(list.stream().anyMatch(s -> s.getId() == global.getId()));
        } finally {
            MailSettingsFactory.delete(List.of(global.getId(), other.getId(), inherit.getId(), own.getId()));
        }
        // After delete, the row is gone from the full list.
        assertFalse(MailSettingsFactory.getAllSettings().stream().anyMatch(s -> s.getId() == own.getId()));
    }
}
