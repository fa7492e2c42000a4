/*
 * Checks telephone blacklisting through GlobalPeer on the test database. It covers a number
 * inserted directly by SQL, numbers added through the peer in spaced and unspaced forms, and the
 * manual flag each row ends up with.
 */
package uk.wellarix.mediamagic.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.sql.SQLUtils;

class GlobalPeerTest {

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.start();
    }

    @Test
    void telephoneBlacklist() throws Exception {
        SQLUtils.perform("INSERT INTO blacklist VALUES ('0163296011', false, false)");
        GlobalPeer peer = GlobalPeer.get();
        assertFalse(peer.isTelephoneBlackListed("01632 960 010"));
        assertFalse(peer.isTelephoneBlackListed("01632 960 11"));

        peer.addTelephoneToBlackList("01632 960 010");
        peer.addTelephoneToBlackList("01632 960 11");
        peer.addTelephoneToBlackList("01632960010");
        assertTrue(peer.isTelephoneBlackListed("01632960010"));
        // Spaces, including a leading one, are expected not to matter: these digits match the row
        // inserted at the start.
        assertTrue(peer.isTelephoneBlackListed(" 0163 296 011"));
        assertEquals(true, SQLUtils.getRowMap("SELECT * FROM blacklist WHERE telephone_no = '01632960010'").get("manual"));
        assertEquals(false, SQLUtils.getRowMap("SELECT * FROM blacklist WHERE telephone_no = '0163296011'").get("manual"));
    }
}
