/*
 * Tests the in-memory and persistent data sets and their helpers. stock() builds a three-row
 * ArrayDataSet keyed on id, and record() attaches a listener that logs each event as a string, so
 * whole event sequences can be compared. The tests cover edits and the events they fire, row
 * states saved through a custom adapter, and sorted, projected and ordered views over a source
 * set. They also cover row criteria and their SQL, stream collectors, joins, unions and totals,
 * independent copies, and mail merge from print metadata.
 */
package uk.wellarix.mediamagic.core.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.common.data.AbstractDataAdapter;
import uk.wellarix.mediamagic.common.data.DataSetStream;
import uk.wellarix.mediamagic.common.data.DefaultDataSet;
import uk.wellarix.mediamagic.common.data.IndexedProxy;
import uk.wellarix.mediamagic.common.data.OrderByDataSet;
import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.data.ProjectingDataSet;
import uk.wellarix.mediamagic.common.data.RowType;
import uk.wellarix.mediamagic.common.data.Sortable;
import uk.wellarix.mediamagic.common.data.SortingDataSet;
import uk.wellarix.mediamagic.common.util.MailMergeUtils;
import uk.wellarix.mediamagic.core.data.DataSet.ColType;
import uk.wellarix.mediamagic.data.DataUtils;

class DataSetsTest {

    static BigDecimal bd(String s) {
        return new BigDecimal(s);
    }

    /**
     * Codes mix upper and lower case, and the cam row has no price. The sorting, null-handling and
     * totals tests depend on both.
     */
    static ArrayDataSet stock() {
        return new ArrayDataSet(new Object[][] { { 1, "bolt", bd("2.50") }, { 2, "Axle", bd("1.00") }, { 3, "cam", null } },
                new String[] { "id", "code", "price" }, new ColType[] { ColType.INTEGER, ColType.STRING, ColType.CURRENCY },
                new String[] { "id" });
    }

    /**
     * Each event is logged as TYPE:firstRow, followed by :column=newValue when the event names a
     * column.
     */
    static List<String> record(DataSet ds) {
        List<String> events = new ArrayList<>();
        ds.addDataSetListener(e -> events.add(e.getType() + ":" + e.getFirstRow() + (e.getColumn() == null ? "" : ":" + e.getColumn() + "=" + e.getNewValue())));
        return events;
    }

    @Test
    void arrayDataSetEditsFireEvents() throws Exception {
        ArrayDataSet ds = stock();
        List<String> events = record(ds);
        List<String> priceChanges = new ArrayList<>();
        // A listener on price also receives row inserts and structure changes, with a null old
        // value for both.
        ds.addDataSetListener("price", e -> priceChanges.add(e.getType() + ":" + e.getOldValue()));

        // addRow from a map returns the new row index, 3, and columns absent from the map stay
        // null.
        assertEquals(3, ds.addRow(Map.of("id", 4, "code", "dial")));
        // Passing true marks the cell as updated and fires UPDATE. setUpdated fires nothing, and
        // addColumn fires STRUCTURE_CHANGED.
        ds.setValueAt(bd("3.00"), 0, "price", true);
        ds.setValueAt("BOLT", 0, "code", true);
        ds.setUpdated(1, "code", true);
        ds.addColumn("qty", ColType.INTEGER);
        ds.setValueAt(7, 3, "qty", false);

        assertEquals(List.of("INSERT:3", "UPDATE:0:price=3.00", "UPDATE:0:code=BOLT", "STRUCTURE_CHANGED:0", "UPDATE:3:qty=7"), events);
        assertEquals(List.of("INSERT:null", "UPDATE:2.50", "STRUCTURE_CHANGED:null"), priceChanges);
        assertTrue(ds.isUpdated(0, "price"));
        assertFalse(ds.isUpdated(1, "price"));
        assertTrue(ds.isUpdated(1, "code"));
        assertFalse(ds.isUpdated(1, "qty"));
        // getKey returns the declared key column, id. A proxy over row 3 reports the same key
        // through DataSetRow.
        assertArrayEquals(new Object[] { 4 }, ds.getKey(3));
        DataSetRow proxied = (DataSetRow) Proxy.newProxyInstance(DataSetRow.class.getClassLoader(), new Class<?>[] { DataSetRow.class },
                new IndexedProxy.DataSetProxy<>(ds, 3));
        assertArrayEquals(new Object[] { 4 }, proxied.getKeys());
        assertEquals("dial", ds.getValueAt(3, "code"));
        assertNull(ds.getValueAt(0, "qty"));
        // An array shorter than the column count is rejected, and ArrayDataSet does not support
        // insert.
        assertThrows(IllegalArgumentException.class, () -> ds.addRow(new Object[] { 5 }));
        assertThrows(UnsupportedOperationException.class, () -> ds.insert(new Object[4]));

        ArrayDataSet fixed = stock();
        List<String> removed = record(fixed);
        fixed.setUpdated(2, "code", true);
        // Removing row 1 shifts the later rows down, taking their updated flags with them, so
        // cam's flag is now at index 1.
        fixed.removeRow(1);
        assertTrue(fixed.isUpdated(1, "code"));
        assertEquals(List.of("bolt", "cam"), DataSetStream.collectAsList(fixed, DataSet.RowFunction.column("code")));
        assertEquals(List.of("DELETE:1"), removed);

        // clearData reports a single DELETE from row 0 and leaves no rows.
        ds.clearData();
        assertEquals("DELETE:0", events.get(events.size() - 1));
        assertEquals(0, ds.getRowCount());
    }

