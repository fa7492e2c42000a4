package uk.wellarix.mediamagic.javapos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.wellarix.mediamagic.sql.MagicProperties;
import uk.wellarix.mediamagic.stubs.StubPrintService;

class LineDisplayTest {

    static final String QUEUE = "STAR-SCD";
    static final String FF = "\f", VT = "\u000b", US = "\u001f";

    @TempDir
    static Path spool;

    @BeforeAll
    static void setUp() {
        System.setProperty("stubs.spool", spool.toString());
    }

    @AfterEach
    void close() throws Exception {
        LineDisplayManager.close();
    }

    static void open(String adapter) throws Exception {
        MagicProperties.setProperty("local.devices.customer_display", "<name=" + QUEUE + ", adapter=" + adapter + ">");
        LineDisplayManager.open();
    }

    @Test
    void starDisplayShowsDescriptionTotalAndChange() throws Exception {
        open("Star");
        LineDisplayManager.clearDisplay();
        LineDisplayManager.printDescription("Apples", new BigDecimal("2.00"));
        LineDisplayManager.printTotal(new BigDecimal("105.323"));
        LineDisplayManager.printChange(new BigDecimal("120"), new BigDecimal("14.68"));

        assertEquals(FF
                + FF + VT + "\t".repeat(7) + "Apples" + VT + "\n" + String.format("%-20s", " 2.00")
                + FF + VT + "\t".repeat(10) + VT + "\n" + "Total:" + " ".repeat(8) + "105.32"
                + FF + VT + "Amount:       120.00" + VT + "\n" + "Change:        14.68",
                ReceiptPrinterTest.spooled(QUEUE));
    }

    @Test
    void epsonDisplayPositionsTheCursorAndSplitsLongDescriptions() throws Exception {
        open("Epson");
        LineDisplayManager.printDescription("Granny Smith Apples Large", new BigDecimal("1.5"));
        LineDisplayManager.printTwoLiner("Hello", null);

        assertEquals(FF + US + "$\u0001\u0001" + "Granny Smith Apples" + US + "$\u0001\u0002" + "Large" + " ".repeat(11) + "1.50"
                + FF + US + "$\u0008\u0001" + "Hello",
                ReceiptPrinterTest.spooled(QUEUE));
    }

    @Test
    void stdOutDisplayRendersTheScreen() throws Exception {
        open("StdOut");
        LineDisplayManager.printTwoLiner("Hello", "World");

        String out = ReceiptPrinterTest.spooled(QUEUE);
        assertTrue(out.endsWith("[.......Hello..........]\n[.......World..........]\n[......................]\n"), out);
    }

    @Test
    void closedOrUnconfiguredDisplayShowsNothing() throws Exception {
        MagicProperties.setProperty("local.devices.customer_display", "");
        LineDisplayManager.open();
        assertFalse(LineDisplayManager.isOpen());
        LineDisplayManager.printTotal(BigDecimal.TEN);
        assertFalse(StubPrintService.spoolFile(QUEUE).exists());
    }
}
