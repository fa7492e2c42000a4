/*
 * Tests the query-backed data adapters: a query adapter that saves only to the table named as
 * writable, a read-only variant that rejects saves, a builder-configured adapter loaded in pages,
 * QueryDataSet with formatted arguments, and CursorResult paging through a cursor. Five fixed rows
 * are restored before every test because the first test edits and deletes rows.
 */
package uk.wellarix.mediamagic.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.data.DefaultDataSet;
import uk.wellarix.mediamagic.common.data.PgDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.data.DataUtils;

class QueryDataSetTest {

    @BeforeAll
    static void table() throws Exception {
        TestDatabase.start();
        SQLUtils.perform("DROP TABLE IF EXISTS demo_query",
                "CREATE TABLE demo_query (id int PRIMARY KEY, name text, qty int)");
    }

    @BeforeEach
    void rows() throws Exception {
        // The doubled quote in four''s is an escaped apostrophe in SQL.
        SQLUtils.perform("TRUNCATE demo_query",
                "INSERT INTO demo_query VALUES (1, 'one', 1), (2, 'two', 2), (3, 'three', 3), (4, 'four''s', 4), (5, 'five', 5)");
    }

    /**
     * Collects one column's values in row order.
     */
    static List<Object> column(DataSet ds, String name) {
        List<Object> values = new ArrayList<>();
        for (int r = 0; r < ds.getRowCount(); r++) {
            values.add(ds.getValueAt(r, name));
        }
        return values;
    }

    @Test
    void queryAdapterSavesToItsWritableTableOnly() throws Exception {
        // The computed column shout has no table column behind it. setWritableTable is what makes
        // name writable while shout is not.
        PgSQLQueryAdapter da = new PgSQLQueryAdapter("SELECT id, name, qty, upper(name) AS shout FROM demo_query WHERE qty < 4 ORDER BY id");
        da.setWritableTable("demo_query");
        DefaultDataSet ds = new DefaultDataSet(new String[] { "id" }, da);
        DataUtils.lockAndLoad(ds);
        assertEquals(List.of("ONE", "TWO", "THREE"), column(ds, "shout"));
        assertTrue(ds.getMetaData().isWriteable("name"));
        assertFalse(ds.getMetaData().isWriteable("shout"));

        ds.setValueAt("uno", 0, "name", true);
        // Deletes row index 1, which is id 2. After saving, ids 4 and 5, which the query never
        // loaded, are still there, and the new id 6 row follows them.
        ds.delete(1);
        int added = ds.insert(ds.getDefaultValues());
        ds.setValueAt(6, added, "id", true);
        ds.setValueAt("six", added, "name", true);
        DataUtils.save(ds);
        assertEquals(List.of("uno", "three", "four's", "five", "six"),
                SQLUtils.getStringList("SELECT name FROM demo_query ORDER BY id"));

        // A read-only adapter accepts edits in memory, but saving throws DataSetException and the
        // database keeps the value uno.
        DefaultDataSet ro = new DefaultDataSet(new String[] { "id" }, new ReadOnlyPgSQLQueryAdapter("SELECT id, name FROM demo_query ORDER BY id"));
        DataUtils.lockAndLoad(ro);
        ro.setValueAt("changed", 0, "name", true);
        assertThrows(DataSetException.class, () -> DataUtils.save(ro));
        assertEquals("uno", SQLUtils.getScalar("SELECT name FROM demo_query WHERE id = 1"));
    }

    @Test
    void builtQueryLoadsInPages() throws Exception {
        // The builder binds 1 to the ? placeholder, so qty > 1 selects ids 5, 4, 3 and 2 in
        // descending order.
        ReadOnlyPgSQLQueryAdapter da = ReadOnlyPgSQLQueryAdapter.with(s -> s.select("id", "name").from("demo_query").where("qty > ?", 1).orderBy("id DESC"));
        PgDataSet ds = new PgDataSet(new String[] { "id" }, da);
        // loadMore is called while holding the data set's loading lock.
        synchronized (ds.getMetaData().getLoadingLock()) {
            // With pages of 3 the first call gives 5, 4, 3. The remaining calls add only 2, after
            // which loading is marked complete.
            ds.loadMore(3);
            assertEquals(List.of(5, 4, 3), column(ds, "id"));
            ds.loadMore(3);
            ds.loadMore(3);
        }
        assertEquals(List.of(5, 4, 3, 2), column(ds, "id"));
        assertTrue(ds.isLoadingComplete());
    }

    @Test
    void queryDataSetFormatsItsArguments() throws Exception {
        // The arguments are quoted into the %s slots, so four's matches id 4 and qty = 1 matches
        // id 1. The data set stays uninitialised until it is loaded.
        QueryDataSet ds = new QueryDataSet("SELECT id, qty FROM demo_query WHERE name = %s OR qty = %s ORDER BY id", "four's", 1);
        assertFalse(ds.isInitialised());
        DataUtils.lockAndLoad(ds);
        assertEquals(List.of(1, 4), column(ds, "id"));
        assertEquals(List.of(1, 4), column(ds, "qty"));
    }

    @Test
    void cursorResultPagesForwardInATransaction() throws Exception {
        try (Connection auto = MagicConnectionPool.getConnection(true)) {
            // CursorResult refuses an auto-commit connection with SQLException, so cursors are
            // used only inside an open transaction.
            assertThrows(SQLException.class, () -> new CursorResult(auto));
        }
        List<Integer> pages = new ArrayList<>();
        List<Object> names = new ArrayList<>();
        try (Connection con = MagicConnectionPool.getConnection(false)) {
            CursorResult cursor = new CursorResult(con);
            // With a page size of 2 and ids 2 to 5, next returns two pages of two rows and then
            // null. After that, hasNext is false and next keeps returning null.
            cursor.setPageSize(2);
            cursor.open("SELECT id, name FROM demo_query WHERE id > %s ORDER BY id", 1);
            DataSet page;
            while ((page = cursor.next()) != null) {
                pages.add(page.getRowCount());
                names.addAll(column(page, "name"));
            }
            assertFalse(cursor.hasNext());
            assertNull(cursor.next());
            cursor.close();
        }
        assertEquals(List.of(2, 2), pages);
        assertEquals(List.of("two", "three", "four's", "five"), names);
    }
}
