/*
 * Turns a keyboard-wedge barcode scanner into barcode events by telling rapid keystroke bursts
 * apart from human typing. open() installs a Parser as a global key event dispatcher. While keys
 * arrive closer together than the configured delay, the Parser swallows them and collects their
 * characters, and Enter ends the scan and fires a BarcodeEvent to each registered listener. A
 * burst that slows down before Enter is re-dispatched as ordinary input. train() runs a Trainer
 * that watches for a known barcode, records the largest gap between its keystrokes and returns
 * that gap serialized as text.
 */
package uk.wellarix.mediamagic.javapos;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.MTaskInstrument;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.sql.MagicProperties;

public class TimeScanner implements BarcodeScanner, BarcodeScanner.Train {
  private static final Logger log = MLogger.log(LocalKeyEvent.class);

  /**
   * Marks the events that replay() re-sends, so the parser recognises its own re-dispatched keys
   * and passes them on instead of collecting them again.
   */
  private static class LocalKeyEvent extends KeyEvent {
    private static final long serialVersionUID = 1L;

    LocalKeyEvent(KeyEvent e) {
      super(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar(),
          e.getKeyLocation());
    }
  }

  /**
   * This is a simple parser for use with keyboard scanners.
   */
  static class Parser implements KeyEventDispatcher {
    /**
     * Holds the characters of the scan in progress; only KEY_PRESSED events add to it.
     */
    private StringBuffer received = new StringBuffer();
    /**
     * Holds every event swallowed during a scan, so a burst that turns out to be slow typing can
     * be replayed.
     */
    private LinkedList<KeyEvent> buffer = new LinkedList<KeyEvent>();

    enum State {
      PASSTHROUGH, READING
    }

    /**
     * In PASSTHROUGH, keys go through until one arrives within the interval; in READING, keys are
     * swallowed until Enter or a slow key arrives.
     */
    State state = State.PASSTHROUGH;
    /**
     * Counts Escape presses while bypass is allowed; two or more switch scanning off until an
     * Enter arrives.
     */
    int bypassCount = 0;
    /** Maximum time between keystrokes in a scan */
    long interval = 20;
    /** Time of the previous keystroke */
    long lastKeyPress;
    boolean allowByPass = false;
    private final TimeScanner scanner;

    /**
     * timeout becomes the largest gap, in the milliseconds of KeyEvent.getWhen(), that still
     * counts as part of one scan.
     */
    public Parser(TimeScanner scanner, long timeout, boolean allowByPass) {
      this.scanner = scanner;
      interval = timeout;
      this.allowByPass = allowByPass;
    }

    /**
     * An empty scan is dropped without firing an event; otherwise the text is fired and the state
     * cleared, so the next scan starts empty.
     */
    private void dispatch() {
      int l = received.length();
      if (l <= 0)
        return;
      System.out.println("BARCODE RECEIVED IS -->" + received + "<--");
      if (scanner != null)
        scanner.fireBarcodeEvent(received.toString());
      reset();
    }

    private synchronized void reset() {
      state = State.PASSTHROUGH;
      int l = received.length();
      if (l > 0)
        received.delete(0, l);
      buffer.clear();
    }

    /**
     * Each buffered event is wrapped in LocalKeyEvent, so if it comes back through this parser it
     * resets the parser and is passed on.
     */
    public void replay() {
      for (KeyEvent e : buffer) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(new LocalKeyEvent(e));
      }
    }

    /**
     * 
     * @param e
     * @return True if the character was appended, false if ignored.
     */
    private boolean receive(KeyEvent e) {
      // Every event is buffered for replay, including those whose character is not kept.
      this.buffer.add(e);
      // Action keys, Alt, Ctrl and Meta combinations, and the Shift key itself add no character;
      // shifted letters still count, because only the Shift key's own event is skipped.
      if (e.isActionKey())
        return false;
      if (e.isAltDown())
        return false;
      if (e.isControlDown())
        return false;
      if (e.isMetaDown())
        return false;
      if (e.getKeyCode() == KeyEvent.VK_SHIFT)
        return false;
      // Characters are taken from KEY_PRESSED only; KEY_TYPED and KEY_RELEASED are swallowed but
      // add nothing, so each key contributes one character.
      if (e.getID() == KeyEvent.KEY_PRESSED) {
        System.out.printf("!!!---!!!         %s  [%s]\n", KeyEvent.getKeyText(e.getKeyCode()),
            Integer.valueOf(e.getKeyCode()));
        received.append(e.getKeyChar());
        return true;
      }
      return false;
    }

