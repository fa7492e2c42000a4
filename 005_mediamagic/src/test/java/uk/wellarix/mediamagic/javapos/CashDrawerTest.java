package uk.wellarix.mediamagic.javapos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.print.PrintException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.wellarix.mediamagic.sql.MagicProperties;

class CashDrawerTest {

    @TempDir
    static Path spool;

    @BeforeAll
    static void setUp() {
        System.setProperty("stubs.spool", spool.toString());
    }

    @AfterEach
    void close() throws Exception {
        CashDrawerManager.close();
    }

    static void open(String setting) throws Exception {
        MagicProperties.setProperty("local.devices.cash_drawer", setting);
        CashDrawerManager.open();
    }

    @Test
    void epsonAndStarKickThroughTheReceiptQueue() throws Exception {
        open("<adapter=EPSON, name=" + ReceiptPrinterTest.QUEUE + ">");
        CashDrawerManager.openDrawer();
        assertEquals("\u001bp\u0000<x", ReceiptPrinterTest.spooled(ReceiptPrinterTest.QUEUE));

        open("<adapter=STAR, name=" + ReceiptPrinterTest.QUEUE + ">");
        CashDrawerManager.openDrawer();
        assertEquals("\u0007", ReceiptPrinterTest.spooled(ReceiptPrinterTest.QUEUE));

        assertThrows(PrintException.class, () -> open("<adapter=EPSON, name=NO-SUCH-QUEUE>"));
        assertFalse(CashDrawerManager.isOpen());
        CashDrawerManager.openDrawer();
    }

    @Test
    void posiflexDrawerOverSocketAndNoReconnectAfterClose() throws Exception {
        String command = "<draweropen>3</draweropen>";
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            open("<adapter=POSIFLEXUSB, addr=127.0.0.1, port=" + server.getLocalPort() + ", n=3>");
            try (Socket drawer = server.accept()) {
                drawer.setSoTimeout(10000);
                for (int i = 0;; i++) {
                    try {
                        CashDrawerManager.openDrawer();
                        break;
                    } catch (IOException notConnectedYet) {
                        if (i == 50) throw notConnectedYet;
                        Thread.sleep(100);
                    }
                }
                byte[] received = new byte[command.length()];
                new DataInputStream(drawer.getInputStream()).readFully(received);
                assertEquals(command, new String(received, StandardCharsets.US_ASCII));
                CashDrawerManager.close();
            }
            server.setSoTimeout(2500);
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }
}