    /** Loads fixed rows and records the row states it is asked to save. */
    static class RowsAdapter extends AbstractDataAdapter {
        /**
         * One entry per row given to saveAll, as state:code:whether code was updated, in iteration
         * order.
         */
        final List<String> saved = new ArrayList<>();

        @Override
        public <Row extends PRow> void getMetaData(PersistentDataSet<Row> ds) {
            // Code has a width of 4, which later shortens sprocket to spro. Price has a scale of
            // 2.
            ds.getMetaData().init(new String[] { "id", "code", "price" }, new boolean[] { true, true, true },
                    new ColType[] { ColType.INTEGER, ColType.STRING, ColType.CURRENCY }, new int[] { 9, 4, 9 }, new int[] { 0, 0, 2 });
        }

        @Override
        public <Row extends PRow> void getData(PersistentDataSet<Row> ds, int start, int count) {
            // setValue marks each cell as updated, so resetUpdated clears the flags and the loaded
            // rows count as unchanged. That is why saveRequired is false straight after loading.
            Object[][] rows = { { 1, "bolt", bd("2.50") }, { 2, "axle", bd("1.00") } };
            for (int i = 0; i < rows.length; i++) {
                Row row = ds.createNewRow();
                row.setValue("id", rows[i][0]);
                row.setValue("code", rows[i][1]);
                row.setValue("price", rows[i][2]);
                row.resetUpdated();
                ds.addRow(i, row);
            }
        }

        @Override
        public <Row extends PRow> void saveAll(PersistentDataSet<Row> ds) {
            ds.iterateRows().forEach(r -> saved.add(r.getState() + ":" + r.getValue("code") + ":" + r.isUpdated("code")));
        }

        @Override
        public Date getCurrentTime() {
            return new Date();
        }
    }

    @Test
    void defaultDataSetRowStates() throws Exception {
        RowsAdapter adapter = new RowsAdapter();
        // lockAndLoad returns the set after loading it through the adapter, keyed on id.
        DefaultDataSet ds = DataUtils.lockAndLoad(new DefaultDataSet(new String[] { "id" }, adapter));
        List<String> events = record(ds);
        assertEquals(2, ds.getRowCount());
        assertFalse(ds.saveRequired());

        ds.setValueAt("sprocket", 1, "code", true);
        // Changing the key column fires UPDATE, yet getKey still returns the original id, 2.
        ds.setValueAt(7, 1, "id", true);
        assertEquals("spro", ds.getValueAt(1, "code"));
        assertArrayEquals(new Object[] { 2 }, ds.getKey(1));
        // A String written to the CURRENCY price column is rejected.
        assertThrows(IllegalArgumentException.class, () -> ds.setValueAt("x", 0, "price", true));
        // insert appends at index 2. delete(0) only flags the row as DELETED and fires
        // PROPERTY_UPDATE; the row stays in place.
        assertEquals(2, ds.insert(new Object[] { 3, "cam", null }));
        ds.delete(0);

        assertTrue(ds.isFlagSet(0, DataSet.Flags.DELETED));
        assertTrue(ds.isFlagSet(2, DataSet.Flags.INSERT));
        assertFalse(ds.isFlagSet(1, DataSet.Flags.INSERT));
        assertEquals(List.of("UPDATE:1:code=spro", "UPDATE:1:id=7", "INSERT:2", "PROPERTY_UPDATE:0"), events);
        assertTrue(ds.saveRequired());
        // save passes the rows to saveAll with their states: deleted bolt, updated spro and
        // inserted cam.
        DataUtils.save(ds);
        assertEquals(List.of("DELETE:bolt:false", "UPDATE:spro:true", "INSERT:cam:true"), adapter.saved);

        // RowType accepts fewer values than names, and the missing values read as null.
        RowType shortRow = new RowType(new String[] { "id", "code" }, new Object[] { 4 }, new Object[] { 4 }, PersistentDataSet.RowState.INSERT);
        assertEquals(4, (Integer) shortRow.getValue("id"));
        assertNull(shortRow.getValue("code"));
    }

