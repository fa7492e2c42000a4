/*
 * Integration tests that run table-backed data sets against a live PostgreSQL test database, then
 * check the table directly with SQL after each save. One-time setup starts the database, fixes the
 * license state, the terminal id and a current user, and recreates demo_item; before each test the
 * same four rows are reloaded. The tests cover constraints and sort order on load, stamping of
 * saved rows with user and terminal, sequence-drawn keys, a lock adapter refusing stale rows,
 * property-driven audit logging and paged loading. The static user, terminal id and log property
 * are put back or cleared once all tests finish.
 */
package uk.wellarix.mediamagic.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.crypto.LicenseManager;
import uk.wellarix.mediamagic.common.crypto.LicenseQuery;
import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.common.data.DefaultDataSet;
import uk.wellarix.mediamagic.common.data.PgDataSet;
import uk.wellarix.mediamagic.common.data.Sortable.SortOrder;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.RowCriterion;
import uk.wellarix.mediamagic.core.user.User;
import uk.wellarix.mediamagic.data.DataUtils;
import uk.wellarix.mediamagic.user.UserManager;

class TableDataSetTest {

    /**
     * Column list for the SQLDataSource and adapter-based tests; stamp, updated_by and terminal
     * are never set by the tests, yet the assertions expect saves to fill them.
     */
    static final String[] FIELDS = { "id", "code", "qty", "price", "stamp", "updated_by", "terminal" };
    /**
     * Current user before setup, kept so noTerminal can restore it.
     */
    static User previous;

    @BeforeAll
    static void table() throws Exception {
        TestDatabase.start();
        LicenseManager.good();
        LicenseQuery.setUID("DEMO-TERMINAL");
        previous = UserManager.get().getCurrentUser();
        // updated_by and terminal in saved rows, and username and terminal in access_log rows, are
        // compared against this user name and the terminal id set above.
        UserManager.get().setCurrentUser(new User("DEMO_CLERK", null, true, Level.INFO, Locale.UK, "", User.AuthType.PASSWORD, null, Set.of()));
        SQLUtils.perform("DROP TABLE IF EXISTS demo_item",
                "CREATE TABLE demo_item (id serial PRIMARY KEY, code text NOT NULL, qty int, price numeric(10,2), "
                        + "stamp timestamp, updated_by text, terminal text)");
    }

    @AfterAll
    static void noTerminal() {
        LicenseQuery.setUID(null);
        UserManager.get().setCurrentUser(previous);
        // changesAreAuditedWhenTheTableIsLogged sets this property and nothing resets it between
        // tests, so it is cleared here.
        MagicProperties.setProperty("global.options.database_update_log", null);
    }

    @BeforeEach
    void rows() throws Exception {
        // TRUNCATE without RESTART IDENTITY keeps the id sequence running, which is why the
        // sequence test reads last_value instead of assuming an id. C3 has qty 0, so the qty > 0
        // constraint leaves it out, and every stamp starts null so the tests can tell which rows a
        // save touched.
        SQLUtils.perform("TRUNCATE demo_item", "INSERT INTO demo_item (code, qty, price) VALUES "
                + "('A1', 1, 1.10), ('B2', 2, 2.20), ('C3', 0, 3.30), ('D4', 4, 4.40)");
    }

    /**
     * Reads the code column in row order, so assertions can check both which rows loaded and their
     * sort order.
     */
    static List<String> codes(DataSet ds) {
        List<String> codes = new ArrayList<>();
        for (int r = 0; r < ds.getRowCount(); r++) {
            codes.add(ds.getValueAt(r, "code"));
        }
        return codes;
    }

    /**
     * Gives -1 when the code is absent; row positions shift after delete and insert, so tests look
     * them up again rather than keep an index.
     */
    static int row(DataSet ds, String code) {
        return codes(ds).indexOf(code);
    }

    @Test
    void loadsWithConstraintAndOrderAndSavesChanges() throws Exception {
        SQLDataSource ds = new SQLDataSource("demo_item", null, new String[] { "id" }, FIELDS);
        ds.setConstraint("qty > 0");
        ((PgSQLDataAdapter) ds.getDataAdapter()).addOrderField("code", SortOrder.DESCENDING);
        DataUtils.lockAndLoad(ds);
        // C3 is filtered out by qty > 0, and descending code order gives D4, B2, A1.
        assertEquals(List.of("D4", "B2", "A1"), codes(ds));
        assertEquals(new BigDecimal("2.20"), ds.getValueAt(row(ds, "B2"), "price"));
        assertFalse(ds.saveRequired());

        ds.setValueAt(20, row(ds, "B2"), "qty", true);
        ds.delete(row(ds, "A1"));
        // The key for the new row is drawn from the adapter before inserting and written into the
        // row, then checked against the saved E5 row.
        int id = ds.getDataAdapter().nextValue("id");
        int added = ds.insert(ds.getDefaultValues());
        ds.setValueAt(id, added, "id", true);
        ds.setValueAt("E5", added, "code", true);
        ds.setValueAt(5, added, "qty", true);
        assertTrue(ds.saveRequired());
        DataUtils.save(ds);
        assertFalse(ds.saveRequired());

        Map<String, Object> b2 = SQLUtils.getRowMapf("SELECT * FROM demo_item WHERE code = %s", "B2");
        assertEquals(20, b2.get("qty"));
        assertNotNull(b2.get("stamp"));
        assertEquals("DEMO_CLERK", b2.get("updated_by"));
        assertEquals("DEMO-TERMINAL", b2.get("terminal"));
        Map<String, Object> e5 = SQLUtils.getRowMapf("SELECT * FROM demo_item WHERE code = %s", "E5");
        assertEquals(id, e5.get("id"));
        assertEquals("DEMO-TERMINAL", e5.get("terminal"));
        assertEquals("DEMO_CLERK", e5.get("updated_by"));
        assertFalse(SQLUtils.existsf("SELECT 1 FROM demo_item WHERE code = %s", "A1"));
        // C3 and D4 were not changed, so their stamp stays null, showing that only edited or
        // inserted rows get stamped.
        assertEquals(2, SQLUtils.<Long>getScalar("SELECT count(*) FROM demo_item WHERE code IN ('C3', 'D4') AND stamp IS NULL"));
    }