    /**
     * Checks to see if we're not in bypass
     * 
     * @param e
     * @return
     */
    private boolean isActive(KeyEvent e) {
      // Without bypass the parser is always active.
      if (!allowByPass)
        return true;
      if (e.getID() == KeyEvent.KEY_PRESSED)
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
          bypassCount++;
      // Example: Escape, Escape raises the count to 2 and turns scanning off; the next Enter
      // resets the count to 0, but that Enter itself is still judged inactive.
      boolean active = bypassCount < 2;
      if (!active) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          bypassCount = 0;
      }
      return active;
    }

    @Override
    public synchronized boolean dispatchKeyEvent(KeyEvent e) {
      if (e instanceof LocalKeyEvent) {
        reset();
        return false;
      }
      long t = e.getWhen();
      // This runs for every event, so Escape presses are counted even in the middle of a scan.
      boolean active = isActive(e);
      System.out.println("------>" + received);
      try {
        switch (state) {
          case PASSTHROUGH:
            // Example with interval 30: a key at 1000 after the last timestamp 990 is 10 apart, so
            // reading starts and the key is swallowed; a gap of 40 clears the state and lets the
            // key through.
            if ((t - lastKeyPress) < interval && active) {
              state = State.READING;
              if (!receive(e)) {
                System.out.println(e.toString());
              }
              return true;
            } else {
              reset();
              state = State.PASSTHROUGH;
              return false;
            }
          case READING:
            // Enter ends the scan however slowly it arrives, and the Enter itself is swallowed.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
              state = State.PASSTHROUGH;
              dispatch();
              return true;
            }
            if ((t - lastKeyPress) < interval) {
              state = State.READING;
              if (!receive(e)) {
                System.out.println(e.toString());
              }
              return true;
            } else {
              // A slow key in the middle of a scan means human typing, so the buffered keys are
              // replayed, the state is cleared, and this key goes through normally.
              state = State.PASSTHROUGH;
              replay();
              reset();
              return false;
            }
        }
        return false;
      } finally {
        // Only KEY_TYPED and KEY_RELEASED update the timestamp, so each key press is measured
        // against the previous key's typed or released event.
        if (e.getID() != KeyEvent.KEY_PRESSED)
          lastKeyPress = t;
      }
    }
  }

  /**
   * Learns a scanner's speed by matching the expected barcode character by character and keeping
   * the largest gap between matched keys.
   */
  private static class Trainer {
    private String barcode;
    private int i;
    private long timeInterval;

    private enum State {
      FINISHED, IDLE, READING
    }

    /**
     * Returns null for null or empty text; only the interval is restored, so a decoded Trainer has
     * no barcode and no timer.
     */
    public static Trainer decode(String encoding) throws IOException {
      if (encoding == null || encoding.length() <= 0)
        return null;
      try {
        byte[] bytes = string2ByteArray(encoding);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        ObjectInputStream decode = new ObjectInputStream(in);
        Trainer t = new Trainer();
        t.setTimeInterval(decode.readLong());
        return t;
      } catch (NumberFormatException e) {
        log.error("", e);
        throw new IOException("Bad byte encoding.");
      }
    }

    /**
     * Writes only the interval, as a long, through an object stream and renders the bytes with
     * Arrays.toString, which string2ByteArray parses back.
     */
    public static String encode(Trainer train) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      ObjectOutputStream objectStream = new ObjectOutputStream(buffer);
      objectStream.writeLong(train.getTimeInterval());
      objectStream.close();
      byte[] bytes = buffer.toByteArray();
      return Arrays.toString(bytes);

    }

    /**
     * Key events and the Swing timer are delivered on the event dispatch thread, so this loop can
     * only end when it runs on another thread; it returns once finish() stops the timer, or
     * returns null on cancellation.
     */
    public static Trainer learnScanner(int timeFactor, String barcode, MTaskInstrument ti) {
      Trainer train = new Trainer(timeFactor, barcode, ti);
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(train.getKeyEventDispatcher());
      while (train.timer.isRunning()) {
        ti.printf("*\n");
        try {
          if (ti.isCancelled()) {
            train.timer.stop();
            return null;
          }
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }
      ti.printf("\ndone\n");
      return train;
    }

    /**
     * Parses the output of Arrays.toString back into bytes.
     */
    private static byte[] string2ByteArray(String s) throws NumberFormatException {
      // Example: "[1, -2]" loses its brackets, splits on ", " into "1" and "-2", and becomes two
      // bytes; any other layout throws NumberFormatException.
      String sb = s.substring(1, s.length() - 1);
      String[] a = sb.split(", ");
      byte[] out = new byte[a.length];
      for (int i = 0; i < a.length; i++)
        out[i] = Byte.parseByte(a[i]);
      return out;
    }

    private long start = 0;
    private long lastInterval = 0;
    private long maxInterval = 0;
    private boolean done = false;
    private MTaskInstrument ti;
    private Timer timer;

    /**
     * Used by decode; because TIME_FACTOR is final, each constructor must assign it.
     */
    private Trainer() {
      TIME_FACTOR = 1;
    }

    private final int TIME_FACTOR;

    public Trainer(int timeFactor, String barcode, MTaskInstrument ti) {
      this.barcode = barcode;
      TIME_FACTOR = timeFactor;
      this.ti = ti;
      // The timer restarts matching every 3 seconds, so a scan that straddles a tick starts over;
      // finish() stops the timer, which ends learnScanner's loop.
      timer = new Timer(3000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          reset();
        }
      });
      timer.setRepeats(true);
      timer.start();

    }

    /**
     * The first matched key sets start and counts as a gap of 0. Example: keys at 100, 104 and 112
     * give gaps 0, 4 and 8, so maxInterval becomes 8.
     */
    private void count(long t) {
      if (start == 0) {
        start = t;
        lastInterval = t;
      }
      maxInterval = Math.max(maxInterval, t - lastInterval);
      lastInterval = t;
    }

    private void finish() {
      ti.printf("Max : %s\n", maxInterval);
      ti.printf("Total : %s\n", (System.currentTimeMillis() - start));
      // The largest gap becomes the learned interval, and done makes the dispatcher ignore all
      // further keys.
      timeInterval = maxInterval;
      done = true;
      timer.stop();
    }

    private KeyEventDispatcher getKeyEventDispatcher() {
      return new KeyEventDispatcher() {
        @Override
        public synchronized boolean dispatchKeyEvent(KeyEvent e) {
          if (done)
            return false;
          // Only KEY_TYPED events are matched, one per character, and the dispatcher never
          // consumes a key.
          if (e.getID() != KeyEvent.KEY_TYPED)
            return false;
          // A wrong character restarts matching at the first barcode character; the mismatched key
          // is not checked against that first character.
          if (e.getKeyChar() == barcode.charAt(i)) {
            i++;
            count(e.getWhen());
            if (i == barcode.length())
              finish();
          } else {
            reset();
          }
          return false;
        }
      };
    }

    public long getTimeInterval() {
      return timeInterval;
    }

    /**
     * Restarts matching at the first character; maxInterval and lastInterval keep their values.
     */
    private void reset() {
      i = 0;
      done = false;
      start = 0;
    }

    public void setTimeInterval(long timeInterval) {
      this.timeInterval = timeInterval;
    }
  }

  private Parser parser;
  /**
   * fireBarcodeEvent copies this list into an array before calling listeners, so a listener may
   * add or remove listeners during a call.
   */
  private final List<BarcodeListener> listenerList = Collections.synchronizedList(new LinkedList<BarcodeListener>());

  /**
   * Returns null when the property is absent; only a warning is logged.
   */
  protected String getScannerParams() {
    String result = MagicProperties.getPropertyStr("hidden.barcode_parameters");
    if (result == null) {
      log.warn("Unable to find parameters, using default parameters.");
    }
    return result;
  }

  /**
   * Creates a barcode event from a string and fires.
   * 
   * @param barcode
   */
  public void fireBarcodeEvent(String barcode) {
    fireBarcodeEvent(new BarcodeEvent(barcode));
  }

  /**
   * Fires a given barcode event.
   * 
   * @param e
   */
  public void fireBarcodeEvent(BarcodeEvent e) {
    /**
     * Take a copy before iterating to avoid concurrent update exception.
     */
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

  @Override
  public void open(Map<String, String> attr) throws IllegalStateException, IOException {
    // A scanner holds one parser at a time, so close() must run before it can be reopened.
    if (parser != null)
      throw new IllegalStateException("Device is already open.");
    /**
     * Set predefined properties.
     */
    int interval;
    // The delay attribute gives the keystroke gap in milliseconds; a missing or non-numeric value
    // gives 30.
    if(attr != null && attr.get("delay") != null)
    try {
      interval = Integer.parseInt(attr.get("delay"));
    } catch (NumberFormatException e) {
      log.error(e.getMessage(),e);
      interval=30;
    } else interval = 30;
    // Bypass is enabled whenever the key is present, whatever its value.
    boolean allowByPass = attr != null && attr.containsKey("bypass");
    parser = new Parser(this, interval, allowByPass);
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(parser);
  }

  @Override
  public void close() {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(parser);
    parser = null;
  }

  @Override
  public String train(int timeout, String barcode, MTaskInstrument ti) throws IOException {
    // timeout is passed to the Trainer as its time factor; a cancelled training returns null
    // instead of an encoding.
    Trainer t = Trainer.learnScanner(timeout, barcode, ti);
    if (t == null)
      return null;
    return Trainer.encode(t);
  }
}