    @Test
    void sortingProjectingAndOrderByViews() throws Exception {
        ArrayDataSet ds = stock();
        SortingDataSet sorted = new SortingDataSet(ds);
        sorted.addOrderField("code", Sortable.SortOrder.ASCENDING);
        assertEquals(List.of("Axle", "bolt", "cam"), DataSetStream.collectAsList(sorted, DataSet.RowFunction.column("code")));
        // With code cleared, descending price puts the null price first: row 3, then 2.50, then
        // 1.00.
        sorted.addOrderField("price", Sortable.SortOrder.DESCENDING);
        sorted.clearOrderField("code");
        assertEquals(List.of(3, 1, 2), DataSetStream.collectAsList(sorted, DataSet.RowFunction.column("id")));
        // Writes go through to the source set. The view keeps its order until fireSortEvent
        // re-sorts it, after which 0.50 is lowest and row 3 moves to the end.
        sorted.setValueAt(bd("0.50"), 0, "price", true);
        assertEquals(bd("0.50"), ds.getValueAt(2, "price"));
        assertEquals(List.of(3, 1, 2), DataSetStream.collectAsList(sorted, DataSet.RowFunction.column("id")));
        sorted.fireSortEvent();
        assertEquals(List.of(1, 2, 3), DataSetStream.collectAsList(sorted, DataSet.RowFunction.column("id")));
        SortingDataSet nullsLast = new SortingDataSet(stock());
        // DESCENDING_NULL_LAST puts the null price after the other prices.
        nullsLast.addOrderField("price", Sortable.SortOrder.DESCENDING_NULL_LAST);
        assertEquals(List.of(1, 2, 3), DataSetStream.collectAsList(nullsLast, DataSet.RowFunction.column("id")));

        ProjectingDataSet projected = new ProjectingDataSet(ds);
        // Contains ignores case: bolt and Axle contain "L" and cam does not. Rows added to the
        // source later are also filtered into the projection, so wheel appears.
        projected.setProjectConstraint(List.of(new RowCriterion.Contains("code", "L")));
        projected.project();
        assertEquals(List.of(1, 2), DataSetStream.collectAsList(projected, DataSet.RowFunction.column("id")));
        ds.addRow(new Object[] { 4, "wheel", null });
        assertEquals(List.of(1, 2, 4), DataSetStream.collectAsList(projected, DataSet.RowFunction.column("id")));

        ArrayDataSet lines = new ArrayDataSet(new Object[][] { { "a", 1 }, { "b", 2 }, { "c", 3 }, { "d", 4 } },
                new String[] { "item", "line" }, new ColType[] { ColType.STRING, ColType.INTEGER }, new String[] { "item" });
        // OrderByDataSet keeps rows in order of the line column. Moving row 3 with true places d
        // before row 1, and the lines are renumbered 1 to 4.
        OrderByDataSet ordered = new OrderByDataSet("line", lines);
        ordered.moveRowIndex(3, 1, true);
        assertEquals(List.of("a", "d", "b", "c"), DataSetStream.collectAsList(ordered, DataSet.RowFunction.column("item")));
        assertEquals(List.of(1, 2, 3, 4), DataSetStream.collectAsList(ordered, DataSet.RowFunction.column("line")));
    }

    @Test
    void orderByMovesRowAfterTarget() {
        ArrayDataSet lines = new ArrayDataSet(new Object[][] { { "a", 1 }, { "b", 2 }, { "c", 3 }, { "d", 4 } },
                new String[] { "item", "line" }, new ColType[] { ColType.STRING, ColType.INTEGER }, new String[] { "item" });
        OrderByDataSet ordered = new OrderByDataSet("line", lines);
        // With false the row goes after the target, so a moves to just after c.
        ordered.moveRowIndex(0, 2, false);
        assertEquals(List.of("b", "c", "a", "d"), DataSetStream.collectAsList(ordered, DataSet.RowFunction.column("item")));
    }

