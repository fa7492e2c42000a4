/*
 * Checks how database and application exceptions become user messages. Each case builds an
 * SQLException from a sample PostgreSQL error text, or wraps one in a DataSetException,
 * CompletionException or UserRuntimeException. It then compares the text from
 * ExplainExceptions.explain, using either a no-op bundle or a small German bundle. isReportable is
 * checked on the same kinds of exception.
 */
package uk.wellarix.mediamagic.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.common.i18n.NoOpResourceBundle;
import uk.wellarix.mediamagic.core.data.DataSetException;

class ExplainExceptionsTest {

    /**
     * Sample server texts: a first ERROR line, then an indented Detail line that holds the key or
     * row values the explanations quote.
     */
    static final String FK = "ERROR: insert or update on table \"stock\" violates foreign key constraint \"stock_supplier_fkey\"\n"
            + "  Detail: Key (supplier)=(GLOBE FOOD) is not present in table \"address_book\".";
    static final String REFERENCED = "ERROR: update or delete on table \"address_book\" violates foreign key constraint \"stock_supplier_fkey\" on table \"stock\"\n"
            + "  Detail: Key (code)=(GLOBE FOOD) is still referenced from table \"stock\".";
    static final String CHECK = "ERROR: new row for relation \"stock_order_items\" violates check constraint \"quantity must be greater than 0\"\n"
            + "  Detail: Failing row contains (1, null, 0).";
    static final String UNIQUE = "ERROR: duplicate key value violates unique constraint \"stock_pkey\"\n  Detail: Key (code)=(A1) already exists.";

    /**
     * With the no-op bundle the English patterns come back untranslated, so the expected strings
     * below are the patterns with their values filled in.
     */
    static String explain(String sqlMessage) {
        return ExplainExceptions.explain(NoOpResourceBundle.get(), new SQLException(sqlMessage));
    }

    @Test
    void postgresErrorsBecomeUserMessages() {
        // The DataSetException carries the row values { 7 } and the table, and the message gets
        // the prefix "Row [7]: ".
        assertEquals("Row [7]: The value 'GLOBE FOOD' in the field supplier is not present in address_book",
                ExplainExceptions.explain(NoOpResourceBundle.get(), new DataSetException(new SQLException(FK), new Object[] { 7 }, "stock")));
        assertEquals("The value 'GLOBE FOOD' in the field code is referenced in stock", explain(REFERENCED));
        // The table name stock_order_items is shown as the title-cased "Stock Order Items", after
        // the quoted constraint name.
        assertEquals("Constraint: 'quantity must be greater than 0' (Stock Order Items)", explain(CHECK));
        assertEquals("Key value already exists", explain(UNIQUE));
        // With no Detail line the plain message is used, with the constraint name added after two
        // spaces.
        assertEquals("Key value already exists  \"stock_pkey\"", explain("ERROR: duplicate key violates unique constraint \"stock_pkey\""));
        // The column name is capitalised into a field label, with or without the "of relation"
        // part that the next case adds.
        assertEquals("Price cannot be empty", explain("ERROR: null value in column \"price\" violates not-null constraint"));
        assertEquals("Email cannot be empty", explain("ERROR: null value in column \"email\" of relation \"customers\" violates not-null constraint"));
        // A message that matches no pattern is returned as its first line only, without the Where
        // line.
        assertEquals("ERROR: permission denied for table stock", explain("ERROR: permission denied for table stock\n  Where: SQL statement"));
    }

    @Test
    void bundleTranslatesPatternsAndFieldNames() {
        // Keys are the English MessageFormat patterns, in which doubled quotes around {0} print
        // single quotes. Field names are looked up as keys too.
        ResourceBundle german = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] { { "The value ''{0}'' in the field {1} is not present in {2}", "Der Wert ''{0}'' im Feld {1} fehlt in {2}" },
                        { "supplier", "Lieferant" } };
            }
        };
        // supplier becomes Lieferant through the bundle, but address_book stays as it is because
        // the bundle has no entry for it.
        assertEquals("Der Wert 'GLOBE FOOD' im Feld Lieferant fehlt in address_book", ExplainExceptions.explain(german, new SQLException(FK)));
    }

    @Test
    void reportableOnlyWhenTheUserCannotFixIt() {
        // A foreign key violation is the user's to fix and is not reportable. A serialisation
        // failure is reportable.
        assertFalse(ExplainExceptions.isReportable(new SQLException(FK)));
        assertTrue(ExplainExceptions.isReportable(new SQLException("ERROR: could not serialize access")));
        // The CompletionException is unwrapped, and the UserException inside it counts as a
        // user-fixable problem.
        assertFalse(ExplainExceptions.isReportable(new CompletionException(new UserException("Stock {0} is locked", "A1"))));
        assertTrue(ExplainExceptions.isReportable(new IllegalStateException("bug")));
        assertEquals("Stock A1 is locked", ExplainExceptions.explain(NoOpResourceBundle.get(),
                new CompletionException(new UserException("Stock {0} is locked", "A1"))));
        // The wrapper's own message comes first, then a newline, then the explanation of its SQL
        // cause.
        assertEquals("Saving failed\nThe value 'GLOBE FOOD' in the field supplier is not present in address_book",
                ExplainExceptions.explain(NoOpResourceBundle.get(), new UserRuntimeException(new SQLException(FK), "Saving failed")));
    }
}
