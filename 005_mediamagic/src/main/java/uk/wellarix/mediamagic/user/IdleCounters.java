/*
 * Tracks the time since the last key or mouse event anywhere in the AWT toolkit. A repeating Swing
 * Timer checks that idle time every five minutes and runs each registered action whose threshold
 * it exceeds. Listening and timing start in the constructor, and dispose stops both.
 */
package uk.wellarix.mediamagic.user;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import uk.wellarix.mediamagic.core.utils.Relation;

public class IdleCounters implements ActionListener, AWTEventListener {
	private long						lastEvent	= System.currentTimeMillis();
	private final Timer					timer		= new Timer(0, this);
	private final Relation<Integer, Runnable>	actions		= new Relation<Integer, Runnable>();

	public IdleCounters() {
		Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);

		// 300000 ms for both delays, so the first check comes five minutes after construction and
		// thresholds are only tested at that step.
		timer.setDelay(5 * 60 * 1000);
		timer.setInitialDelay(5 * 60 * 1000);
		timer.setRepeats(true);
		timer.start();
	}

	public void dispose() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		timer.stop();
	}

	@Override
	public void eventDispatched(AWTEvent event) {
		lastEvent = System.currentTimeMillis();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		long idleTime = System.currentTimeMillis() - lastEvent;

		for (Relation.Entry<Integer, Runnable> entry : actions.entrySet()) {

			// Strictly greater idle time is required, and the action runs again on every tick
			// until input resets lastEvent. With after=600000 and no input, it fires from roughly
			// the ten-minute tick onward.
			if (entry.getDomain() < idleTime) {
				entry.getRange().run();
			}

		}

	}

	/**
	 * Registers a task to run on each timer tick once the idle time exceeds the
	 * given amount.
	 * 
	 * @param after   Idle time in milliseconds
	 * @param onIdle
	 */
	public void addIdleListener(int after, Runnable onIdle) {
		actions.put(after, onIdle);
	}

	/**
	 * Only removes the entry if the same threshold and Runnable are given.
	 */
	public void removeIdleListener(int after, Runnable onIdle) {
		actions.remove(after, onIdle);

	}
}