    @Test
    void rowCriterionMatchesAndSql() {
        // BeginsWith ignores case, and Between includes its upper bound of 5. A row with no qty
        // satisfies IsNull.
        RowCriterion<?> c = RowCriterion.and(new RowCriterion.BeginsWith("code", "BO"),
                RowCriterion.or(new RowCriterion.Between("qty", 2, 5), new RowCriterion.IsNull("qty")));
        assertTrue(c.matches(Map.<String, Object>of("code", "bolt", "qty", 5)::get));
        assertFalse(c.matches(Map.<String, Object>of("code", "bolt", "qty", 6)::get));
        assertTrue(c.matches(Map.<String, Object>of("code", "Bolt")::get));
        assertFalse(c.matches(Map.<String, Object>of("code", "axle")::get));
        // toSQLString passes each column through the given function, uses ILIKE for BeginsWith,
        // writes values as E'' literals and wraps every term in parentheses.
        assertEquals("((s.code::VARCHAR ILIKE E'BO%') AND ((((E'2' <= s.qty) AND (s.qty <= E'5')) OR (s.qty IS NULL))))",
                c.toSQLString(col -> "s." + col));

        // Equals ignores case for strings, but the Integer 2 does not match the Long 2.
        assertTrue(new RowCriterion.Equals("code", "BOLT").matches("bolt"));
        assertFalse(new RowCriterion.Equals("qty", 2).matches(2L));
        // In ignores case, while this NotIn rejects "a" and accepts "A". NotContains accepts null.
        assertTrue(new RowCriterion.In("code", new String[] { "a", "b" }).matches("B"));
        assertFalse(new RowCriterion.NotIn("code", true, List.of("a")).matches("a"));
        assertTrue(new RowCriterion.NotIn("code", true, List.of("a")).matches("A"));
        assertTrue(new RowCriterion.IsEmpty("code").matches(""));
        assertTrue(new RowCriterion.NotContains("code", "x").matches((Object) null));
        assertEquals("code NOT IN (E'a')", new RowCriterion.NotIn("code", true, List.of("a")).toSQLString(x -> x));
        // An empty In list produces FALSE in SQL.
        assertEquals("FALSE", new RowCriterion.In("code", new String[0]).toSQLString(x -> x));
    }

    @Test
    void streamCollectors() {
        ArrayDataSet ds = stock();
        // Prices of the rows with id below 3 add up to 2.50 + 1.00 = 3.50. totalInt sums the ids,
        // 1 + 2 + 3 = 6.
        assertEquals(bd("3.50"), DataSetStream.total(ds, (d, r) -> (Integer) d.getValueAt(r, "id") < 3, (d, r) -> d.getValueAt(r, "price")));
        assertEquals(6, DataSetStream.totalInt(ds, (d, r) -> true, DataSet.RowFunction.column("id")));
        assertEquals(Map.of(1, "bolt", 2, "Axle", 3, "cam"), DataSetStream.collectAsMap(ds, DataSet.RowFunction.column("id"), DataSet.RowFunction.column("code")));
        assertEquals(Map.of(true, List.of(1, 3), false, List.of(2)),
                DataSetStream.partition(ds, (Integer id) -> id % 2 == 1, DataSet.RowFunction.column("id")));
        // findFirst returns the index of the first row with a null price, which is 2.
        assertEquals(java.util.Optional.of(2), DataSetStream.findFirst(ds, (d, r) -> d.getValueAt(r, "price") == null));

        // Rows that are streamed, filtered and collected into a new set keep their order. cam is
        // dropped, so Axle ends up at index 1.
        DataSet copy = DataSetStream.asStream(ds).filter(r -> r.get("price") != null).collect(new DataSetStream().toDataSet());
        assertEquals(2, copy.getRowCount());
        assertEquals("Axle", copy.getValueAt(1, "code"));
        assertEquals(List.of("bolt", "Axle", "cam"), DataSetStream.asStream(ds).map(r -> r.<String>get("code")).collect(Collectors.toList()));
    }

