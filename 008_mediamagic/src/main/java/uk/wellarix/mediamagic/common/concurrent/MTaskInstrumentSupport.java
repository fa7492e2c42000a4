/*
 * Keeps a task's name, message, state, progress percentage and cancel flag, and announces changes
 * as property events that SwingPropertyChangeSupport delivers on the Swing event thread. Progress
 * arrives as position/total from IProgressBase steps and is turned into a percentage. Each
 * progress change is queued in a lazily built accumulator, which hands itself to a shared DoSubmit
 * runner; that runner waits on a single-shot Swing Timer and then runs its queued notifiers
 * together. Message, name, state and output events fire directly, without this batching.
 */
package uk.wellarix.mediamagic.common.concurrent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.ExceptionListener;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.SwingPropertyChangeSupport;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * An {@link MTaskInstrument} that publishes its state as property change events.
 */
public class MTaskInstrumentSupport extends IProgress.IProgressBase implements MTaskInstrument, ExceptionListener {

	private volatile int updateProgress = -1;
	private volatile String updateMessage;
	private volatile String name;
	private volatile SwingWorker.StateValue state = SwingWorker.StateValue.PENDING;
	private boolean cancelled = false;
	private AccumulativeRunnable<Integer> doNotifyProgressChange;
	private volatile AccumulativeRunnable<Runnable> doSubmit = new DoSubmitAccumulativeRunnable();

	/**
	 * The true flag makes listeners receive events on the event dispatch thread even when setters
	 * run on a worker thread.
	 */
	private SwingPropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this, true /* propagate changes to the GUI on the EDT*/);

	@Override
	public synchronized boolean cancel(boolean mayInterrupt) {
		cancelled = true;
		// The flag is set but false is returned; callers see cancellation only through
		// isCancelled.
		return false;
	}
	
	@Override
	public synchronized boolean isCancelled() {
		return cancelled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized String getMessage() {
		return updateMessage;
	}

	@Override
	public synchronized String getName() {
		return name;
	}

	@Override
	public synchronized int getProgress() {
		return updateProgress;
	}


	@Override
	public synchronized SwingWorker.StateValue getState() {
		return state;
	}

	/**
	 * @return 100 always I'm afraid when tying to the percentage based {@link #getProgress()}
	 */
	@Override
	public synchronized int getTaskLength() {
		return 100;
	}

	@Override
	public synchronized void updateMessage(String message) {
		final String oldMessage = updateMessage;
		updateMessage = message;
		// Property change support skips the event when the old and new messages are equal and
		// non-null, so repeating the same message notifies nobody.
		getPropertyChangeSupport().firePropertyChange("message", oldMessage, message);
	}

	@Override
	public synchronized void printf(final java.lang.String format, Object... args) {
		String outStr;
		if ( args != null && args.length > 0 ) {
			outStr = String.format(format, args);
		} else {
			outStr = format;
		}
		// The old value is always an empty string, so each non-empty line fires, while an empty
		// line equals the old value and fires nothing.
		getPropertyChangeSupport().firePropertyChange("output", "", outStr);

	}

	@Override
	public synchronized void setName(String name) {
		final String oldName = this.name;
		this.name = name;
		getPropertyChangeSupport().firePropertyChange("name", oldName, name);
	}

	/**
	 * Set the required state value and fire a {@link PropertyChangeListener} event
	 */
	@Override
	public synchronized void setState(SwingWorker.StateValue state) {
		final SwingWorker.StateValue oldState = this.state;
		this.state = state;
		getPropertyChangeSupport().firePropertyChange("state", oldState, state);
	}

	/**
	 * Updates the progress state, with -1 meaning indeterminate. Values outside -1..100 are ignored
	 */
	public final void updateProgress(final int progress) {
		if ( progress < -1 || progress > 100 ) {
			return;
		}
		if ( updateProgress == progress ) {
			// nothing to update
			return;
		}
		final int oldProgress = this.updateProgress;
		this.updateProgress = progress;
		// Skips the accumulator when no one listens for progress; the field was already updated,
		// so getProgress still reports the new value.
		if ( !getPropertyChangeSupport().hasListeners("progress") ) {
			// nobody is listening, as per the check in SwingWorker
			return;
		}
		synchronized (this) {
			if (doNotifyProgressChange == null) {
				doNotifyProgressChange = new AccumulativeRunnable<Integer>(SwingUtilities::invokeLater) {
					@Override
					public void run(List<Integer> args) {
						// Uses the first queued old value and the last new value, so a burst such
						// as 10 to 11, 11 to 12, 12 to 13 becomes one event from 10 to 13.
						firePropertyChange("progress",
										   args.get(0),
										   args.get(args.size() - 1));
					}
					@Override
					protected void submit() {
						// Queues this notifier on the shared DoSubmit runner instead of submitting
						// it itself.
						doSubmit.add(this);
						
					}
				};
			}
		}
		doNotifyProgressChange.add(oldProgress, progress);
	}
	
	/**
	 * Converts the position into a percentage of the total
	 */
	@Override
    public final void updateProgress(long position, long total) {
        // Integer percentage, so total must not be zero. For example 512 of 2048 gives 25, while
        // the indeterminate pair (-1, 1) gives -100, which the range check drops.
        updateProgress( (int) (position * 100L / total) ) ;
    }

    public synchronized SwingPropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}

	@Override
	public synchronized void addPropertyChangeListener(PropertyChangeListener propertyListener) {
		propertyChangeSupport.addPropertyChangeListener(propertyListener);
	}

	/**
	 * Forward to {@link SwingPropertyChangeSupport#firePropertyChange(String, Object, Object)}
	 * @param propertyName
	 * @param oldValue
	 * @param newValue
	 */
	public synchronized void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
	}

	@Override
	public synchronized void removePropertyChangeListener(PropertyChangeListener propertyListener) {
		propertyChangeSupport.removePropertyChangeListener(propertyListener);
	}

	/**
	 * Implements {@link ExceptionListener}
	 */
	@Override
	public void exceptionThrown(Exception e) {
		printf(e.getMessage());
		MLogger.log(this).error("Exception", e);
		MLogger.log(this).error(e.getMessage());

	}


	/**
	 * Collects runnables and runs them in order from a single-shot Swing Timer, whose action fires
	 * on the event thread.
	 */
	public static class DoSubmitAccumulativeRunnable extends AccumulativeRunnable<Runnable> implements ActionListener  {
		public DoSubmitAccumulativeRunnable() {
			super(SwingUtilities::invokeLater);
		}
		@Override
		protected void run(List<Runnable> args) {
			for (Runnable r : args) {
				r.run();
			}
		}

		/**
		 * About one frame at 30 per second: integer division gives 33 ms.
		 */
		private final static int DELAY = 1000/30;

		@Override
		protected void submit() {
			Timer t = new Timer(DELAY, this);
			t.setRepeats(false);
			t.start();
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			run();
		}
	}

}
