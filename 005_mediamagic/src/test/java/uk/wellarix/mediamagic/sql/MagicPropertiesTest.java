/*
 * Tests MagicProperties, which holds system_properties rows in static memory. load reads the
 * global rows (source XX) and lets this terminal's rows override them. The typed getters convert
 * the stored text and fall back to the default when conversion fails, and save writes back only
 * changed values. The terminal id is set through LicenseQuery before any test and cleared
 * afterwards. Demo rows are deleted first so that reruns start from a known table.
 */
package uk.wellarix.mediamagic.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.crypto.LicenseManager;
import uk.wellarix.mediamagic.common.crypto.LicenseQuery;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.data.DataUtils;

class MagicPropertiesTest {

    /**
     * Value of the source column for this terminal's rows.
     */
    static final String UID = "DEMO-TERMINAL";

    @BeforeAll
    static void terminal() throws Exception {
        TestDatabase.start();
        LicenseManager.good();
        LicenseQuery.setUID(UID);
        SQLUtils.perform("DELETE FROM system_properties WHERE name LIKE 'demo.%' OR name LIKE 'local.demo.%'");
    }

    @AfterAll
    static void noTerminal() {
        LicenseQuery.setUID(null);
    }

    /**
     * Returns every row for one property name as source=value, sorted by source, so assertions see
     * global and terminal rows together.
     */
    static List<String> rows(String name) throws Exception {
        return SQLUtils.getStringList("SELECT source || '=' || value FROM system_properties WHERE name = %s ORDER BY source", name);
    }

    @Test
    void loadsGlobalThenTerminalRowsAndCoercesTypes() throws Exception {
        // One name is stored both globally and for this terminal, and one only for a different
        // terminal, to show which row each lookup uses.
        SQLUtils.perform("INSERT INTO system_properties (source, name, value) VALUES "
                + "('XX', 'demo.load.name', 'global'), ('" + UID + "', 'demo.load.name', 'terminal'), ('OTHER', 'demo.load.other', 'x'), "
                + "('XX', 'demo.load.int', '42'), ('XX', 'demo.load.hex', '0x1F'), ('XX', 'demo.load.bool', 'Yes'), "
                + "('XX', 'demo.load.dec', '2.50'), ('XX', 'demo.load.unit', 'SECONDS'), ('XX', 'demo.load.bad', 'abc')");
        MagicProperties.load();

        // The terminal row wins over the global one, and a row for another terminal is not loaded
        // at all.
        assertEquals("terminal", MagicProperties.getProperty("demo.load.name", "d"));
        assertNull(MagicProperties.getPropertyStr("demo.load.other"));
        assertEquals(42, MagicProperties.getProperty("demo.load.int", 0));
        // Text with a 0x prefix is read as hex, so 0x1F gives 31.
        assertEquals(31L, MagicProperties.getProperty("demo.load.hex", 0L));
        // The text Yes counts as true.
        assertTrue(MagicProperties.getProperty("demo.load.bool", false));
        assertEquals(new BigDecimal("2.50"), MagicProperties.getProperty("demo.load.dec", BigDecimal.ZERO));
        assertEquals(TimeUnit.SECONDS, MagicProperties.getProperty("demo.load.unit", TimeUnit.DAYS));
        // Text that cannot become the default's type, such as abc for an int or for a TimeUnit,
        // gives back the default instead of throwing.
        assertEquals(7, MagicProperties.getProperty("demo.load.bad", 7));
        assertEquals(TimeUnit.DAYS, MagicProperties.getProperty("demo.load.bad", TimeUnit.DAYS));
        assertEquals("d", MagicProperties.getProperty("demo.load.missing", "d"));
    }

    @Test
    void saveWritesChangedTerminalRowsOnly() throws Exception {
        MagicProperties.setProperty("demo.save.a", "one");
        // A name starting with temp. is kept in memory, but save writes no row for it.
        MagicProperties.setProperty("temp.demo.save", "never");
        assertTrue(MagicProperties.isPropertyChanged("demo.save.a"));
        // save returns true, writes the value as a terminal row and clears the changed flag.
        assertTrue(MagicProperties.save());
        assertFalse(MagicProperties.isPropertyChanged("demo.save.a"));
        assertEquals(List.of(UID + "=one"), rows("demo.save.a"));
        assertEquals(List.of(), rows("temp.demo.save"));

        // A second save updates the existing terminal row instead of adding another one.
        MagicProperties.setProperty("demo.save.a", "two");
        assertTrue(MagicProperties.save());
        assertEquals(List.of(UID + "=two"), rows("demo.save.a"));
    }

    @Test
    void propertyMadeGlobalReplacesTheTerminalRow() throws Exception {
        SQLUtils.perform("INSERT INTO system_properties (source, name, value) VALUES ('" + UID + "', 'local.demo.printer', 'old')");
        MagicProperties.load();
        MagicProperties.setProperty("local.demo.printer", "new");
        // For a name starting with local., makePropertyGlobal causes save to replace the terminal
        // row with a single XX row.
        MagicProperties.makePropertyGlobal("local.demo.printer");
        MagicProperties.save();
        assertEquals(List.of("XX=new"), rows("local.demo.printer"));

        // A row for a different terminal is added to show that the global save leaves it alone.
        SQLUtils.perform("INSERT INTO system_properties (source, name, value) VALUES ('DEMO-TILL9', 'local.demo.printer', 'nine')");
        // Here the call comes before setProperty and the name lacks the local. prefix, and the
        // value is still saved as a terminal row.
        MagicProperties.makePropertyGlobal("demo.not.local");
        MagicProperties.setProperty("demo.not.local", "v");
        MagicProperties.save();
        assertEquals(List.of(UID + "=v"), rows("demo.not.local"));
        assertEquals(List.of("DEMO-TILL9=nine", "XX=new"), rows("local.demo.printer"));
    }

    @Test
    void propertiesDataSourceEditsAndSaves() throws Exception {
        SQLUtils.perform("INSERT INTO system_properties (source, name, value) VALUES ('XX', 'demo.ds.count', '3')");
        // PropertiesDataSource shows properties as a one-row data set with one typed column per
        // property name.
        MagicProperties.PropertiesDataSource ds = new MagicProperties.PropertiesDataSource();
        ds.addColumn("demo.ds.count", DataSet.ColType.INTEGER);
        ds.addColumn("demo.ds.on", DataSet.ColType.BOOLEAN);
        // refresh loads the current values converted to each column's type, so the stored text 3
        // becomes Integer 3.
        ds.refresh();
        assertEquals(Integer.valueOf(3), ds.getValueAt(0, "demo.ds.count"));
        assertFalse(ds.saveRequired());

        ds.setValueAt(5, 0, "demo.ds.count", true);
        ds.setValueAt(Boolean.TRUE, 0, "demo.ds.on", true);
        assertTrue(ds.saveRequired());
        assertEquals(Boolean.TRUE, ds.getValueAt(0, "demo.ds.on"));
        // Saving writes the edited columns as terminal rows. The global XX row for the count is
        // kept, so two rows exist for it afterwards.
        DataUtils.save(ds);
        assertFalse(ds.saveRequired());
        assertEquals(List.of("DEMO-TERMINAL=5", "XX=3"), rows("demo.ds.count"));
        assertEquals(List.of("DEMO-TERMINAL=true"), rows("demo.ds.on"));
    }
}