    @Test
    void joinUnionAndTotals() {
        ArrayDataSet qty = new ArrayDataSet(new Object[][] { { 3, 10 }, { 1, 4 } }, new String[] { "id", "qty" },
                new ColType[] { ColType.INTEGER, ColType.INTEGER }, new String[] { "id" });
        // Every row from stock() is kept and qty is added. Rows with no match on the right, such
        // as id 2, get null.
        ArrayDataSet joined = DataUtils.join(stock(), qty);
        assertEquals(List.of("id", "code", "price", "qty"), joined.getMetaData().getColumnsList());
        assertEquals(4, (Integer) joined.getValueAt(joined.getRowIndex(new Object[] { 1 }), "qty"));
        assertNull(joined.getValueAt(joined.getRowIndex(new Object[] { 2 }), "qty"));

        // Joining on id keeps three rows, and row 2 (id 3) gets qty 10.
        ArrayDataSet byCode = DataUtils.join("id", stock(), qty);
        assertEquals(3, byCode.getRowCount());
        assertEquals(10, (Integer) byCode.getValueAt(2, "qty"));

        // union appends the second set's rows after the first set's rows.
        ArrayDataSet all = DataUtils.union(stock(), stock());
        assertEquals(6, all.getRowCount());
        assertEquals("cam", all.getValueAt(5, "code"));

        ArrayDataSet money = new ArrayDataSet(new Object[][] { { "a", bd("1.10"), bd("2.00") }, { "b", bd("0.40"), null } },
                new String[] { "name", "net", "vat" }, new ColType[] { ColType.STRING, ColType.CURRENCY, ColType.CURRENCY }, new String[] { "name" });
        // total_c is net plus vat, with null counted as nothing: 1.10 + 2.00 = 3.10 and 0.40 +
        // null = 0.40.
        DataUtils.calculateRowTotals(money);
        assertEquals(List.of(bd("3.10"), bd("0.40")), DataSetStream.collectAsList(money, DataSet.RowFunction.column("total_c")));
        // A Total row is appended with sums of the named columns: net 1.10 + 0.40 = 1.50 and
        // total_c 3.10 + 0.40 = 3.50.
        DataUtils.calculateColumnTotals(money, "net", "total_c");
        assertEquals(List.of("Total", bd("1.50"), bd("3.50")),
                Arrays.asList(money.getValueAt(2, "name"), money.getValueAt(2, "net"), money.getValueAt(2, "total_c")));
        assertEquals(bd("2.00"), DataUtils.calculateColumnTotal(money, "vat"));
    }

    @Test
    void copyAndAddColumnsLeaveTheSourceAlone() {
        ArrayDataSet original = stock();
        // The copy is independent: editing it or adding rows to it leaves the original unchanged.
        ArrayDataSet copy = new ArrayDataSet(original);
        copy.setValueAt("nut", 0, "code", true);
        copy.addRow(Map.of("id", 4, "code", "dial"));
        assertEquals("bolt", original.getValueAt(0, "code"));
        assertEquals(3, original.getRowCount());

        ArrayDataSet qty = new ArrayDataSet(new Object[][] { { 3, 10 }, { 3, 11 }, { 1, 4 } }, new String[] { "id", "qty" },
                new ColType[] { ColType.INTEGER, ColType.INTEGER }, new String[] { "id", "qty" });
        // qty is looked up by id for each stock row. id 2 has no match and gets null, and id 3,
        // which has two rows, takes 10, the value listed first.
        ArrayDataSet added = DataUtils.addColumns("id", stock(), qty, "qty");
        assertEquals(Arrays.asList(4, null, 10), Arrays.asList(added.getValueAt(0, "qty"), added.getValueAt(1, "qty"), added.getValueAt(2, "qty")));
    }

    @Test
    void mailMergeFromPrintMetaData() throws Exception {
        String text = "Dear (( name )), your order ((our_ref)) for ((total_c)) is ready. ((missing))";
        // Placeholders are returned in order of appearance, with spaces inside the brackets
        // trimmed.
        List<String> fields = MailMergeUtils.getRequiredFields(text);
        assertEquals(List.of("name", "our_ref", "total_c", "missing"), fields);

        PrintMetaData.Composite composite = new PrintMetaData.Composite(fields.toArray(new String[0]));
        composite.compose(new PrintMetaData.Adapter() {
            @Override
            public Map<String, Object> getMergeFields(List<String> names) {
                HashMap<String, Object> m = new HashMap<>();
                m.put(PrintMetaData.NAME, "Ann $1");
                m.put(PrintMetaData.OUR_REF, "SO-7");
                m.put(PrintMetaData.TOTAL_C, bd("12.5"));
                m.put("missing", null);
                m.put("currency", "GBP");
                return m;
            }

            @Override
            public String getProperty(Property p) {
                return p == Property.PRINT_ID ? "77" : null;
            }

            @Override
            public String getFileName() {
                return "order-7";
            }
        });
        assertEquals("order-7", composite.getFileName());
        // PRINT_ID from the adapter comes back with .list appended.
        assertEquals("77.list", composite.getProperty(PrintMetaData.Property.PRINT_ID));
        // Values are inserted literally, so the $1 survives. total_c is shown as currency with two
        // decimals and null shows as ???. replaceAll reduces whatever whitespace comes before the
        // pound sign to a single space, so the comparison does not depend on that spacing.
        assertEquals("Dear Ann $1, your order SO-7 for £12.50 is ready. ???",
                MailMergeUtils.mailMerge(text, composite.getMergeFields(fields)).replaceAll("\\s+(?=£)", " "));
    }
}
