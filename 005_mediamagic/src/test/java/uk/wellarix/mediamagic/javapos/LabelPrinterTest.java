package uk.wellarix.mediamagic.javapos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import javax.print.PrintException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.wellarix.mediamagic.sql.MagicProperties;

class LabelPrinterTest {

    static final String QUEUE = "ZEBRA-TLP";
    static final String RESET = "\nN\nD15\n";

    @TempDir
    static Path spool;

    @BeforeAll
    static void setUp() {
        System.setProperty("stubs.spool", spool.toString());
        System.setProperty("stubs.printers", "TSP613--STR_T-U001-,STAR-SCD,PDF," + QUEUE);
    }

    static void open(String setting) throws PrintException {
        MagicProperties.setProperty("local.devices.tlp", setting);
        TLPManager.open();
    }

    @Test
    void zebraRetailLabelReachesQueueAsEpl2() throws Exception {
        open("<adapter=ZebraStandard, name=" + QUEUE + ">");
        TLPManager.print(TLPManager.retailLabel("P100", "Blue widget", new BigDecimal("1.99"), "5012345678900", 2));

        assertEquals(RESET
                + "A148,0,0,2,1,1,N,\"Sample Shop Co\"\n"
                + "A148,20,0,2,1,1,N,\"(0000) 0000000\"\n"
                + "A187,40,0,3,1,1,N,\"P100\"\n"
                + "A135,60,0,3,1,1,N,\"Blue widget\"\n"
                + "B30,80,0,1,2,3,55,N,\"5012345678900\"\n"
                + "A122,143,0,5,1,1,N,\"\u009c1.99\"\n"
                + "P2\n", ReceiptPrinterTest.spooled(QUEUE));
    }

    @Test
    void zebraLabelSizesFollowTheSetting() throws Exception {
        open("<adapter=Zebra51x25, name=" + QUEUE + ", left=10, width=400>");
        TLPManager.print(TLPManager.simpleLabel("SHORT1", "Desc \"A\"", "ACME", "A1", "12345", 1));
        TLPManager.print(TLPManager.threeLines("A long first line", "Second line long", "C", 1));
        String out = ReceiptPrinterTest.spooled(QUEUE);
        assertTrue(out.startsWith(RESET + "q400\nA10,0,0,5,1,1,N,\"SHORT1\"\nA10,70,0,2,1,1,N,\"Desc \\\"A\\\"\"\n"
                + "A10,95,0,3,1,1,N,\"ACME @A1\"\nB10,125,0,1,2,3,55,N,\"12345\"\n"), out);
        assertTrue(out.matches("(?s).*\nA390,0,1,1,1,1,N,\"Batch: \\d{7}\"\nP1\n" + RESET + "q400\n.*"), out);
        assertTrue(out.endsWith("A10,0,0,4,1,3,N,\"A long first line\"\nA10,75,0,3,2,2,N,\"Second line l\"\n"
                + "A10,125,0,5,1,1,N,\"C\"\nP1\n"), out);

        open("<adapter=Zebra100x25, name=" + QUEUE + ">");
        TLPManager.print(TLPManager.oneLineBarcode("ABCDEFGHIJKLMNOPQRSTUVWXYZ12", "999", 3));
        TLPManager.print(TLPManager.oneLine("SALE", 1));
        assertEquals(RESET + "q760\nA10,0,0,2,1,1,N,\"ABCDEFGHIJKLMNOPQRSTUVWXYZ\"\nB10,20,0,1,2,3,150,N,\"999\"\nP3\n"
                + RESET + "q760\nA5,50,0,5,1,2,N,\"SALE\"\nP1\n", ReceiptPrinterTest.spooled(QUEUE));
    }

    @Test
    void zebraSmallLinesPrintsAOneLineLabel() throws Exception {
        open("<adapter=Zebra51x25, name=" + QUEUE + ", width=400>");
        TLPManager.print(TLPManager.smallLines(2, null, "Only line"));
        assertEquals(RESET + "q400\nA5,0,0,4,1,1,N,\"Only line\"\nP2\n", ReceiptPrinterTest.spooled(QUEUE));
    }

    @Test
    void epsonLabelPrintsThroughTheReceiptPrinterCommands() throws Exception {
        open("<adapter=EpsonLabel, name=" + ReceiptPrinterTest.QUEUE + ", lines=5>");
        TLPManager.print(TLPManager.oneLine("SALE", 1));
        TLPManager.print(TLPManager.oneLineBarcode("Widget", "W-1", 1));

        String reset = "\u001b@\u001bR\u0003", cut = "\n\u001dVB\u0001";
        assertEquals(reset + "\n" + "\u001ba0\u001b!\u0039SALE\n" + "\n\n\n" + cut
                + reset + reset + "\u001ba1\u001b!\u0039Widget\n" + "\u001ba1\u001dh<\u001dkI\u0005{BW-1\n" + cut,
                ReceiptPrinterTest.spooled(ReceiptPrinterTest.QUEUE));
        TLPManager.print(TLPManager.threeLines("A", "B", "C", 2));
        String three = reset + "\n\u001ba0\u001b!)A\n\u001ba0\u001b!)B\n\u001ba0\u001b!)C\n\n" + cut;
        assertEquals(three + three, ReceiptPrinterTest.spooled(ReceiptPrinterTest.QUEUE));

        open("<adapter=ZebraStandard, name=NO-SUCH-QUEUE>");
        assertThrows(PrintException.class, () -> TLPManager.print(TLPManager.oneLine("lost", 1)));
    }
}
