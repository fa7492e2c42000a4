/*
 * Exercises the JDBC helper layer against the test database: the static SQLUtils read and write
 * helpers, the Transaction wrapper's commit and rollback rules, the connection wrappers that hold
 * and then release the default pool entry, and message formatting in the SQL exception types. The
 * first three tests share one table, created once before all tests. Each test therefore picks its
 * own keys or names and never assumes the table is empty.
 */
package uk.wellarix.mediamagic.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.core.data.Pair;

class JdbcHelpersTest {

    /**
     * Drops and recreates the table so rows left by earlier runs cannot upset the counts asserted
     * later. perform accepts several statements and the test relies on them running in the order
     * given.
     */
    @BeforeAll
    static void table() throws Exception {
        TestDatabase.start();
        SQLUtils.perform("DROP TABLE IF EXISTS demo_jdbc",
                "CREATE TABLE demo_jdbc (id serial PRIMARY KEY, name text, tags text[])");
    }

    @Test
    void staticHelpersWriteAndRead() throws Exception {
        // The two-argument nextval reserves the next value of the serial column's sequence, so the
        // insert uses a key the test already knows.
        int id = SQLUtils.nextval("demo_jdbc", "id");
        // The apostrophe in the value checks that insert quotes its arguments instead of pasting
        // them into the SQL.
        SQLUtils.insert("demo_jdbc", "id", id, "name", "O'Brien");
        // perform returns the update count, which is one because exactly one row has this id. The
        // tags literal is Postgres array text with one quoted element that contains a space.
        assertEquals(1, SQLUtils.perform("UPDATE demo_jdbc SET name = name || '!', tags = '{a,\"b c\"}' WHERE id = " + id));

        // The %s-formatted helpers quote each argument, so the apostrophe in the name compares
        // correctly in both queries.
        assertEquals("O'Brien!", SQLUtils.getScalarf("SELECT name FROM demo_jdbc WHERE id = %s", id));
        Map<String, Object> row = SQLUtils.getRowMapf("SELECT * FROM demo_jdbc WHERE name = %s", "O'Brien!");
        assertEquals(id, row.get("id"));
        // An array column comes back as a Java array, here holding the strings a and b c.
        assertArrayEquals(new String[] { "a", "b c" }, (Object[]) row.get("tags"));
        assertTrue(SQLUtils.exists("demo_jdbc", "name", "O'Brien!"));
        assertFalse(SQLUtils.existsf("SELECT 1 FROM demo_jdbc WHERE name = %s", "nobody"));
        // With the header flag set, row 0 holds the column names and the data starts at row 1.
        Object[][] table = SQLUtils.getTable("SELECT id, name FROM demo_jdbc WHERE id = " + id, true);
        assertArrayEquals(new Object[] { "id", "name" }, table[0]);
        assertArrayEquals(new Object[] { id, "O'Brien!" }, table[1]);
        // getMap uses the first column as the key and the second as the value.
        assertEquals(Map.of(id, "O'Brien!"), SQLUtils.getMap("SELECT id, name FROM demo_jdbc WHERE id = %s", id));
        // The one-argument nextval takes a sequence name. Nothing has used the sequence since the
        // id was reserved above, so the value is id + 1 (for example 7 then 8).
        assertEquals(id + 1, SQLUtils.nextval("demo_jdbc_id_seq"));

        Timestamp now = SQLUtils.getTime();
        // getTime reads the database clock. The one-minute tolerance allows for skew between the
        // database and the JVM.
        assertTrue(Math.abs(now.getTime() - System.currentTimeMillis()) < 60_000);
        // getScalar hides the SQL error and returns null, while getScalar2 lets the SQLException
        // reach the caller.
        assertNull(SQLUtils.getScalar("SELECT no_such_column FROM demo_jdbc"));
        assertThrows(SQLException.class, () -> SQLUtils.getScalar2("SELECT no_such_column FROM demo_jdbc"));
    }

