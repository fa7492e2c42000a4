/*
 * Builds SQL text with the builder and compares it with the expected string; no database is
 * needed. The tests cover select chains with CTE, joins, windows, union, rollup and FOR UPDATE;
 * the rules for ?, %s and :name parameters; and insert, upsert, update, diff update and delete.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;

class SqlBuilderTextTest {

    /**
     * The constants are used as column names through their names.
     */
    enum Stock { code, qty }

    static class Item {
        @Column("id") Integer id;
        @Column("code") String code;
        @Column("qty") Integer qty;
        /**
         * A readonly column is left out of inserts and diff updates, as the Item cases below show.
         */
        @Column(value = "stamp", readonly = true) String stamp;

        Item(Integer id, String code, Integer qty, String stamp) {
            this.id = id;
            this.code = code;
            this.qty = qty;
            this.stamp = stamp;
        }
    }

    @Test
    void selectChainsToSql() {
        // Strings are dollar-quoted with $string$ so the quote inside it's stays unescaped;
        // groupBy joins with a bare comma while orderBy and columns join with a comma and space.
        assertEquals("WITH w AS NOT MATERIALIZED (SELECT code FROM stock WHERE qty > 0) "
                + "SELECT DISTINCT ON (code) code, qty FROM w AS s JOIN prices AS p USING (code) "
                + "LEFT JOIN x ON (x.code = s.code AND x.k = $string$it's$string$) "
                + "WHERE s.qty > 1 GROUP BY code,qty HAVING sum(qty) > 5 ORDER BY code, qty DESC OFFSET 20 LIMIT 10",
                SQLBuilder.query().with("w").asNotMaterialized(s -> s.columns("code").from("stock").where("qty > 0"))
                        .select().distinctOn(Stock.code).columns(Stock.code, Stock.qty).from("w").as("s")
                        .join("prices").as("p").using(Stock.code)
                        .leftJoin("x").on("x.code = s.code AND x.k = ?", "it's")
                        .where("s.qty > 1").groupBy("code", "qty").having("sum(qty) > %s", 5)
                        .orderBy("code", "qty DESC").offset(20).limit(10).toSQL());
        assertEquals("SELECT code, rank() OVER w AS r FROM stock WHERE qty > 0 WINDOW w AS (PARTITION BY code ORDER BY qty)",
                SQLBuilder.query().select("code").windowColumn("rank()", "w", "r").from("stock").where("qty > 0")
                        .window("w").partitionBy("code").orderWindowBy("qty").toSQL());
        assertEquals("SELECT code FROM a WHERE x = 1 UNION SELECT code FROM b GROUP BY ROLLUP (code) FOR UPDATE",
                SQLBuilder.query().select("code").from("a").where("x = 1").union().select("code").from("b")
                        .groupByRollUp("code").forUpdate().toSQL());
    }

    @Test
    void whereParameterRules() {
        assertEquals("SELECT a FROM t WHERE a = 1 AND b = $string$q$string$",
                SQLBuilder.query().select("a").from("t").where("a = ? AND b = ?", 1, "q").toSQL());
        // A null given for %s turns "= %s" into IS NULL and "!= %s" into IS NOT NULL.
        assertEquals("SELECT a FROM t WHERE a = $string$x$string$ AND b IS NULL AND c IS NOT NULL",
                SQLBuilder.query().select("a").from("t").where("a = %s AND b = %s AND c != %s", "x", null, null).toSQL());
        // Both uses of :v get 3; the cast passes null as one value rather than as a null array,
        // and "d = ?" becomes IS NULL.
        assertEquals("SELECT a FROM t WHERE a = 3 OR c = 3 AND d IS NULL",
                SQLBuilder.query().select("a").from("t").where("a = :v OR c = :v AND d = ?").set("v", 3).values((Object) null).toSQL());
        // Setting :id does not change the longer name :idx.
        assertEquals("SELECT a FROM t WHERE a = 1 AND b = 2",
                SQLBuilder.query().select("a").from("t").where("a = :id AND b = :idx").set("id", 1).set("idx", 2).toSQL());
        // Too many values, an unknown name, or an extra on() argument each throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SQLBuilder.query().select("a").from("t").where("a = 1").values(2));
        assertThrows(IllegalArgumentException.class, () -> SQLBuilder.query().select("a").from("t").where("a = 1").set("v", 2));
        assertThrows(IllegalArgumentException.class, () -> SQLBuilder.query().select("a").from("t").join("u").on("u.a = ?", 1, 2));
    }

    @Test
    void insertUpdateDeleteToSql() {
        // Insert values are quoted with $string$, the expression goes in as written, and an int
        // array becomes a $STR$ quoted brace list; the conflict SET clause quotes with E''
        // instead.
        assertEquals("INSERT INTO stock(code,qty,stamp,sizes) VALUES ($string$AB$string$,3,now(),$STR${1, 2}$STR$)"
                + " ON CONFLICT (code) DO UPDATE SET qty = EXCLUDED.qty, note = E'x', gone = null",
                SQLBuilder.query().insert("stock").value("code", "AB").value(Stock.qty, 3).valueExpression("stamp", "now()")
                        .value("sizes", new int[] { 1, 2 }).onConflict("code").excluded("qty").value("note", "x").valueNull("gone").toSQL());
        assertEquals("INSERT INTO stock(id,code,qty) VALUES (1,$string$A$string$,2) ON CONFLICT DO NOTHING",
                SQLBuilder.query().insert("stock").value(new Item(1, "A", 2, "now")).onConflictDoNothing().toSQL());
        // A blank string value is written as null, and x = %s with null becomes IS NULL.
        assertEquals("UPDATE stock SET code=$STR$B$STR$, note=null, n=n+1 WHERE id = 4 AND x IS NULL RETURNING id,code",
                SQLBuilder.query().update("stock").value("code", "B").value("note", " ").valueExpression("n", "n+1")
                        .where("id = %s AND x = %s", 4, null).returning("id", "code").toSQL());
        // Only columns that differ are set: qty changes from 2 to 5 and is quoted as a string,
        // while the changed stamp is readonly and left out.
        assertEquals("UPDATE stock SET qty=$STR$5$STR$ WHERE id = 1",
                SQLBuilder.query().update("stock").updateDiff(new Item(1, "A", 2, "a"), new Item(1, "A", 5, "b"))
                        .where("id = ?").values(1).toSQL());
        assertEquals("DELETE FROM stock WHERE id = 4", SQLBuilder.query().delete("stock").where("id = %s", 4).toSQL());
    }
}
