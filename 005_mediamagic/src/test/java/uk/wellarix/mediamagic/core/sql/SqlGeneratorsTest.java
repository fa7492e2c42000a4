/*
 * Checks the exact text made by the UPDATE and INSERT generators and by ConstraintBuilder. Whole
 * strings are compared, so quoting, trimming, null handling, brackets and separators are all fixed
 * by these tests.
 */
package uk.wellarix.mediamagic.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SqlGeneratorsTest {

    @Test
    void rowUpdateAndInsertText() {
        // The second argument acts as the quote tag for UPDATE values, so " 3 " is written trimmed
        // between $STR$ tags. An empty string and null both become null, and an expression is
        // written unquoted.
        SQLUpdateGenerator update = new SQLUpdateGenerator("stock", "$STR$");
        // Constraint parameters are quoted separately: an Integer is written bare, and a String
        // goes between $string$ tags with its apostrophe left as is.
        update.setConstraint(new ConstraintBuilder().and("id=?", 5).and("code=?", "A'1").toString());
        update.addField("qty", " 3 ");
        update.addField("note", "");
        update.addField("price", (Object) null);
        update.addExpression("stamp", "now()");
        assertEquals("UPDATE stock SET qty = $STR$3$STR$, note = null, price = null, stamp = now() WHERE (id=5) AND (code=$string$A'1$string$);",
                update.makeQuery());

        SQLInsertGenerator insert = new SQLInsertGenerator("license");
        insert.addField("name", "O'Brien");
        insert.addField("value", null);
        insert.addExpression("stamp", " now() ");
        // Without a tag, a string becomes an E'...' literal with the apostrophe backslash-escaped.
        // A null becomes null, and the expression is trimmed but not quoted.
        assertEquals("INSERT INTO license (name, value, stamp) VALUES (E'O\\'Brien', null, now());", insert.makeQuery());

        SQLUpdateGenerator quoted = new SQLUpdateGenerator("t");
        quoted.addField("a", "O'Brien");
        assertEquals("UPDATE t SET a = E'O\\'Brien';", quoted.makeQuery());

        // With no fields, an insert yields an empty string while an update still yields a lone
        // semicolon.
        assertEquals("", new SQLInsertGenerator("t").makeQuery());
        assertEquals(";", new SQLUpdateGenerator("t").makeQuery());
    }

    @Test
    void constraintNestingAndComments() {
        ConstraintBuilder c = ConstraintBuilder.create().comment("only /*live*/ rows");
        assertTrue(c.isEmpty());
        // Empty and argument-less and() calls add only a joiner. begin/end bracket the OR group,
        // and a %s placeholder is filled with a $string$-quoted value.
        c.and("").and("active").and().begin().or("a = %s", "x").or("b IS NULL").end().or("(c)");
        assertFalse(c.isEmpty());
        assertEquals(" /*only live rows*/(active) AND  ((a = $string$x$string$) OR (b IS NULL))  OR (c)", c.toString());
        // Text passed to the constructor is trimmed and bracketed.
        assertEquals("(x > 1)", new ConstraintBuilder(" x > 1 ").toString());
    }

    @Test
    void constraintOrPartsWrappedBeforeAnd() {
        // An existing OR is bracketed as a whole before AND is added, so c applies to the whole
        // OR.
        assertEquals("((a) OR (b)) AND (c)", new ConstraintBuilder("(a) OR (b)").and("c").toString());
    }
}
