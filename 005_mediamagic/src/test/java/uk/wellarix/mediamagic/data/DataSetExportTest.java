/*
 * Covers writing data sets out as CSV, ODS and XML and reading them back, CSV parsing with header
 * detection, and the formula spreadsheet. Exports start from orders(), whose first row has quotes
 * and a comma in its description and whose second row is mostly null. The output is read back with
 * CSVReader, the SODS library, or as plain text. Files go to a JUnit temporary directory, and a
 * fresh one is made for each test.
 */
package uk.wellarix.mediamagic.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.data.SpreadSheet;
import uk.wellarix.mediamagic.common.util.CSVReader;
import uk.wellarix.mediamagic.common.util.csv.CSVHeader;
import uk.wellarix.mediamagic.common.util.csv.CSVHeaderBuilder;
import uk.wellarix.mediamagic.common.util.csv.CSVRowMap;
import uk.wellarix.mediamagic.common.util.csv.ColumnName;
import uk.wellarix.mediamagic.common.util.csv.UnsupportedFileFormatException;
import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSet.ColType;

class DataSetExportTest {

    @TempDir
    Path dir;

    static ArrayDataSet orders() {
        return new ArrayDataSet(new Object[][] {
                { 1, "Bolt \"M6\", zinc", new BigDecimal("2.50"), java.sql.Date.valueOf("2024-03-01"), new java.util.Date(0) },
                { 2, null, new BigDecimal("-1.25"), null, null } },
                new String[] { "id", "description", "price", "due", "stamp" },
                new ColType[] { ColType.INTEGER, ColType.STRING, ColType.CURRENCY, ColType.DATE, ColType.TIMESTAMP }, new String[] { "id" });
    }

    @Test
    void exportCsvAndOdsReadBack() throws Exception {
        ArrayDataSet ds = orders();
        // Four of the five columns are exported, leaving stamp out.
        DataSetExportUtils.ExportDataSet d = DataSetExportUtils.createExportDataSet("Orders", ds, List.of("id", "description", "price", "due"));
        // The .csv name selects CSV output, and header names come out with initial capitals, such
        // as Id and Description.
        File csv = DataSetExportUtils.export(new IProgress.Null(), dir.resolve("orders.csv").toFile(), d);
        try (CSVReader r = new CSVReader(new java.io.FileReader(csv))) {
            // Id is given as the key column. Values read back as strings, and nulls read back as
            // empty strings.
            ArrayDataSet back = r.readDataSet(new String[] { "Id" });
            assertEquals(List.of("Id", "Description", "Price", "Due"), back.getMetaData().getColumnsList());
            assertArrayEquals(new Object[] { "1", "Bolt \"M6\", zinc", "2.50", "2024-03-01" }, row(back, 0));
            assertArrayEquals(new Object[] { "2", "", "-1.25", "" }, row(back, 1));
        }

        // With a .ods name and two export sets, the result is one workbook with a sheet per set,
        // each named after its set.
        File ods = DataSetExportUtils.export(new IProgress.Null(), dir.resolve("orders.ods").toFile(), d,
                DataSetExportUtils.createExportDataSet("Ids", ds, List.of("id")));
        com.github.miachm.sods.SpreadSheet sheet = new com.github.miachm.sods.SpreadSheet(ods);
        assertEquals(List.of("Orders", "Ids"), sheet.getSheets().stream().map(com.github.miachm.sods.Sheet::getName).toList());
        com.github.miachm.sods.Range all = sheet.getSheet(0).getDataRange();
        // Row 0 is the bold header. Currency cells come back as OfficeCurrency values and the date
        // as ISO text.
        assertEquals("Description", all.getCell(0, 1).getValue());
        assertTrue(all.getCell(0, 1).getStyle().isBold());
        assertEquals("Bolt \"M6\", zinc", all.getCell(1, 1).getValue());
        assertEquals(2.5, ((com.github.miachm.sods.OfficeCurrency) all.getCell(1, 2).getValue()).getValue());
        assertEquals(-1.25, ((com.github.miachm.sods.OfficeCurrency) all.getCell(2, 2).getValue()).getValue());
        assertEquals("2024-03-01", all.getCell(1, 3).getValue());
    }

