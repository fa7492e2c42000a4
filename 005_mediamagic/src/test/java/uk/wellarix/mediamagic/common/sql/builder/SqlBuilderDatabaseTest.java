/*
 * Runs the SQL builder against a live test database. The demo_sql table is created once, then
 * emptied and refilled with rows C1 to C5 before every test. The tests cover transactions and
 * finishers (scalars, rows, maps, annotated objects, JSON and CSV), upserts and returning clauses,
 * paged and asynchronous reads, batches and sequences, and the read-only executor rejecting
 * statements that write. codes() reads back the sorted code column to show what earlier steps left
 * in the table.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;

class SqlBuilderDatabaseTest {

    public static class Item {
        @Column("code") String code;
        @Column("qty") int qty;
        @Column("tags") List<String> tags;

        public Item() {
        }

        Item(String code, int qty, List<String> tags) {
            this.code = code;
            this.qty = qty;
            this.tags = tags;
        }
    }

    @BeforeAll
    static void table() throws Exception {
        TestDatabase.start();
        // Dropping first gives a fresh schema on every run. The UNIQUE code column is the conflict
        // target used by the upsert tests.
        SQLBuilder.create().execute("DROP TABLE IF EXISTS demo_sql");
        SQLBuilder.create().execute("CREATE TABLE demo_sql (id serial PRIMARY KEY, code text UNIQUE, qty int, tags text[], data bytea)");
    }

    @BeforeEach
    void rows() throws Exception {
        // Truncating and reinserting in one transaction gives every test the same five rows, each
        // with qty equal to its code number.
        SQLBuilder.withTransaction(t -> {
            t.execute("TRUNCATE demo_sql");
            for (int i = 1; i <= 5; i++) {
                t.insert("demo_sql").value("code", "C" + i).value("qty", i).execute();
            }
        });
    }

    static List<String> codes() throws SQLException {
        return SQLBuilder.create().select("code").from("demo_sql").orderBy("code").asList();
    }

    @Test
    void transactionsCommitOrRollBackAndFinishersRead() throws Exception {
        // isCommitPending turns true once a write is made, and commit keeps the insert. The quote
        // in P'1 checks that values are escaped.
        try (Transaction t = SQLBuilder.transaction()) {
            assertFalse(t.isCommitPending());
            t.insert("demo_sql").value(new Item("P'1", 7, List.of("red", "big one"))).execute();
            assertTrue(t.isCommitPending());
            t.commit();
        }
        // This delete is never committed, so closing the transaction leaves every C row in place,
        // as the next assertion shows.
        try (Transaction t = SQLBuilder.transaction()) {
            t.delete("demo_sql").where("code LIKE ?").values("C%").execute();
        }
        assertEquals(List.of("C1", "C2", "C3", "C4", "C5", "P'1"), codes());

        Sql sql = SQLBuilder.create();
        // asScalar returns the single value. asRow returns an empty Optional when no row matches,
        // and asScalar over several rows throws SQLException.
        assertEquals(7, sql.select("qty").from("demo_sql").where("code = ?").values("P'1").asScalar().orElseThrow());
        Object[] row = sql.select("code", "tags").from("demo_sql").where("qty = ?", 7).asRow().orElseThrow();
        assertEquals("P'1", row[0]);
        // A text[] column is returned as an Object array inside the row.
        assertArrayEquals(new String[] { "red", "big one" }, (Object[]) row[1]);
        assertTrue(sql.select("code").from("demo_sql").where("qty > 100").asRow().isEmpty());
        assertThrows(SQLException.class, () -> sql.select("code").from("demo_sql").asScalar());
        // asMap keys on the first column and takes its values from the second. Only C1 and C2 have
        // qty below 3.
        Map<String, Integer> qty = sql.select("code", "qty").from("demo_sql").where("qty < 3").asMap();
        assertEquals(Map.of("C1", 1, "C2", 2), qty);

        // as(Item.class) fills an Item from the annotated column names, and turns the text[] value
        // into a List.
        Item item = sql.selectAll().from("demo_sql").where("code = ?").values("P'1").as(Item.class).orElseThrow();
        assertEquals(7, item.qty);
        assertEquals(List.of("red", "big one"), item.tags);
        assertEquals(List.of(1, 2), sql.selectAll().from("demo_sql").where("qty < 3").orderBy("qty").asList(Item.class).stream().map(i -> i.qty).toList());

        List<String> seen = new ArrayList<>();
        // forEach takes a function that is given the result set and returns a per-row function.
        // Here each row adds its code to seen.
        sql.select("code").from("demo_sql").where("qty BETWEEN 2 AND 3").orderBy("code").forEach(rs -> r -> {
            seen.add(r.getString(1));
            return null;
        });
        assertEquals(List.of("C2", "C3"), seen);
        // asJsonString(false) gives one JSON object per row. Both sides are parsed, so key order
        // and spacing do not affect the comparison.
        String json = sql.select("code", "qty", "tags").from("demo_sql").where("qty = 7").asList(Finishers.asJsonString(false)).get(0);
        assertEquals(JsonParser.parseString("{'code': \"P'1\", 'qty': 7, 'tags': ['red', 'big one']}"), JsonParser.parseString(json));
        // toCSV writes a header line and quotes each value, doubling any quote inside it. A NULL
        // becomes an empty, unquoted field.
        assertEquals("\"code\",\"qty\"\n\"C1\",\"1\"\n\"say \"\"hi\"\", you\",\n",
                sql.executeQuery("SELECT code, qty FROM demo_sql WHERE qty = 1 UNION ALL SELECT 'say \"hi\", you', NULL").as(Finishers.toCSV()));
    }

    @Test
    void upsertUpdateDeleteAndReturning() throws Exception {
        // onConflict(code) turns the insert into an update of qty for the existing C1, still
        // counted as one row. onConflictDoNothing affects zero rows, with both inline and prepared
        // values.
        assertEquals(1, SQLBuilder.create().insert("demo_sql").value("code", "C1").value("qty", 10).onConflict("code").value("qty", 11).execute());
        assertEquals(1, SQLBuilder.create().insert("demo_sql").value("code", "C5").onConflict("code").value("code", "C5 'five'").execute());
        assertEquals(0, SQLBuilder.create().insert("demo_sql").value("code", "C2").value("qty", 20).onConflictDoNothing().execute());
        assertEquals(0, SQLBuilder.create().insert("demo_sql").value("code", "C2").value("qty", 21).onConflictDoNothing().executePrepared());
        // excluded(qty) would take the proposed qty on conflict. C9 is new, so it is simply
        // inserted.
        assertEquals(1, SQLBuilder.create().insert("demo_sql").value("code", "C9").value("qty", 9).onConflict("code").excluded("qty").execute());
        assertEquals(List.of(11, 2, 9), SQLBuilder.create().select("qty").from("demo_sql").where("code IN ('C1', 'C2', 'C9')").orderBy("code").asList());
        // A %s given a list expands into a quoted, comma-separated list. O'Neil matches nothing
        // but does not break the statement.
        assertEquals(List.of(11), SQLBuilder.create().select("qty").from("demo_sql").where("code IN (%s)", List.of("C1", "O'Neil")).asList());

        // After the upserts only C2 still has qty below 3, so returning gives its new value, 2 *
        // 10 = 20.
        List<Integer> raised = SQLBuilder.create().update("demo_sql").valueExpression("qty", "qty * 10").where("qty < %s", 3)
                .returning("qty").asList();
        assertEquals(List.of(20), raised);
        // The order of returned rows is not fixed, so the deleted codes are sorted before the
        // comparison.
        assertEquals(List.of("C3", "C4"), SQLBuilder.create().delete("demo_sql").where("qty IN (3, 4)").returning("code").asList()
                .stream().sorted().toList());
        assertEquals(List.of("C1", "C2", "C5 'five'", "C9"), codes());
        byte[] data = { 0, 39, 92, -1 };
        // The bytes must come back unchanged from the bytea column through asBytes.
        assertEquals(1, SQLBuilder.create().insert("demo_sql").value("code", "B1").value("data", data).execute());
        assertArrayEquals(data, SQLBuilder.create().select("data").from("demo_sql").where("code = ?").values("B1").asBytes().orElseThrow());
    }

    @Test
    void pagesAndDeferredResults() throws Exception {
        List<String> one = new ArrayList<>();
        // asIterator fetches two rows at a time yet yields all five codes in order.
        for (String code : SQLBuilder.create().select("code").from("demo_sql").orderBy("code").asIterator(2, rs -> r -> r.getString(1))) {
            one.add(code);
        }
        assertEquals(List.of("C1", "C2", "C3", "C4", "C5"), one);
        List<Integer> sizes = new ArrayList<>();
        // asPartialLists delivers the same rows as pages of at most two, so five rows give sizes
        // 2, 2 and 1.
        SQLBuilder.create().select("code").from("demo_sql").orderBy("code").asPartialLists(2, rs -> r -> r.getString(1))
                .forEach(page -> sizes.add(page.size()));
        assertEquals(List.of(2, 2, 1), sizes);

        // later() runs the query asynchronously, and asList returns a future that is read here
        // with a timeout.
        List<Object> later = SQLBuilder.create().select("qty").from("demo_sql").where("qty > 3").orderBy("qty").later().asList().get(10, TimeUnit.SECONDS);
        assertEquals(List.of(4, 5), later);
    }

    @Test
    void batchesAndSequences() throws Exception {
        // Each batch call adds one parameter set, and executeBatch returns one update count per
        // set. An empty list is accepted as a text[] value.
        int[] counts = SQLBuilder.create().prepareBatch("INSERT INTO demo_sql (code, qty, tags) VALUES (?, ?, ?)")
                .batch("B1", 1, List.of("x")).batch("B2", 2, List.of()).executeBatch();
        assertArrayEquals(new int[] { 1, 1 }, counts);
        assertEquals(List.of("x"), List.of((Object[]) SQLBuilder.create().select("tags").from("demo_sql").where("code = 'B1'").asRow().orElseThrow()[0]));

        Sql sql = SQLBuilder.create();
        // nextval by table and column draws from that column's sequence, and lastval returns the
        // same number. nextval called by the sequence's own name then returns the following value.
        int next = sql.nextval("demo_sql", "id");
        assertEquals(next, sql.lastval("demo_sql", "id"));
        assertEquals(next + 1, sql.nextval("demo_sql_id_seq"));
    }

    @Test
    void readonlyRefusesWrites() throws Exception {
        // executeReadonly runs a SELECT and passes its result set to the callback.
        assertEquals(5L, Sql.<Long>executeReadonly("SELECT count(*) FROM demo_sql", rs -> {
            rs.next();
            return rs.getLong(1);
        }).longValue());
        // Writing statements throw SQLException: a plain DELETE, with a message starting
        // "Illegal", a DELETE inside a WITH, and an UPDATE.
        assertTrue(assertThrows(SQLException.class, () -> Sql.executeReadonly("DELETE FROM demo_sql", rs -> null)).getMessage().startsWith("Illegal"));
        assertThrows(SQLException.class, () -> Sql.executeReadonly("WITH d AS (DELETE FROM demo_sql RETURNING 1) SELECT count(*) FROM d", rs -> null));
        assertThrows(SQLException.class, () -> Sql.executeReadonly("UPDATE demo_sql SET qty = 0", rs -> null));
        // With a DELETE after the SELECT, the SELECT's result is still returned, and the table
        // still holds five rows afterwards.
        assertEquals(1L, Sql.<Long>executeReadonly("SELECT 1; DELETE FROM demo_sql", rs -> {
            rs.next();
            return rs.getLong(1);
        }).longValue());
        assertEquals(5, codes().size());
    }
}
