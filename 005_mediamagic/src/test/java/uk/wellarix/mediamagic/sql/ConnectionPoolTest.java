/*
 * Exercises MagicConnectionPool against the shared PostgreSQL test database. It covers the default
 * pool, a named pool whose connection is lent to one holder at a time, and a pool that reaches the
 * database through an embedded Apache MINA SSH server. Server-side values from pg_backend_pid and
 * pg_stat_activity show whether two borrowers shared one session and when that session ended. Each
 * named pool is shut down inside its own test.
 */
package uk.wellarix.mediamagic.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.UserInfo;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.common.util.SSHUtils;
import uk.wellarix.mediamagic.sql.connect.DBConfig;
import uk.wellarix.mediamagic.sql.connect.SSHConfig;

class ConnectionPoolTest {

    @BeforeAll
    static void database() throws Exception {
        TestDatabase.start();
    }

    /**
     * Runs q through SQLBuilder and returns its value as a string, or null when the builder yields
     * none.
     */
    static String scalar(Connection c, String q) throws SQLException {
        return SQLBuilder.create(c).executeQuery(q).asString().orElse(null);
    }

    @Test
    void defaultPoolIsTheTestDatabase() throws Exception {
        try (Connection c = MagicConnectionPool.getConnection()) {
            assertEquals(TestDatabase.NAME, scalar(c, "SELECT current_database()"));
            assertEquals("MagicTest", scalar(c, "SELECT current_setting('application_name')"));
        }
        assertTrue(MagicConnectionPool.hasMinimumServerVersion(9, 5));
        // The default pool is already set up, as the checks above show, so a second
        // initialiseDefault is expected to be refused.
        assertThrows(IllegalArgumentException.class,
                () -> MagicConnectionPool.initialiseDefault("Again", "127.0.0.1", TestDatabase.NAME, "magic", "", false));
        // An unknown pool name is expected to raise SQLException rather than return null.
        assertThrows(SQLException.class, () -> MagicConnectionPool.getConnection("Demo.none", true));
    }

    @Test
    void oneLockedConnectionPerNameUntilShutdown() throws Exception {
        String name = "Demo.pool";
        MagicConnectionPool.initialise("Demo", name, "127.0.0.1", TestDatabase.NAME, "magic", "");
        String pid;
        CompletableFuture<String> other;
        try (Connection c = MagicConnectionPool.getConnection(name, false)) {
            pid = scalar(c, "SELECT pg_backend_pid()::text");
            assertFalse(c.getAutoCommit());
            // From the thread holding the connection, a second request is expected to fail at once
            // rather than wait on itself.
            assertThrows(SQLException.class, () -> MagicConnectionPool.getConnection(name, true));
            other = CompletableFuture.supplyAsync(() -> {
                try (Connection c2 = MagicConnectionPool.getConnection(name, true)) {
                    return scalar(c2, "SELECT pg_backend_pid()::text");
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
            // Another thread's request is expected to block while this one holds the name; 500 ms
            // gives it time to finish if it did not.
            Thread.sleep(500);
            assertFalse(other.isDone());
            assertTrue(MagicConnectionPool.isLocked(name));
        }
        // Once the first connection is closed the waiting thread gets it, and the equal pid shows
        // the same server session was handed over.
        assertEquals(pid, other.get(10, TimeUnit.SECONDS));

        MagicConnectionPool.shutdown(name);
        assertThrows(SQLException.class, () -> MagicConnectionPool.getConnection(name, true));
        boolean gone = false;
        // The backend may linger briefly after shutdown, so pg_stat_activity is polled up to 50
        // times, 100 ms apart, about 5 seconds in all.
        for (int i = 0; i < 50 && !gone; i++) {
            gone = !SQLUtils.existsf("SELECT 1 FROM pg_stat_activity WHERE pid = %s::int", pid);
            Thread.sleep(100);
        }
        assertTrue(gone);
    }

    @Test
    void connectsThroughAnSshTunnel() throws Exception {
        JSch jsch = new JSch();
        // Generates a fresh 2048-bit RSA pair with JSch; the public half is parsed back through
        // MINA so the server can compare the offered key with it.
        KeyPair pair = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
        ByteArrayOutputStream prv = new ByteArrayOutputStream(), pub = new ByteArrayOutputStream();
        pair.writePrivateKey(prv);
        pair.writePublicKey(pub, "demo");
        PublicKey allowed = AuthorizedKeyEntry.parseAuthorizedKeyEntry(pub.toString(StandardCharsets.UTF_8).trim())
                .resolvePublicKey(null, PublicKeyEntryResolver.IGNORING);

        // Written by server threads in canConnect and read by the test thread, hence a concurrent
        // list.
        List<String> forwarded = new CopyOnWriteArrayList<>();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the server pick a free port, read back later with getPort.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user tunnel presenting the generated key is let in.
        sshd.setPublickeyAuthenticator((user, key, s) -> "tunnel".equals(user) && KeyUtils.compareKeys(allowed, key));
        sshd.setForwardingFilter(new AcceptAllForwardingFilter() {
            @Override
            public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
                forwarded.add(address.getHostName() + ":" + address.getPort());
                return super.canConnect(type, address, session);
            }
        });
        sshd.start();
        // Installed before the pool connects so JSch's host key question is answered without a
        // prompt; cleared again in the finally block.
        SSHUtils.setUserInfo(new AcceptHostInMemory());
        try {
            DBConfig db = new DBConfig();
            db.setApplication("Demo");
            db.setHostname("127.0.0.1");
            db.setPort(5432);
            db.setDatabase(TestDatabase.NAME);
            db.setUsername("magic");
            SSHConfig ssh = SSHConfig.fromConnectionString("tunnel@127.0.0.1:" + sshd.getPort());
            ssh.setDbConfig(db);
            ssh.setPrivateKey(prv.toString(StandardCharsets.UTF_8));
            ssh.setPublicKey(pub.toString(StandardCharsets.UTF_8));

            MagicConnectionPool.initialise("Demo.ssh", ssh);
            try (Connection c = MagicConnectionPool.getConnection("Demo.ssh", true)) {
                assertEquals(TestDatabase.NAME, scalar(c, "SELECT current_database()"));
                // Shows the session arrived through the tunnel: its application name is expected
                // to carry the SSH user at localhost.
                assertTrue(scalar(c, "SELECT current_setting('application_name')").startsWith("Demo/ssh:tunnel@localhost:"));
            } finally {
                MagicConnectionPool.shutdown("Demo.ssh");
            }
            // Exactly one forwarding request reached the server, aimed at the database host and
            // port set above.
            assertEquals(List.of("127.0.0.1:5432"), forwarded);
        } finally {
            // Clears the global user info so later SSH connections do not inherit this
            // auto-accept.
            SSHUtils.setUserInfo(null);
            sshd.stop(true);
        }
    }

    /** Accepts the test server's fresh host key for this session only, without writing a known_hosts file. */
    static class AcceptHostInMemory implements UserInfo {
        @Override public String getPassphrase() { return null; }
        @Override public String getPassword() { return null; }
        @Override public boolean promptPassword(String message) { return false; }
        @Override public boolean promptPassphrase(String message) { return false; }
        /**
         * Says yes to every question except one whose message contains "does not exist". The
         * unknown host key is accepted, while an offer to create a missing known-hosts file is
         * declined.
         */
        @Override public boolean promptYesNo(String message) { return !message.contains("does not exist"); }
        @Override public void showMessage(String message) { }
    }
}