    @Test
    void xmlTableWriters() throws Exception {
        StringWriter out = new StringWriter();
        // The root element is orders. close writes the closing tags, as the expected end of the
        // text shows.
        XMLTableStreamWriter w = new XMLTableStreamWriter(out, "orders");
        // Emits an XSD element per column, and the due date column is marked minOccurs 0.
        w.addSchema(orders(), "lines");
        // Only the named columns are written per row. Nulls become empty elements, and the
        // timestamp is formatted as date T time.
        w.add(orders(), "lines", "id", "description", "stamp");
        w.close();
        // Single quotes are turned into double quotes so the attribute checks work with either
        // quote style.
        String xml = out.toString().replace("'", "\"");
        assertTrue(xml.contains("<xs:element name=\"due\" type=\"xs:date\" minOccurs=\"0\"></xs:element>"), xml);
        assertTrue(xml.endsWith("</xs:schema><lines><row><id>1</id><description>Bolt \"M6\", zinc</description>"
                + "<stamp>" + String.format("%tFT%<tT", new java.util.Date(0)) + "</stamp></row>\n"
                + "<row><id>2</id><description></description><stamp></stamp></row>\n</lines>\n</orders>"), xml);

        DOMXMLTable dom = new DOMXMLTable("doc");
        dom.addTag("title", "Orders & Co");
        dom.add(orders(), "lines", "id", "price");
        // Naming a column that the data set lacks throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dom.add(orders(), "x", "nope"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        dom.write(bytes);
        // Whitespace before tags is dropped so indentation cannot affect the match. The DOM output
        // escapes & and shows currency with £, placing the minus before it.
        xml = bytes.toString("UTF-8").replaceAll("\\s+<", "<");
        assertTrue(xml.contains("<doc><title>Orders &amp; Co</title><lines><row><id>1</id><price>£2.50</price></row><row><id>2</id><price>-£1.25</price></row></lines></doc>"), xml);
    }

    @Test
    void spreadSheetFormulasThroughCsv() throws Exception {
        SpreadSheet ss = new SpreadSheet();
        ss.setValue("A", 1, new BigDecimal("2"));
        // Cells starting with = are formulas: B1 = 2*3+0.5 = 6.5.
        ss.setValue("B", 1, "=A1*3+0.5");
        ss.setValue("C", 1, "=(B1-A1)/2");
        // Z9 is never set, so A2 shows #REF. Dividing by zero in B2 shows #ERR.
        ss.setValue("A", 2, "=Z9+1");
        ss.setValue("B", 2, "=C1/0");
        assertEquals(new BigDecimal("6.5"), ss.get("B1").getValue());
        assertEquals("#REF", ss.get("A2").getValue());
        assertEquals("#ERR", ss.get("B2").getValue());
        // Setting A1 to 4 recalculates the dependent cells: B1 = 4*3+0.5 = 12.5, and C1 =
        // (12.5-4)/2 = 4.25.
        ss.setValue("A", 1, new BigDecimal("4"));
        assertEquals(new BigDecimal("12.5"), ss.get("B1").getValue());
        assertEquals(0, new BigDecimal("4.25").compareTo((BigDecimal) ss.get("C1").getValue()));

        // toCSV(false) writes the formulas and toCSV(true) writes the computed values. Each cell
        // is quoted, and the empty third cell of row 2 leaves a bare trailing comma.
        String formulas = ss.toCSV(false);
        assertEquals("\"4\",\"=A1*3+0.5\",\"=(B1-A1)/2\"\n\"=Z9+1\",\"=C1/0\",\n", formulas);
        assertTrue(ss.toCSV(true).startsWith("\"4\",\"12.5\",\"4.25"));

        // Reading back recomputes the formulas: with A1 = 10, B1 = 10*3+0.5 = 30.5.
        SpreadSheet back = SpreadSheet.fromCSV(formulas.replace("\"4\"", "\"10\""));
        assertEquals(new BigDecimal("30.5"), back.get("B1").getValue());
        assertEquals("#REF", back.get("A2").getValue());
        assertEquals(3, back.getColumnCount());
        assertEquals(2, back.getRowCount());
        // numberToColumn counts from 0, so 27 gives AB, one past AA at 26.
        assertEquals("AB", SpreadSheet.numberToColumn(27));
        assertEquals("CA", SpreadSheet.nextColumn("BZ"));
    }

