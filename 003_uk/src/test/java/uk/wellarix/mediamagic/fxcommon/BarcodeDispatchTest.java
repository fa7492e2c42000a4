/*
 * Checks how MBarcodeEventDispatcher splits a window's key events between the keyboard scanner and
 * the focused field. The scanner is configured with the FxKeyboard adapter and a delay of 300.
 * Keys fired back to back within one FX call are fast and form a barcode. Keys separated by 400 ms
 * sleeps count as typed by a person and reach the TextField. type simulates each character as
 * pressed, typed and released events.
 */
package uk.wellarix.mediamagic.fxcommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.javapos.BarcodeManager;
import uk.wellarix.mediamagic.javapos.FxKeyboardScanner;
import uk.wellarix.mediamagic.sql.MagicProperties;

class BarcodeDispatchTest {

    @Test
    void fastKeysOnAWindowBecomeABarcodeAndSlowKeysReachTheField() throws Exception {
        MagicProperties.setProperty("local.devices.scanner", "<adapter=FxKeyboard,delay=300>");
        List<String> scans = new ArrayList<>();
        // The listener collects each barcode the scanner reports; the assertion confirms the
        // property selected FxKeyboardScanner.
        BarcodeManager.getScanner().addBarcodeListener(e -> scans.add(e.getBarcode()));
        assertTrue(BarcodeManager.getScanner() instanceof FxKeyboardScanner);

        TextField field = FxToolkit.call(() -> {
            TextField f = fieldOnAScannerWindow();
            // 5012345 followed by ENTER is typed without pause, so the run becomes one barcode and
            // the field keeps only the 5 from before the scan.
            type(f, "5012345");
            type(f, "\n");
            return f;
        });
        assertEquals(List.of("5012345"), scans);
        assertEquals("5", field.getText(), "only the key before the scan reaches the field");

        // Sleeping longer than the 300 delay makes the next keys slow. a and b, sent in one call,
        // are played back to the field, and c follows after another pause, giving 5abc.
        Thread.sleep(400);
        FxToolkit.call(() -> { type(field, "ab"); return null; });
        Thread.sleep(400);
        FxToolkit.call(() -> { type(field, "c"); return null; });
        assertEquals(List.of("5012345"), scans);
        assertEquals("5abc", field.getText(), "keys typed by a person are played back to the field");
    }

    @Test
    void theKeyThatShowsAFastPairWasTypedIsNotLost() throws Exception {
        MagicProperties.setProperty("local.devices.scanner", "<adapter=FxKeyboard,delay=300>");
        // The pause keeps keys from an earlier test from counting toward this burst.
        Thread.sleep(400);
        TextField field = FxToolkit.call(() -> {
            TextField f = fieldOnAScannerWindow();
            // a and b form a fast pair and are played back to the field, so it holds ab before the
            // BACK_SPACE deletes b.
            type(f, "ab");
            return f;
        });
        Thread.sleep(400);
        FxToolkit.call(() -> {
            Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.BACK_SPACE, false, false, false, false));
            return null;
        });
        Thread.sleep(400); // the next key is slow again
        assertEquals("a", field.getText(), "the slow BACK_SPACE after the played-back keys reaches the field");
    }

    /**
     * Registers the dispatcher on a shown stage; the assertion confirms it replaced the stage's
     * event dispatcher.
     */
    private static TextField fieldOnAScannerWindow() {
        TextField f = new TextField();
        Stage stage = new Stage();
        stage.setScene(new Scene(f));
        stage.show();
        MBarcodeEventDispatcher.registerBarcodeListener(stage);
        assertTrue(stage.getEventDispatcher() instanceof MBarcodeEventDispatcher);
        return f;
    }

    private static void type(TextField f, String keys) {
        for (char ch : keys.toCharArray()) {
            // Derives the key code from the upper-cased character, so 'a' gives A and '5' gives
            // DIGIT5; a newline maps to ENTER and sends no KEY_TYPED event.
            KeyCode code = ch == '\n' ? KeyCode.ENTER : KeyCode.getKeyCode(String.valueOf(Character.toUpperCase(ch)));
            Event.fireEvent(f, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
            if (ch != '\n') {
                Event.fireEvent(f, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(ch), "", KeyCode.UNDEFINED, false, false, false, false));
            }
            Event.fireEvent(f, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
        }
    }
}
