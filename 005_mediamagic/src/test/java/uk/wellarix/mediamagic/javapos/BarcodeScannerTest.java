/*
 * Feeds scanner implementations synthetic key events and checks which keystrokes become barcodes
 * and which still reach the application. AWT events go through the current KeyboardFocusManager,
 * stamped with the test-controlled clock in when, so scan speed is simulated without waiting. The
 * application dispatcher records each KEY_TYPED character that gets past the scanner. The JavaFX
 * scanner is fed events directly through handle and runs on real time. open must precede any key,
 * and close removes both scanner and dispatcher after each test.
 */
package uk.wellarix.mediamagic.javapos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BarcodeScannerTest {

    static final int CTRL_SHIFT = KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;

    final Component field = new Component() {
        private static final long serialVersionUID = 1L;
    };
    final List<String> barcodes = new ArrayList<>();
    /** The characters typed that the scanner let through to the application. */
    final StringBuilder typed = new StringBuilder();
    /**
     * Returns false so it never consumes an event; it only observes what the scanner let through.
     */
    final KeyEventDispatcher application = e -> {
        if (e.getID() == KeyEvent.KEY_TYPED) {
            typed.append(e.getKeyChar());
        }
        return false;
    };
    /**
     * Fake event time in ms, advanced only by the gaps passed to key.
     */
    long when = 1_000_000;
    BarcodeScanner scanner;

    void open(BarcodeScanner s) throws Exception {
        scanner = s;
        scanner.addBarcodeListener(e -> barcodes.add(e.getBarcode()));
        // A 30 ms delay sits between the 3 ms gaps used for scanned bursts and the 200 ms gaps
        // used for human typing.
        scanner.open(Map.of("delay", "30"));
        // Added after the scanner is opened; AWT consults dispatchers in the order they were
        // added, so any dispatcher the scanner registered sees each event first.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(application);
    }

    @AfterEach
    void close() {
        scanner.close();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(application);
    }

    /** Dispatches one key event the way AWT does, {@code gap} ms after the previous one. */
    void key(int id, int modifiers, int code, char c, long gap) {
        when += gap;
        // KeyEvent rejects a KEY_TYPED event whose key code is not VK_UNDEFINED, hence the check
        // on id.
        KeyEvent e = new KeyEvent(field, id, when, modifiers, id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : code, c);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(e);
    }

    /** Presses, types and releases each character, each press {@code gap} ms after the last release. */
    void keys(String s, long gap) {
        for (char c : s.toCharArray()) {
            int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
            key(KeyEvent.KEY_PRESSED, 0, code, c, gap);
            key(KeyEvent.KEY_TYPED, 0, 0, c, 0);
            key(KeyEvent.KEY_RELEASED, 0, code, c, 2);
        }
    }

    @Test
    void prefixScannerReadsTheKeysAfterCtrlShiftB() throws Exception {
        open(new PrefixScanner());
        keys("by\n", 200);
        key(KeyEvent.KEY_PRESSED, CTRL_SHIFT, KeyEvent.VK_B, KeyEvent.CHAR_UNDEFINED, 200);
        key(KeyEvent.KEY_RELEASED, CTRL_SHIFT, KeyEvent.VK_B, KeyEvent.CHAR_UNDEFINED, 2);
        keys("5012345", 3);
        key(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ENTER, '\n', 3);
        // A second Ctrl+Shift+B starts a scan whose "12" is followed by a 200 ms pause; the test
        // expects those keys to be swallowed with no barcode, while the later "3\n" is typed
        // normally.
        key(KeyEvent.KEY_PRESSED, CTRL_SHIFT, KeyEvent.VK_B, KeyEvent.CHAR_UNDEFINED, 200);
        keys("12", 3);
        keys("3\n", 200);

        assertEquals(List.of("5012345"), barcodes);
        assertEquals("by\n3\n", typed.toString());
    }

    @Test
    void timeScannerTellsAScannerFromTyping() throws Exception {
        open(new TimeScanner());
        keys("slow", 200);
        keys("]", 200);
        // '5' is pressed only 3 ms after ']' is released, yet ']' is expected to reach the
        // application and the barcode to begin at '5'.
        keys("5012345", 3);
        key(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ENTER, '\n', 3);

        assertEquals(List.of("5012345"), barcodes);
        assertEquals("slow]", typed.toString());
    }

    @Test
    void fxKeyboardScannerLeavesTheShiftKeyOutOfTheBarcode() throws Exception {
        scanner = new FxKeyboardScanner();
        scanner.addBarcodeListener(e -> barcodes.add(e.getBarcode()));
        scanner.open(Map.of("delay", "1000"));
        fxKeys("\r");
        // Waits past the 1000 ms delay so the lone Enter above cannot join the scan that follows.
        Thread.sleep(1200);
        fxKeys("^XX/^BOSS\r");
        assertEquals(List.of("XX/BOSS"), barcodes);
    }

    /** Presses each key and types its character; '^' is a Shift press. */
    void fxKeys(String s) {
        for (char c : s.toCharArray()) {
            KeyCode code = switch (c) {
                case '^' -> KeyCode.SHIFT;
                case '\r' -> KeyCode.ENTER;
                case '/' -> KeyCode.SLASH;
                default -> KeyCode.getKeyCode(String.valueOf(c));
            };
            ((FxKeyboardScanner) scanner).handle(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", code, c == '^', false, false, false));
            // A Shift press, like a real one, produces no KEY_TYPED event.
            if (c != '^')
                ((FxKeyboardScanner) scanner).handle(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED, false, false, false, false));
        }
    }
}