    @Test
    void formulaRecalculatesWhenItsEmptyCellIsFirstSet() {
        SpreadSheet ss = new SpreadSheet();
        // The formula points at an empty cell and shows #REF until A1 is set. It then recalculates
        // to 6 without being set again.
        ss.setValue("B", 1, "=A1*2");
        assertEquals("#REF", ss.get("B1").getValue());
        ss.setValue("A", 1, new BigDecimal("3"));
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) ss.get("B1").getValue()));
    }

    /**
     * Enum names are matched to header text ignoring case, with underscores read as spaces, so
     * ORDER_NO finds " order no ".
     */
    enum OrderCols implements ColumnName { ORDER_NO, Amount, Ship_Date }

    @Test
    void csvReaderAndHeaderMapping() throws Exception {
        // The header is preceded by a # comment, a title line and a blank line, and carries an
        // extra note column. The data has a quoted £ amount with a thousands comma, an amount with
        // a leading apostrophe, and a quoted note spanning two lines.
        String text = "# exported\nReport;of;orders\n\n order no ;AMOUNT;ship date;note\n"
                + "A-1;\"£1,234.50\";03/04/2024;x\n\"A-2\";'12;05/04/2024;\"say \"\"hi\"\"\ntwo\"\n";
        CSVHeader<OrderCols> header = CSVHeader.create(OrderCols.class)
                .reader(c -> CSVReader.forSeperator(';', new StringReader(text)))
                .matchColumns(CSVHeaderBuilder.caseInsensitiveMatcher()).build();
        // Ship_Date is the third column, which is index 2.
        assertEquals(3, header.getColumnIndex(OrderCols.Ship_Date) + 1);
        assertEquals(4, header.getStartOfData());

        // Skips lines starting with # and starts from the header's data offset, so nextRow returns
        // the first data row.
        try (CSVReader r = new CSVReader(new StringReader(text), ';', '"', new char[] { '#' }, header.getStartOfData())) {
            CSVRowMap<OrderCols> row = r.nextRow(header);
            assertEquals("A-1", row.getString(OrderCols.ORDER_NO));
            // getCurrency parses the £ amount despite the thousands comma.
            assertEquals(0, new BigDecimal("1234.50").compareTo(row.getCurrency(OrderCols.Amount)));
            assertEquals(LocalDate.of(2024, 4, 3), row.getLocalDate(OrderCols.Ship_Date, java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            row = r.nextRow(header);
            // The leading apostrophe is dropped from '12.
            assertEquals(new BigDecimal("12"), row.getBigDecimal(OrderCols.Amount));
            // The two-line quoted note belongs to the second row, so no third row remains.
            assertTrue(!r.hasNext());
        }
        try (CSVReader r = CSVReader.forSeperator(';', new StringReader(text))) {
            List<String[]> all = r.readAll();
            // Raw rows keep the £ and the comma of the amount.
            assertArrayEquals(new String[] { "A-1", "£1,234.50", "03/04/2024", "x" }, all.get(3));
            // The apostrophe is already gone, and doubled quotes inside a quoted field become
            // single quotes.
            assertArrayEquals(new String[] { "A-2", "12", "05/04/2024", "say \"hi\"\ntwo" }, all.get(4));
        }
        // Here the header is on the first line and a quoted value spans two lines, yet the first
        // data row is still read from the start offset.
        String quoted = "order no;amount;ship date\nA-1;\"1\n2\";x\nA-2;3;y\n";
        CSVHeader<OrderCols> first = CSVHeader.create(OrderCols.class).reader(c -> CSVReader.forSeperator(';', new StringReader(quoted)))
                .matchColumns(CSVHeaderBuilder.caseInsensitiveMatcher()).build();
        try (CSVReader r = new CSVReader(new StringReader(quoted), ';', '"', new char[0], first.getStartOfData())) {
            assertEquals("A-1", r.nextRow(first).getString(OrderCols.ORDER_NO));
        }
        // When the header matches nothing, the message lists each missing column with underscores
        // shown as spaces.
        assertEquals("The file is missing columns: ORDER NO, Amount, Ship Date", assertThrows(UnsupportedFileFormatException.class,
                () -> CSVHeader.create(OrderCols.class).reader(c -> new CSVReader(new StringReader("a,b\n1,2\n"))).build()).getMessage());

        // With no key columns, a row_no column counting from 0 comes first, and a row longer than
        // the header gets a generated column_3 holding the extra value.
        ArrayDataSet ds = new CSVReader(new StringReader("code,qty\nX,1\nY,2,extra\n")).readDataSet(null);
        assertEquals(List.of("row_no", "code", "qty", "column_3"), ds.getMetaData().getColumnsList());
        assertEquals("extra", ds.getValueAt(1, "column_3"));
        assertEquals(1, (Integer) ds.getValueAt(1, "row_no"));
    }

    /**
     * Reads every column of row r in metadata order so the row can be compared as one array.
     */
    static Object[] row(DataSet ds, int r) {
        return ds.getMetaData().getColumnsList().stream().map(c -> ds.getValueAt(r, c)).toArray();
    }
}
