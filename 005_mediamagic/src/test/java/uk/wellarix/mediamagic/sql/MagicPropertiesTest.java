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

    static final String UID = "T2A-TERMINAL";

    @BeforeAll
    static void terminal() throws Exception {
        TestDatabase.start();
        LicenseManager.good();
        LicenseQuery.setUID(UID);
        SQLUtils.perform("DELETE FROM system_properties WHERE name LIKE 't2a.%' OR name LIKE 'local.t2a.%'");
    }

    @AfterAll
    static void noTerminal() {
        LicenseQuery.setUID(null);
    }

    static List<String> rows(String name) throws Exception {
        return SQLUtils.getStringList("SELECT source || '=' || value FROM system_properties WHERE name = %s ORDER BY source", name);
    }

    @Test
    void loadsGlobalThenTerminalRowsAndCoercesTypes() throws Exception {
        SQLUtils.perform("INSERT INTO system_properties (source, name, value) VALUES "
                + "('XX', 't2a.load.name', 'global'), ('" + UID + "', 't2a.load.name', 'terminal'), ('OTHER', 't2a.load.other', 'x'), "
                + "('XX', 't2a.load.int', '42'), ('XX', 't2a.load.hex', '0x1F'), ('XX', 't2a.load.bool', 'Yes'), "
                + "('XX', 't2a.load.dec', '2.50'), ('XX', 't2a.load.unit', 'SECONDS'), ('XX', 't2a.load.bad', 'abc')");
        MagicProperties.load();

        assertEquals("terminal", MagicProperties.getProperty("t2a.load.name", "d"));
        assertNull(MagicProperties.getPropertyStr("t2a.load.other"));
        assertEquals(42, MagicProperties.getProperty("t2a.load.int", 0));
        assertEquals(31L, MagicProperties.getProperty("t2a.load.hex", 0L));
        assertTrue(MagicProperties.getProperty("t2a.load.bool", false));
        assertEquals(new BigDecimal("2.50"), MagicProperties.getProperty("t2a.load.dec", BigDecimal.ZERO));
        assertEquals(TimeUnit.SECONDS, MagicProperties.getProperty("t2a.load.unit", TimeUnit.DAYS));
        assertEquals(7, MagicProperties.getProperty("t2a.load.bad", 7));
        assertEquals(TimeUnit.DAYS, MagicProperties.getProperty("t2a.load.bad", TimeUnit.DAYS));
        assertEquals("d", MagicProperties.getProperty("t2a.load.missing", "d"));
    }

    @Test
    void saveWritesChangedTerminalRowsOnly() throws Exception {
        MagicProperties.setProperty("t2a.save.a", "one");
        MagicProperties.setProperty("temp.t2a.save", "never");
        assertTrue(MagicProperties.isPropertyChanged("t2a.save.a"));
        assertTrue(MagicProperties.save());
        assertFalse(MagicProperties.isPropertyChanged("t2a.save.a"));
        assertEquals(List.of(UID + "=one"), rows("t2a.save.a"));
        assertEquals(List.of(), rows("temp.t2a.save"));

        MagicProperties.setProperty("t2a.save.a", "two");
        assertTrue(MagicProperties.save());
        assertEquals(List.of(UID + "=two"), rows("t2a.save.a"));
    }

    @Test
    void propertyMadeGlobalReplacesTheTerminalRow() throws Exception {
        SQLUtils.perform("INSERT INTO system_properties (source, name, value) VALUES ('" + UID + "', 'local.t2a.printer', 'old')");
        MagicProperties.load();
        MagicProperties.setProperty("local.t2a.printer", "new");
        MagicProperties.makePropertyGlobal("local.t2a.printer");
        MagicProperties.save();
        assertEquals(List.of("XX=new"), rows("local.t2a.printer"));

        SQLUtils.perform("INSERT INTO system_properties (source, name, value) VALUES ('T2A-TILL9', 'local.t2a.printer', 'nine')");
        MagicProperties.makePropertyGlobal("t2a.not.local");
        MagicProperties.setProperty("t2a.not.local", "v");
        MagicProperties.save();
        assertEquals(List.of(UID + "=v"), rows("t2a.not.local"));
        assertEquals(List.of("T2A-TILL9=nine", "XX=new"), rows("local.t2a.printer"));
    }

    @Test
    void propertiesDataSourceEditsAndSaves() throws Exception {
        SQLUtils.perform("INSERT INTO system_properties (source, name, value) VALUES ('XX', 't2a.ds.count', '3')");
        MagicProperties.PropertiesDataSource ds = new MagicProperties.PropertiesDataSource();
        ds.addColumn("t2a.ds.count", DataSet.ColType.INTEGER);
        ds.addColumn("t2a.ds.on", DataSet.ColType.BOOLEAN);
        ds.refresh();
        assertEquals(Integer.valueOf(3), ds.getValueAt(0, "t2a.ds.count"));
        assertFalse(ds.saveRequired());

        ds.setValueAt(5, 0, "t2a.ds.count", true);
        ds.setValueAt(Boolean.TRUE, 0, "t2a.ds.on", true);
        assertTrue(ds.saveRequired());
        assertEquals(Boolean.TRUE, ds.getValueAt(0, "t2a.ds.on"));
        DataUtils.save(ds);
        assertFalse(ds.saveRequired());
        assertEquals(List.of("T2A-TERMINAL=5", "XX=3"), rows("t2a.ds.count"));
        assertEquals(List.of("T2A-TERMINAL=true"), rows("t2a.ds.on"));
    }
}
