/*
 * Prints PDFs through a stub print service that writes each job as PostScript into a spool file
 * inside a temporary directory, then reads and deletes that file. Pages are counted by their
 * PostScript page markers. The directory is handed over in the "stubs.spool" system property
 * before the database starts.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.print.PrintService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.test.FrameWork;
import uk.wellarix.mediamagic.common.util.Printers;
import uk.wellarix.mediamagic.javapos.LinePrinterOutput;
import uk.wellarix.mediamagic.javapos.LinePrinterOutput.Line;
import uk.wellarix.mediamagic.stubs.StubPrintService;

class PdfPrintTest {

    @TempDir
    static Path spool;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("stubs.spool", spool.toString());
        TestDatabase.start();
    }

    /** The PostScript the queue received since the last call. */
    static String spooled(String queue) throws Exception {
        // The file is read as ISO-8859-1 so that every byte maps to one character, then deleted so
        // that the next call sees only new output.
        File f = StubPrintService.spoolFile(queue);
        String ps = Files.readString(f.toPath(), StandardCharsets.ISO_8859_1);
        Files.delete(f.toPath());
        // On failure the message shows at most the first 40 characters; Math.min guards against a
        // shorter file.
        assertTrue(ps.startsWith("%!PS-Adobe-3.0"), ps.substring(0, Math.min(40, ps.length())));
        return ps;
    }

    static int pages(String ps) {
        // Counts the "%%Page:" lines: two markers split the text into three parts, which gives 2.
        return ps.split("\n%%Page: ", -1).length - 1;
    }

    static BasePDFPrinter twoPages() {
        // The CUT line starts a second page, so this document always has two pages.
        return PdfDocumentsTest.receipt(HeaderData.Style.COMPACT, new Line(0, "page one"), new Line(LinePrinterOutput.CUT, "page two"));
    }

    @Test
    void documentPrintsToNamedQueue() throws Exception {
        FrameWork.print(twoPages());
        assertEquals(2, pages(spooled("PDF")));
    }

    @Test
    void fileAndBytesPrintToGivenService() throws Exception {
        PrintService ps = Printers.lookupPrintService("STAR-SCD");
        File file = twoPages().generatePDFToFile();

        // printFile returns the service it used. With 2 copies the spool still holds two pages,
        // because the copies are asked for through /NumCopies and the pages are not repeated.
        assertSame(ps, PDFPrint.printFile(file, ps, 2));
        String copies = spooled("STAR-SCD");
        assertEquals(2, pages(copies));
        assertTrue(copies.contains("/NumCopies 2"));

        PDFPrint.printBytes("bytes", ByteBuffer.wrap(Files.readAllBytes(file.toPath())), ps, 1);
        assertEquals(2, pages(spooled("STAR-SCD")));

        // Printing the same two-page file twice in one call puts four pages into a single spool
        // file.
        PDFPrint.printFile(ps, file, file);
        assertEquals(4, pages(spooled("STAR-SCD")));
    }
}
