/*
 * Builds label sheets from a label page format stored in the test database and checks the text of
 * the PDF they produce. ShelfLabel draws one label onto a template. PdfLabelPrinter places stamps
 * of it on sheets, and a PAGE_BREAK entry moves on to a new sheet. CombiPrint fills the sections
 * of a multi-page format by asking an overridden factory for one stamper per section.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;

class PdfLabelsTest {

    /** A shelf label: the item code in a titled box over its Code 128 barcode. */
    static class ShelfLabel extends PdfLabelTemplate<String> {
        ShelfLabel() {
            super("shelf");
        }

        @Override
        public void createLabel(PdfTemplate template, String code) {
            // The 9.9 by 3.8 cm label size is the same as the label size in the format row
            // inserted below.
            setSize(template, cm(9.9), cm(3.8));
            PdfPTable t = new PdfPTable(1);
            t.addCell(createBoxCell("Item", new Phrase(code)));
            // The code is passed twice, as the barcode value and as the text printed under it, so
            // each code occurs twice in the page text.
            t.addCell(new PdfPCell(create128Barcode(template, 20, code, code)));
            write(template, t);
        }
    }

    @BeforeAll
    static void database() throws Exception {
        TestDatabase.start();
        try (Connection c = MagicConnectionPool.getConnection(); Statement s = c.createStatement()) {
            // Inserts the format row that LabelFormat.load finds by the same two keys,
            // "Shelf-labels" and "2x2".
            s.execute("INSERT INTO label_page_format VALUES ('Shelf-labels', '2x2', 2, 2, 1.5, 0.5, 9.9, 3.8, 10.2, 4.0)");
        }
    }

    @Test
    void labelSheetFromStoredFormatFilledColumnWise() throws Exception {
        LabelFormat format = LabelFormat.load("Shelf-labels", "2x2");
        PdfLabelPrinter printer = new PdfLabelPrinter(format);
        ShelfLabel label = new ShelfLabel();
        // Three labels fill three of the four places on the 2x2 sheet; the PAGE_BREAK after them
        // sends PDFL-D to a second sheet.
        for (String code : new String[] { "PDFL-A", "PDFL-B", "PDFL-C" }) {
            printer.addLabel(label.createStamp(code));
        }
        printer.addLabel(PdfLabelTemplate.PAGE_BREAK);
        printer.addLabel(label.createStamp("PDFL-D"));

        String[] pages = PdfDocumentsTest.pages(PdfDocumentsTest.pdf(printer));

        assertEquals(2, pages.length);
        String first = pages[0];
        assertTrue(first.contains("Item") && first.contains("PDFL-A") && first.contains("PDFL-C"), first);
        // Labels fill down a column first: A is top left, B is below A, and C is top right. Text
        // sorted by position reads the top row before the second, so C comes before B.
        assertTrue(first.indexOf("PDFL-C") < first.indexOf("PDFL-B"), "second label goes under the first, third beside it: " + first);
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one is the
        // number of occurrences: two for PDFL-A.
        assertEquals(2, first.split("PDFL-A", -1).length - 1, "the code in its box and under its barcode: " + first);
        assertTrue(pages[1].contains("PDFL-D") && !pages[1].contains("PDFL-A"), pages[1]);
    }

    @Test
    void pageBreakAfterFullSheetEndsTheDocument() throws Exception {
        PdfLabelPrinter printer = new PdfLabelPrinter(LabelFormat.load("Shelf-labels", "2x2"));
        // Four copies fill the 2x2 sheet exactly, and the page break that follows must not add an
        // empty page.
        printer.addLabel(new ShelfLabel().createStamp("PDFL-E"), 4);
        printer.addLabel(PdfLabelTemplate.PAGE_BREAK);

        assertEquals(1, PdfDocumentsTest.pages(PdfDocumentsTest.pdf(printer)).length);
    }

    @Test
    void combiPrintOfMultiPageFormat() throws Exception {
        MultiPageFormat format = MultiPageFormat.test();
        ShelfLabel label = new ShelfLabel();
        CombiPrint print = new CombiPrint(format) {
            @Override
            protected PdfLabelTemplate.Stamper createStamper(MultiPageFormat.PageSection page) {
                // Each page section is matched by its printable name; sections with no match get a
                // stamper with no added content.
                switch (page.getPrintableName()) {
                    case "ShippingLabel":
                        return asStamper(page, label, "COMBI-1");
                    case "invoice":
                        PdfPTable t = new PdfPTable(1);
                        t.addCell("Invoice lines");
                        return asStamper(page, t);
                    default:
                        return asStamper(page);
                }
            }
        };

        String[] pages = PdfDocumentsTest.pages(PdfDocumentsTest.pdf(print));

        // Both pages carry the shipping label, while the invoice table appears on the first page
        // only.
        assertEquals(2, pages.length);
        assertTrue(pages[0].contains("COMBI-1") && pages[0].contains("Header") && pages[0].contains("Invoice lines"), pages[0]);
        assertTrue(pages[1].contains("COMBI-1") && pages[1].contains("dispatch") && !pages[1].contains("Invoice"), pages[1]);
    }
}
