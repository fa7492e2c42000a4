package uk.wellarix.mediamagic.javapos;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * A keyboard wedge barcode scanner read from JavaFX key events.
 *
 * <p>A scanner types much faster than a person: a key pressed within the <code>delay</code>
 * (milliseconds, default 30) of the key before starts a scan, and ENTER ends it. The events of a scan are
 * held back; if the keys slow down before the ENTER they were typed by a person and are played back.
 * The window's event dispatcher passes the events to {@link #handle(KeyEvent)} and acts on the result.
 */
public class FxKeyboardScanner implements BarcodeScanner {
  private static final Logger log = MLogger.log(FxKeyboardScanner.class);

  /** What the event dispatcher has to do with a key event. */
  public enum Result {
    /** Not part of a scan: dispatch the event as usual. */
    PASS,
    /** Part of a scan: hold the event back. */
    CONSUME,
    /** Not a scan after all: play back the events held back. */
    RESET,
    /** The scan is complete and was sent to the listeners: drop the events held back. */
    DISPATCHED
  }

  private enum State {
    PASSTHROUGH, READING
  }

  private final List<BarcodeListener> listenerList = Collections.synchronizedList(new LinkedList<BarcodeListener>());
  private final StringBuilder received = new StringBuilder();
  private State state = State.PASSTHROUGH;
  private boolean open = false;
  /** Maximum time between the key presses of a scan */
  private long interval = 30;
  /** Time of the previous key press */
  private long lastKeyPress;
  /** The character typed by the previous key, the first character of a scan */
  private String lastTyped = "";

  /**
   * @param e a KEY_PRESSED, KEY_TYPED or KEY_RELEASED event
   * @return what to do with the event
   */
  public Result handle(KeyEvent e) {
    if (!open)
      return Result.PASS;

    // Modifier presses neither reset the timer nor break a scan, so the Shift of an upper case
    // barcode character keeps the scan going.
    if (e.getEventType() == KeyEvent.KEY_PRESSED && !e.getCode().isModifierKey()) {
      long t = System.currentTimeMillis();
      // The first press after open compares against 0 and is never fast.
      boolean fast = (t - lastKeyPress) < interval;
      lastKeyPress = t;

      if (state == State.PASSTHROUGH) {
        // Fast shortcut or Alt combinations are left to the application and never start a scan.
        if (fast && !e.isShortcutDown() && !e.isAltDown()) {
          state = State.READING;
          // The first key of a scan was passed through before its speed was known; its typed
          // character is put at the front of the buffer so the barcode is complete.
          received.append(lastTyped);
          return Result.CONSUME;
        }
        return Result.PASS;
      }
      if (e.getCode() == KeyCode.ENTER) {
        String barcode = received.toString();
        // The buffer is copied first because reset clears it; listeners then run with the scanner
        // already back in PASSTHROUGH.
        reset();
        log.debug("Barcode received {}", barcode);
        fireBarcodeEvent(barcode);
        return Result.DISPATCHED;
      }
      if (fast)
        return Result.CONSUME;
      // A slow key during a scan means a person is typing: the state goes back to PASSTHROUGH and
      // the dispatcher plays back the held events.
      reset();
      return Result.RESET;
    }

    // While reading, typed and released events are held as well; only KEY_TYPED characters go into
    // the barcode.
    if (state == State.READING) {
      if (e.getEventType() == KeyEvent.KEY_TYPED)
        received.append(e.getCharacter());
      return Result.CONSUME;
    }
    // Remembered so that it can become the first character if the next key starts a scan.
    if (e.getEventType() == KeyEvent.KEY_TYPED)
      lastTyped = e.getCharacter();
    return Result.PASS;
  }

  private void reset() {
    state = State.PASSTHROUGH;
    received.setLength(0);
    lastTyped = "";
  }

  /**
   * Creates a barcode event from a string and fires it.
   */
  private void fireBarcodeEvent(String barcode) {
    BarcodeEvent e = new BarcodeEvent(this, barcode);
    // Iterates over a copy, so a listener may add or remove listeners while the event is
    // delivered.
    BarcodeListener[] listeners = listenerList.toArray(new BarcodeListener[listenerList.size()]);
    for (BarcodeListener l : listeners)
      l.barcodeHandler(e);
  }

  @Override
  public void addBarcodeListener(BarcodeListener l) {
    listenerList.add(l);
  }

  @Override
  public void removeBarcodeListener(BarcodeListener l) {
    listenerList.remove(l);
  }

  /**
   * Opens the scanner; the <code>delay</code> attribute sets the maximum time in ms between the keys of a scan.
   */
  @Override
  public void open(Map<String, String> attr) throws IllegalStateException, IOException {
    // Opening twice throws; close and then open again is allowed.
    if (open)
      throw new IllegalStateException("Device is already open.");
    if (attr != null && attr.get("delay") != null) {
      try {
        // An unparsable delay is logged and the default of 30 ms is used.
        interval = Integer.parseInt(attr.get("delay"));
      } catch (NumberFormatException e) {
        log.error(e.getMessage(), e);
        interval = 30;
      }
    }
    reset();
    open = true;
  }

  @Override
  public void close() {
    // After close, handle passes every event through unchanged.
    open = false;
    reset();
  }
}
