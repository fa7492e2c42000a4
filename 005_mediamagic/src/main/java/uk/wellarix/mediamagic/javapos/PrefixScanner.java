package uk.wellarix.mediamagic.javapos;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * Basic Barcode Scanner implementation which runs in software only and
 * requires no special hardware.
 * 
 * <p>Takes advantage of the behaviour of keyboard scanners i.e. typically speed, rapidly 
 * saved in a buffer, ended with special character.
 * 
 * <p>By default, it will only start intercepting keystrokes when the following combination
 * is entered: ( CTRL + SHIFT + B ). This is held in the activateOn property.
 * 
 * <p>Once active, the processor is looking for the following timing sequence:
 * <ol>
 * <li>Characters received via key pressed events
 * <li>Arrived within the configured delay of each other
 * <li>Accumulated into a buffer
 * <li>Ended with ENTER (VK_ENTER key pressed)
 * </ol>
 * 
 * <p>Only the characters received via the accumulated in these circumstances are used
 * as the barcode.
 * 
 * <p>The implementation listens at the KeyboardFocusManager so we will always receive
 * keystrokes before any other part of the system. However it means we are not sensitive
 * to particular components or views, which means the user can switch between views or
 * rooms of the POS system as they please. It also means that when you use this in 
 * conjuction with other keyboard driven interfaces you should be careful as it can
 * snatch keystrokes.
 */
public class PrefixScanner implements BarcodeScanner {
	
	private static final Logger log = MLogger.log(PrefixScanner.class);
	
	private Parser parser;

	/**
	 * Subclass of KeyEvent used to identify locally synthesised replay events.
	 */
	private static class LocalKeyEvent extends KeyEvent {

		private static final long serialVersionUID = 1L;

		/**
		 * Copies every field of the buffered event, so a replay looks the same as the original.
		 * Only the subclass type marks it, and dispatchKeyEvent checks that type to pass it
		 * through instead of buffering it again.
		 */
		LocalKeyEvent(KeyEvent e) {
			super(e.getComponent(), e.getID(), e.getWhen(),
					e.getModifiers(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
		}
		
	}
	
	/**
	 * Registered on the KeyboardFocusManager, so it sees every key event before any component.
	 * Returning true from dispatchKeyEvent swallows the event; returning false lets it go on to
	 * the focused component.
	 */
	static class Parser implements KeyEventDispatcher {
		
		private StringBuffer received = new StringBuffer();
		private LinkedList<KeyEvent> buffer = new LinkedList<KeyEvent>();
		
		enum State {PASSTHROUGH, READING}

		State state = State.PASSTHROUGH;

		boolean allowByPass = false;
		int bypassCount = 0;

		/**
		 * The constructor overwrites this; open() passes 30 ms unless a valid delay attribute is
		 * given.
		 */
		long interval = 50;
		long lastKeyPress = System.currentTimeMillis();
		
		KeyStroke activateOn = KeyStroke.getKeyStroke(KeyEvent.VK_B,
				KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK);
		
		private final PrefixScanner scanner;
		
		/**
		 * 
		 * @param scanner Parent class to call back when data is received.
		 * @param timeout Milliseconds between barcode scanner keystrokes.
		 * @param allowByPass Enable the ESC bypass mode.
		 */
		public Parser(PrefixScanner scanner, long timeout, boolean allowByPass) {
			this.scanner = scanner;
			this.interval = timeout;
			this.allowByPass = allowByPass;
		}
		
		private void dispatch() {
			int l = received.length();
			// An ENTER with nothing accumulated fires no event.
			if (l<=0)
				return;
			
			System.out.println("BARCODE RECEIVED IS -->"+received+"<--");
			
			if (scanner!=null)
				scanner.fireBarcodeEvent(received.toString());
			reset();
		}
		
		private synchronized void reset() {
			state = State.PASSTHROUGH;
			int l = received.length();
			if (l>0)
				received.delete(0, l);
			this.buffer.clear();
		}
		
		public void replay() {
			for (KeyEvent e : buffer) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.dispatchKeyEvent(new LocalKeyEvent(e));
			}			
		}

		/**
		 * Consume data as part of a barcode if appropriate.
		 * @return TRUE if consumed
		 */
		private boolean receive(KeyEvent e) {
			// Every event goes into the replay buffer, including modifier, action and release
			// events, so a timed-out sequence can be delivered again in full. Only KEY_PRESSED
			// characters without Ctrl, Alt or Meta reach the barcode text.
			buffer.add(e);
			if (e.isActionKey())
				return false;
			if (e.isAltDown())
				return false;
			if (e.isControlDown())
				return false;
			if (e.isMetaDown())
				return false;

			// Shift adds no character by itself; a shifted letter arrives through the key char of
			// the letter's own press.
			if (e.getKeyCode()==KeyEvent.VK_SHIFT)
				return false;
			
			if (e.getID()==KeyEvent.KEY_PRESSED) {
				received.append(e.getKeyChar());
				return true;
			}
			return false;
		}

		/**
		 * Are we actively processing KeyEvents at this point in time?
		 * 
		 * <p>If the bypass property is set, then two ESC presses disable processing
		 * and ENTER re-enables it.
		 */
		private boolean isActive(KeyEvent e) {
			if (!allowByPass)
				return true;
			
			// ESC presses add up with no time limit, so any two ESC presses switch to bypass.
			if (e.getID()==KeyEvent.KEY_PRESSED && e.getKeyCode()==KeyEvent.VK_ESCAPE)
				bypassCount++;
			
			boolean active = bypassCount<2;
			
			// Any ENTER event, press or release, clears the count. That ENTER still passes
			// through, since active was computed before the reset.
			if (!active && e.getKeyCode()==KeyEvent.VK_ENTER)
				bypassCount = 0;
			
			return active;
		}
		
		@Override
		public synchronized boolean dispatchKeyEvent(KeyEvent e) {
			if (e instanceof LocalKeyEvent) {
				reset();
				return false; // don't consume our own internal events
			}
			
			// in bypass mode - pass it through
			if (!isActive(e))
				return false;
			
			// The activation keystroke sets READING and then meets the timing check below with a
			// zero gap. So it is buffered and consumed rather than reaching the focused component.
			if (e.getID()==KeyEvent.KEY_PRESSED
					&& e.getKeyCode()==activateOn.getKeyCode()
					&& KeyStroke.getKeyStrokeForEvent(e).getModifiers()==activateOn.getModifiers()) {
				// detecting activation sequence
				state = State.READING;
				lastKeyPress = e.getWhen();
			}
			
			if (state != State.READING)
				return false;
			
			// always ensure this code is executed in any branch
			long t = e.getWhen();
			try {
				if (e.getKeyCode()==KeyEvent.VK_ENTER) {
					// end of barcode - fire event
					state = State.PASSTHROUGH;
					dispatch();
					return true;
				}
				
				// The gap runs from the last non-press event (typed or release) to this one. With
				// 30 ms, a press 40 ms after the previous key's release ends reading and replays
				// everything buffered.
				if (t - lastKeyPress < interval) {
					// consume barcode
					state = State.READING;
					receive(e);
					// Consumed whether or not receive kept a character.
					return true;
				}
				
				// will fall through the timed-out state here
				// send back out
				state = State.PASSTHROUGH;
				// The event that timed out is not in the buffer; it passes on after the replayed
				// ones.
				replay();
				reset();
				return false;
			} finally {
				// only update on events other than key pressed
				if (e.getID()!=KeyEvent.KEY_PRESSED)
					lastKeyPress = t;
			}
		}
		
	}
	
