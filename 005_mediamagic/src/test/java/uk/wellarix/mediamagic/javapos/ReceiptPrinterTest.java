package uk.wellarix.mediamagic.javapos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.print.PrintException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.javapos.LinePrinterOutput.BarcodeLine;
import uk.wellarix.mediamagic.javapos.LinePrinterOutput.Line;
import uk.wellarix.mediamagic.sql.MagicProperties;
import uk.wellarix.mediamagic.stubs.StubPrintService;

class ReceiptPrinterTest {

    static final String QUEUE = "TSP613--STR_T-U001-";
    static final String ESC = "\u001b", GS = "\u001d";

    @TempDir
    static Path spool;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("stubs.spool", spool.toString());
        TestDatabase.start();
    }

    /** What the queue received since the last call, one char per byte. */
    static String spooled(String queue) throws Exception {
        File f = StubPrintService.spoolFile(queue);
        String s = Files.readString(f.toPath(), StandardCharsets.ISO_8859_1);
        Files.delete(f.toPath());
        return s;
    }

    static void open(String adapter, String queue) throws PrintException {
        MagicProperties.setProperty("local.devices.pos_printer", "<adapter=\"" + adapter + "\", name=\"" + queue + "\">");
        LinePrinterManager.open();
    }

    @Test
    void epsonReceiptWithHeaderAndBarcode() throws Exception {
        open("EpsonPrinter", QUEUE);
        List<Line> page = LinePrinterManager.getHeader(0, "INVOICE");
        page.add(new Line(LinePrinterOutput.RIGHT | LinePrinterOutput.UNDERLINE, "Total #9.99"));
        page.add(new BarcodeLine("INV0042"));
        LinePrinterManager.print(page);

        String out = spooled(QUEUE);
        assertTrue(out.startsWith(ESC + "@" + ESC + "R\u0003" + ESC + "a1" + ESC + "!\u0039Example Vendor Ltd\n"), out);
        assertTrue(out.contains(ESC + "a1" + ESC + "!\u00091 Sample Street\n"), out);
        assertTrue(out.contains("!\u0009Tel: (01632) 960000\n") && out.contains("!\u0009VAT No: RENEW YOUR LICENSE\n"), out);
        assertTrue(out.contains(ESC + "a0" + ESC + "!\u0001 \n" + ESC + "a1" + ESC + "!\u0009INVOICE\n"), out);
        assertTrue(out.contains(ESC + "a2" + ESC + "-\u0001" + ESC + "!\u0081Total #9.99\n"), out);
        assertTrue(out.endsWith(ESC + "a1" + GS + "h<" + GS + "kI\u0009{BINV0042\n" + "\n" + GS + "VB\u0001"), out);

        LinePrinterManager.print(List.of(new BarcodeLine("inv42")));
        assertTrue(spooled(QUEUE).contains(GS + "kI\u0007{Binv42\n"));
    }

    @Test
    void eachAdapterSendsItsOwnCommands() throws Exception {
        List<Line> page = List.of(new Line(LinePrinterOutput.CENTER | LinePrinterOutput.BOLD, "Total \u00a39.99"), new BarcodeLine("INV0042"));
        String star = ESC + GS + "a1" + ESC + "ETotal #9.99" + ESC + "F\n"
                + ESC + GS + "a1" + ESC + "b611(INV0042\u001e\n" + "\n" + ESC + "dt" + ESC + "d1";

        open("StarTSP600", QUEUE);
        LinePrinterManager.print(page);
        assertEquals(ESC + "R3" + star, spooled(QUEUE));

        open("StarTSP100", QUEUE);
        LinePrinterManager.print(page);
        assertEquals(ESC + "R3" + ESC + "z1" + star, spooled(QUEUE));

        open("PlainText", QUEUE);
        LinePrinterManager.print(page);
        assertEquals("Total ?9.99\nINV0042\n\n", spooled(QUEUE));

        open("Zebra100mm", QUEUE);
        LinePrinterManager.print(page);
        LinePrinterManager.print(page);
        String label = "N\nq716\n\nA286,0,0,2,1,1,N,\"Total ?9.99\"\nA5,27,0,2,1,1,N,\"INV0042\"\nP1\n";
        assertEquals(label + label, spooled(QUEUE));
        LinePrinterManager.print(List.of(new Line(LinePrinterOutput.CENTER | LinePrinterOutput.DOUBLE_WIDE, "Example Vendor Ltd"),
                new Line(LinePrinterOutput.RIGHT | LinePrinterOutput.DOUBLE_WIDE, "Total #9.99")));
        assertEquals("N\nq716\n\nA111,0,0,2,2,1,N,\"Example Vendor Ltd\"\nA413,27,0,2,2,1,N,\"Total #9.99\"\nP1\n", spooled(QUEUE));
    }

    @Test
    void unknownQueueOrAdapterLeavesPrinterClosed() throws Exception {
        MagicProperties.setProperty("local.devices.pos_printer", "<adapter=EpsonPrinter, name=NO-SUCH-QUEUE>");
        assertThrows(PrintException.class, LinePrinterManager::open);
        assertFalse(LinePrinterManager.isOpen());

        open("NoSuchAdapter", QUEUE);
        assertFalse(LinePrinterManager.isOpen());
        assertThrows(PrintException.class, () -> LinePrinterManager.print(List.of(new Line(0, "lost"))));
        assertFalse(StubPrintService.spoolFile(QUEUE).exists());
    }
}
