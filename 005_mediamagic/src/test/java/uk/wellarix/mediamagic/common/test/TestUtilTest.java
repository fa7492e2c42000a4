/*
 * Checks the test harness against the local test database. The framework is started, then the pool
 * is shut down and rebuilt through TestUtil, and the test confirms that both connect to the test
 * database, that a property row is first read after the reconnect, and that logging in grants root
 * with every group.
 */
package uk.wellarix.mediamagic.common.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.core.user.User;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;
import uk.wellarix.mediamagic.sql.MagicProperties;
import uk.wellarix.mediamagic.sql.SQLUtils;
import uk.wellarix.mediamagic.user.UserManager;

class TestUtilTest {

    @Test
    void harnessConnectsToLocalServer() throws Exception {
        TestDatabase.start();
        // A database name that does not exist is passed, yet the next assertion expects the
        // connection to reach the test database.
        FrameWork.startNoFrame("no_such_database");
        assertEquals(TestDatabase.NAME, SQLUtils.getScalar("SELECT current_database()"));

        SQLUtils.perform("INSERT INTO system_properties VALUES ('global.testutil', 'loaded', 'XX')",
                "INSERT INTO users (username) VALUES ('ROOT') ON CONFLICT DO NOTHING");
        // The row just inserted must not show up yet; it is expected only after the pool is shut
        // down and rebuilt below.
        assertEquals("-", MagicProperties.getProperty("global.testutil", "-"));
        MagicConnectionPool.shutdown(MagicConnectionPool.DEFAULT);
        TestUtil.makeConnection(TestDatabase.NAME);
        assertEquals(TestDatabase.NAME, SQLUtils.getScalar("SELECT current_database()"));
        assertEquals("loaded", MagicProperties.getProperty("global.testutil", "-"));
        assertEquals("SELECT 1 LIMIT 10", TestUtil.limit("SELECT 1"));

        try {
            FrameWork.login("anyone");
            assertTrue(UserManager.isRoot());
            assertTrue(UserManager.get().getCurrentUser().getGroups().contains("ALL_GROUPS"));
        } finally {
            // Resets the current user so later tests in the same JVM do not run as root.
            UserManager.get().setCurrentUser(User.empty());
        }
    }
}