	private final List<BarcodeListener> listenerList = Collections.synchronizedList(new LinkedList<BarcodeListener>());
	
	public void fireBarcodeEvent(String barcode) {
		BarcodeEvent e = new BarcodeEvent(barcode);
		fireBarcodeEvent(e);
	}
	
	/**
	 * Fire the barcode event to registered listeners.
	 * @param e Barcode event
	 */
	public void fireBarcodeEvent(BarcodeEvent e) {
		// Works on a snapshot, so a listener can add or remove listeners while it is being
		// notified.
		BarcodeListener[] listeners = listenerList.toArray(
				new BarcodeListener[listenerList.size()]);
		for (BarcodeListener l : listeners)
			l.barcodeHandler(e);
	}	
	/**
	 * Threadsafe method of adding a listener for registed barcode events.
	 * @param l Listener
	 */
	@Override
	public void addBarcodeListener(BarcodeListener l) {
		listenerList.add(l);
	}
	/**
	 * Threadsafe method of deregistering listener for barcode events.
	 * @param l Listener
	 */
	@Override
	public void removeBarcodeListener(BarcodeListener l) {
		listenerList.remove(l);
	}
	/**
	 * Open the software barcode scanner.
	 * 
	 * By default it'll wait for CTRL-SHIFT-B to start acceptance of the barcode
	 * 
	 * <p>You can set the delay between keystrokes in ms with the <code>delay</code> attribute.
	 * 
	 * <p>You can add an attribute to enable bypass mode:
	 * <code>bypass</code>
	 * 
	 * @param attr A list of optional key, value pairs.
	 * @throws IllegalStateException The scanner is already open.
	 */	
	@Override
	public void open(Map<String, String> attr) throws IllegalStateException,
			IOException {
		// One parser per instance; close() clears it so the scanner can be opened again.
		if (this.parser != null)
			throw new IllegalStateException("Device is already open.");
		
		int interval;
		// A missing or non-numeric delay falls back to 30 ms; a parse failure is logged, not
		// thrown.
		if (attr!=null && attr.get("delay")!=null) {
			try {
				interval = Integer.parseInt(attr.get("delay"));
			} catch (NumberFormatException e) {
				log.error(e.getMessage(),e);
				interval = 30;
			}
		}
		else
			interval = 30;
		
		// The presence of the key turns bypass on; its value is ignored.
		boolean allowByPass = attr!=null && attr.containsKey("bypass");
		
		this.parser = new Parser(this, interval, allowByPass);
		
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
			.addKeyEventDispatcher(this.parser);
	}

	/**
	 * Close the software barcode scanner.
	 */
	@Override
	public void close() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
			.removeKeyEventDispatcher(this.parser);
		this.parser = null;
	}

}
