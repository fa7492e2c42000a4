/*
 * Checks licence state and terminal lookups against the test database, with LicenseManager.skip
 * called in the shared setup. With no licence, header data for identity 0 must fall back to
 * placeholder business details and a renewal notice. The terminal test seeds rows whose uid starts
 * with T2B-, deletes any such rows first, and removes its lease rows afterwards.
 */
package uk.wellarix.mediamagic.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.crypto.LicenseQuery.LeaseType;
import uk.wellarix.mediamagic.common.crypto.LicenseQuery.LicenseState;
import uk.wellarix.mediamagic.common.pdfprint.HeaderData;
import uk.wellarix.mediamagic.core.utils.Relation;
import uk.wellarix.mediamagic.sql.SQLUtils;

class LicenceTest {

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.start();
        // Called after the database starts; noLicencePrintsPlaceholder relies on the resulting
        // state being NO_LICENSE.
        LicenseManager.skip();
    }

    @Test
    void noLicencePrintsPlaceholder() {
        assertEquals(LicenseState.NO_LICENSE, LicenseManager.getLicenseState());
        assertFalse(LicenseManager.good());
        assertEquals("", LicenseManager.getDomain(0));
        HeaderData h = new HeaderData();
        h.setIdentity(0);
        // Without a good licence, the header replaces the business name, VAT number and email with
        // fixed placeholder values.
        assertEquals("Example Vendor Ltd", h.getBusinessName());
        assertEquals("RENEW YOUR LICENSE", h.getVatNo());
        assertEquals("license@vendor.example", h.getEmail());
    }

    @Test
    void terminalQueries() throws Exception {
        // The first terminal's lease expires five minutes ahead and the second's expired five
        // minutes ago, so only the first is a live lease.
        SQLUtils.perform("DELETE FROM terminal_names WHERE uid LIKE 'T2B-%'", "DELETE FROM leased_license WHERE uid LIKE 'T2B-%'",
                "INSERT INTO terminal_names (uid, name, location) VALUES ('T2B-1', 'Till 1', 'Shop'), ('T2B-2', 'Till 2', NULL)",
                "INSERT INTO leased_license (uid, expires, type, username) VALUES ('T2B-1', now() + interval '5 min', 'TERMINAL', 'T2B_LIC'),"
                        + " ('T2B-2', now() - interval '5 min', 'TERMINAL', 'T2B_OLD')");
        try {
            assertEquals("Till 1", LicenseQuery.getTerminalName("T2B-1"));
            assertNull(LicenseQuery.getTerminalName("T2B-NONE"));
            // Terminals whose location is NULL are grouped under the default name passed here.
            Relation<String, String> locations = LicenseQuery.getTerminalLocations("Back office");
            assertEquals(Set.of("T2B-1"), locations.map("Shop"));
            assertEquals(Set.of("T2B-2"), locations.map("Back office"));
            // getTerminals maps terminal names to uids and still includes T2B-2 even though its
            // lease has expired.
            assertEquals(Set.of("T2B-2"), LicenseManager.getTerminals().map("Till 2"));
            assertEquals("T2B-1", LicenseQuery.getUIDForUserName(LeaseType.TERMINAL, "T2B_LIC"));
            // Lookups by user name match only unexpired leases of the given lease type, so both
            // the expired user and the wrong type give null.
            assertNull(LicenseQuery.getUIDForUserName(LeaseType.TERMINAL, "T2B_OLD"));
            assertNull(LicenseQuery.getUIDForUserName(LeaseType.WMS, "T2B_LIC"));
        } finally {
            // Only lease rows are removed here; the terminal name rows are cleared by the DELETE
            // at the start of the next run.
            SQLUtils.perform("DELETE FROM leased_license WHERE uid LIKE 'T2B-%'");
        }
    }
}