    @Test
    void legacyTransactionCommitsOrRollsBack() throws Exception {
        // Transaction.with runs the lambda in a single transaction and commits it when the lambda
        // returns normally.
        Transaction.with(t -> {
            int id = t.nextval("demo_jdbc", "id");
            t.insert("demo_jdbc", "id", id, "name", "committed");
            assertEquals(new Pair<>(id, "committed"), t.getPair("SELECT id, name FROM demo_jdbc WHERE id = %s", id));
        });
        // The division by zero makes the whole transaction roll back, including the insert before
        // it, and the SQLException propagates out of with.
        assertThrows(SQLException.class, () -> Transaction.with(t -> {
            t.insert("demo_jdbc", "name", "rolled back");
            t.execute("SELECT 1/0");
        }));
        // count(*) arrives as a Number, hence the cast before intValue. A count of 1 means the
        // committed row exists and the rolled-back row does not.
        Integer count = Transaction.get(t -> ((Number) t.getScalar("SELECT count(*) FROM demo_jdbc WHERE name IN (%s, %s)", "committed", "rolled back")).intValue());
        assertEquals(1, count);

        // A Transaction closed after begin without a commit discards its work. The update is
        // visible inside it through exists, but afterwards the original name is still in the
        // table.
        try (Transaction t = new Transaction()) {
            t.begin();
            t.execute("UPDATE demo_jdbc SET name = 'never' WHERE name = 'committed'");
            assertTrue(t.exists("SELECT 1 FROM demo_jdbc WHERE name = %s", "never"));
        }
        assertTrue(SQLUtils.existsf("SELECT 1 FROM demo_jdbc WHERE name = %s", "committed"));
    }

    @Test
    void connectionWrappersReleaseThePool() throws Exception {
        // While an SQLUtils2 is open it holds the default pool connection, which isLocked reports.
        // Closing it frees the connection again.
        try (SQLUtils2 u = new SQLUtils2()) {
            assertEquals(TestDatabase.NAME, u.getScalar("SELECT current_database()"));
            assertTrue(MagicConnectionPool.isLocked(MagicConnectionPool.DEFAULT));
        }
        assertFalse(MagicConnectionPool.isLocked(MagicConnectionPool.DEFAULT));

        try (Connection con = MagicConnectionPool.getConnection(); Statement stmt = con.createStatement()) {
            // StmtUtils works on a statement owned by the caller. The try block closes the
            // statement and the connection, not StmtUtils.
            StmtUtils u = new StmtUtils(stmt);
            assertEquals(1, u.executeUpdate("INSERT INTO demo_jdbc (name) VALUES (%s)", "stmt"));
            // getRow returns one row as an array. The one-element array built from the first
            // argument has length 1.
            assertArrayEquals(new Object[] { "stmt", 1 }, u.getRow("SELECT name, array_length(ARRAY[%s], 1) FROM demo_jdbc WHERE name = %s", "x", "stmt"));
            assertEquals(List.of("stmt"), u.getStringList("SELECT name FROM demo_jdbc WHERE name = %s", "stmt"));
        }
    }

    @Test
    void exceptionMessagesFormatAndLocalise() {
        // An in-memory bundle maps the raw message pattern, or a key starting with %, to its
        // translated text.
        ResourceBundle fr = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] { { "{0} not found", "{0} introuvable" }, { "%stock.short", "Stock {0} insuffisant" } };
            }
        };
        // getMessage fills the argument into the default pattern. getLocalisedMessage looks up
        // that same pattern in the bundle and fills the argument into the translation.
        RecordNotFoundException missing = new RecordNotFoundException("Client 7");
        assertEquals("Client 7 not found", missing.getMessage());
        assertEquals("Client 7 introuvable", missing.getLocalisedMessage(fr));
        // of returns an object whose get() builds the exception. The {0} and {1} placeholders are
        // filled in argument order.
        assertEquals("Order 5 has 2 lines", RecordNotFoundException.of("{0} has {1} lines", "Order 5", 2).get().getMessage());

        // formatted with a %-prefixed key is resolved through the bundle, and the argument is
        // placed at {0}.
        MSQLException shortStock = MSQLException.formatted("%stock.short", "A1");
        assertEquals("Stock A1 insuffisant", shortStock.getLocalisedMessage(fr));
        // A message with no bundle entry is returned unchanged.
        assertEquals("Plain text", MSQLException.of("Plain text").get().getLocalisedMessage(fr));
    }
}
