/*
 * Renders each kind of PDF generator into memory and checks the text that PDFBox pulls back out of
 * every page. The shared helpers pdf and pages turn a generator into bytes and the bytes into one
 * string per page, and PdfLabelsTest reuses both. The test database is started once first, because
 * the header text and formats are read from it. Covered here are a data set report, a line
 * printer, a POJO printer, several documents joined into one, the header styles with a watermark,
 * and a bare table.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfPTable;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSet.ColType;
import uk.wellarix.mediamagic.data.FieldValue;
import uk.wellarix.mediamagic.javapos.LinePrinterOutput;

class PdfDocumentsTest {

    @BeforeAll
    static void database() throws Exception {
        TestDatabase.start();
    }

    /**
     * The whole document is written into an in-memory stream before the bytes are read back.
     */
    static byte[] pdf(PdfGenerator g) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        g.generatePDF(out);
        return out.toByteArray();
    }

    /**
     * Extracts each page on its own by setting the start and end page to the same 1-based index,
     * so index 0 holds the text of page 1.
     */
    static String[] pages(byte[] pdf) throws Exception {
        try (PDDocument d = PDDocument.load(pdf)) {
            String[] pages = new String[d.getNumberOfPages()];
            PDFTextStripper s = new PDFTextStripper();
            // Without position sorting the stripper follows content-stream order, and phrases
            // spread across table cells, such as "PDFT-B2 Red gadget 1500", would not come out as
            // one line.
            s.setSortByPosition(true);
            for (int i = 0; i < pages.length; i++) {
                s.setStartPage(i + 1);
                s.setEndPage(i + 1);
                pages[i] = s.getText(d);
            }
            return pages;
        }
    }

    /**
     * Two rows with four typed columns and "code" as the key column; a new set is built on each
     * call.
     */
    static ArrayDataSet stock() {
        return new ArrayDataSet(List.of(
                new Object[] { "PDFT-A1", "Blue widget", 12, new BigDecimal("3.50") },
                new Object[] { "PDFT-B2", "Red gadget", 1500, new BigDecimal("12.25") }),
                new String[] { "code", "description", "qty", "price" },
                new ColType[] { ColType.STRING, ColType.STRING, ColType.INTEGER, ColType.BIGDECIMAL },
                new String[] { "code" });
    }

    @Test
    void reportOfDataSetWithPlaceholderHeaderToStreamAndFile() throws Exception {
        PdfReportPrinter<ArrayDataSet> report = new PdfReportPrinter<>(stock(), HeaderData.Style.STANDARD);
        report.setTitle("Stock levels");
        // Only three of the four columns are chosen, so the price 12.25 must not appear; the
        // assertFalse below checks this.
        report.setColumns("code", "description", "qty");
        report.setColumnSizes(10, 30, 6);
        report.setEnding(new Object[] { new FieldValue("Lines", 2, ColType.INTEGER) });

        String text = pages(pdf(report))[0];
        // The same report is generated a second time to a file, and the loop checks that both
        // outputs give the same text.
        File file = report.generatePDFToFile();
        String fileText = pages(java.nio.file.Files.readAllBytes(file.toPath()))[0];
        for (String t : new String[] { text, fileText }) {
            assertTrue(t.contains("Example Vendor Ltd"), t);
            assertTrue(t.contains("RENEW YOUR LICENSE"), t);
            assertTrue(t.contains("Stock levels"), t);
            assertTrue(t.contains("PDFT-B2 Red gadget 1500"), t);
            assertTrue(t.contains("Lines 2"), t);
            assertTrue(t.contains("1 of 1"), t);
            assertTrue(t.contains("Printed:"), t);
            assertFalse(t.contains("12.25"), t);
        }
    }

    public static class Account {
        public String getName() {
            return "PDFT Customer";
        }

        public int getVisits() {
            return 1234;
        }
    }

    /**
     * The footer is added before open() and the tests find it on the first page; the lines are
     * added only after the document is open.
     */
    static PdfLinePrinter receipt(HeaderData.Style style, LinePrinterOutput.Line... lines) {
        PdfLinePrinter p = new PdfLinePrinter(style);
        p.setPrintBuilder(b -> {
            b.addFooter(b.format("Thank you"));
            try {
                b.open();
            } catch (Exception e) {
                // open() throws a checked exception that the builder lambda cannot declare, so it
                // is wrapped.
                throw new IllegalStateException(e);
            }
            b.addText(40, List.of(lines));
        });
        return p;
    }

    @Test
    void linePojoDocumentsConcatenated() throws Exception {
        PdfLinePrinter lines = receipt(HeaderData.Style.COMPACT,
                new LinePrinterOutput.Line(LinePrinterOutput.CENTER, "Receipt \u00a3 42"),
                new LinePrinterOutput.Line(LinePrinterOutput.CUT, "After the cut"));
        // The override calls super.init before open(), then adds a two-cell table: a boxed cell
        // captioned "Customer" holding the name property, and a plain cell holding visits.
        PdfPojoPrinter<Account> pojo = new PdfPojoPrinter<>(new Account(), HeaderData.Style.ULTRA) {
            @Override
            public void init(OutputStream output) throws Exception {
                super.init(output);
                open();
                PdfPTable t = def(new PdfPTable(2));
                t.addCell(createBoxCell("Customer", getPojo(), "name"));
                t.addCell(createCell(getPojo(), "visits"));
                addPrintable(t);
            }
        };

        // The line printer gives two pages, split at the CUT line, and the POJO printer gives one,
        // so the joined document has three pages in that order.
        String[] pages = pages(pdf(new ConcatinatePDF.Simple("combined", lines, pojo)));

        assertEquals(3, pages.length);
        // The assertion expects the pound sign to be absent from the extracted text, leaving the
        // two spaces that surrounded it.
        assertTrue(pages[0].contains("Receipt  42") && pages[0].contains("Exampleshire") && pages[0].contains("Thank you"), pages[0]);
        assertTrue(pages[1].contains("After the cut") && !pages[1].contains("Receipt"), pages[1]);
        assertTrue(pages[2].contains("Customer") && pages[2].contains("PDFT Customer") && pages[2].contains("1234"), pages[2]);
        assertTrue(pages[2].contains("Example Vendor Ltd") && pages[2].contains("VAT No: RENEW YOUR LICENSE"), pages[2]);
        // The ULTRA header keeps the vendor and VAT lines but leaves out the address text that the
        // COMPACT header on page 1 shows.
        assertFalse(pages[2].contains("Exampleshire"), pages[2]);
    }

    @Test
    void headerStylesAndWatermark() throws Exception {
        PdfLinePrinter none = receipt(HeaderData.Style.NONE, new LinePrinterOutput.Line(0, "No header"));
        none.setWatermark("COPY", 100);
        String text = pages(pdf(none))[0];
        assertTrue(text.contains("No header") && text.contains("COPY") && text.contains("Thank you"), text);
        // With the NONE style no vendor header is drawn, while the watermark and footer still
        // appear.
        assertFalse(text.contains("Example Vendor"), text);

        String standard = pages(pdf(receipt(HeaderData.Style.STANDARD, new LinePrinterOutput.Line(0, "x"))))[0];
        // The STANDARD header joins web address, e-mail and VAT number on one line, separated by
        // two spaces, a bar and two spaces.
        assertTrue(standard.contains("www.vendor.example  |  license@vendor.example  |  VAT No: RENEW YOUR LICENSE"), standard);
    }

    @Test
    void tablePrinterWithoutChosenColumnsPrintsEveryColumn() {
        // An empty column array selects every column, so all four show, with relative widths
        // 1:2:1:1; the three rows are one leading row and the two data rows, and the BigDecimal
        // price is printed as 12.25.
        PdfPTable t = new TablePrinter().makeTable(stock(), new float[] { 1, 2, 1, 1 }, new String[0]);
        assertEquals(3, t.getRows().size());
        assertEquals("Red gadget", t.getRow(2).getCells()[1].getPhrase().getContent());
        assertEquals("12.25", t.getRow(2).getCells()[3].getPhrase().getContent());
    }
}