    @Test
    void newRecordTakesItsKeyFromTheSequence() throws Exception {
        // With NEXT_SEQ as the default for id, loadNew should take the next sequence value, e.g.
        // last_value 4 gives id 5.
        long before = SQLUtils.<Long>getScalar("SELECT last_value FROM demo_item_id_seq");
        DefaultDataSet ds = new DefaultDataSet(new String[] { "id" },
                new PgSQLDataAdapter("demo_item", new Object[] { DataAdapter.NEXT_SEQ }, FIELDS));
        DataUtils.loadNew(ds);
        assertEquals(1, ds.getRowCount());
        int id = ds.getValueAt(0, "id");
        assertEquals(before + 1, id);
        ds.setValueAt("F6", 0, "code", true);
        DataUtils.save(ds);
        assertEquals("F6", SQLUtils.getScalarf("SELECT code FROM demo_item WHERE id = %s", id));
    }

    @Test
    void lockAdapterRefusesARowChangedSinceLoading() throws Exception {
        // A1 gets a stamp here and a different one after loading, so the loaded row is stale when
        // the save runs.
        SQLUtils.perform("UPDATE demo_item SET stamp = '2020-01-01 10:00' WHERE code = 'A1'");
        int id = SQLUtils.getScalar("SELECT id FROM demo_item WHERE code = 'A1'");
        PgSQLLockAdapter da = new PgSQLLockAdapter("demo_item", null, FIELDS);
        da.setConstraint("id=?", id);
        DefaultDataSet ds = new DefaultDataSet(new String[] { "id" }, da);
        DataUtils.lockAndLoad(ds);
        SQLUtils.perform("UPDATE demo_item SET stamp = '2020-01-02 10:00' WHERE code = 'A1'");
        ds.setValueAt(11, 0, "qty", true);
        // The refused save leaves qty at 1 in the table; reloading picks up the current stamp, and
        // then the same edit path saves 12.
        assertThrows(DataSetException.class, () -> DataUtils.save(ds));
        assertEquals(1, SQLUtils.<Integer>getScalar("SELECT qty FROM demo_item WHERE code = 'A1'"));

        DataUtils.lockAndLoad(ds);
        ds.setValueAt(12, 0, "qty", true);
        DataUtils.save(ds);
        assertEquals(12, SQLUtils.<Integer>getScalar("SELECT qty FROM demo_item WHERE code = 'A1'"));
    }

    @Test
    void changesAreAuditedWhenTheTableIsLogged() throws Exception {
        // Old log rows for this table are removed so the count below sees only this test's entry.
        SQLUtils.perform("DELETE FROM large.access_log WHERE table_name = 'demo_item'");
        SQLDataSource ds = new SQLDataSource("demo_item", null, new String[] { "id" }, FIELDS);
        ds.setConstraint("code IN ('A1', 'B2')");
        DataUtils.lockAndLoad(ds);
        int id = ds.getValueAt(row(ds, "A1"), "id");

        // With only other_table listed, saving demo_item writes no log row; the comma-separated
        // list with demo_item then yields exactly one UPDATE entry.
        MagicProperties.setProperty("global.options.database_update_log", "other_table");
        ds.setValueAt(9, row(ds, "B2"), "qty", true);
        DataUtils.save(ds);
        assertFalse(SQLUtils.exists("SELECT 1 FROM large.access_log WHERE table_name = 'demo_item'"));

        MagicProperties.setProperty("global.options.database_update_log", "other_table, demo_item");
        ds.setValueAt(10, row(ds, "A1"), "qty", true);
        DataUtils.save(ds);
        Object[][] log = SQLUtils.getTable("SELECT terminal, username, type, key FROM large.access_log WHERE table_name = 'demo_item'");
        assertEquals(1, log.length);
        assertEquals("DEMO-TERMINAL", log[0][0]);
        assertEquals("DEMO_CLERK", log[0][1]);
        assertEquals("UPDATE", log[0][2]);
        // The key column comes back as a String array holding the id as text.
        assertEquals(List.of(String.valueOf(id)), List.of((String[]) log[0][3]));
    }

    @Test
    void pgDataSetLoadsPagesWithSearchAndSortOrder() throws Exception {
        PgDataSet ds = new PgDataSet("demo_item", new String[] { "id" });
        ds.setColumns(List.of("code", "qty"));
        ds.addOrderField("qty", SortOrder.DESCENDING);
        // B2 is still left out although the criterion names b2 in lower case, so the match ignores
        // case.
        ds.setProjectConstraint(List.of(new RowCriterion.NotEquals("code", "b2")));
        // Held around the loadMore calls; qty descending without B2 gives D4, A1, then C3 on the
        // next page, and the third call finds nothing more, which completes loading.
        synchronized (ds.getMetaData().getLoadingLock()) {
            ds.loadMore(2);
            assertEquals(List.of("D4", "A1"), codes(ds));
            assertTrue(ds.isReadOnDemand());
            ds.loadMore(2);
            ds.loadMore(2);
        }
        assertEquals(List.of("D4", "A1", "C3"), codes(ds));
        assertTrue(ds.isLoadingComplete());
    }
}
