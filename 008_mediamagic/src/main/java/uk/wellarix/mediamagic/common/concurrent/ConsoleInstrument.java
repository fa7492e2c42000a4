/*
 * Writes task messages, states, formatted output and exceptions to standard out with bracketed
 * tags. Progress numbers, listeners, cancellation and naming are accepted and dropped, or answered
 * with fixed values. Step counting comes from IProgressBase, but updateProgress here is a final
 * no-op, so steps print nothing and done() shows only its "Complete." message.
 */
package uk.wellarix.mediamagic.common.concurrent;

import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Implementation of MTaskInstrument that logs to the standard out.
 */
public class ConsoleInstrument extends IProgress.IProgressBase implements MTaskInstrument {

	@Override
	public void addPropertyChangeListener(PropertyChangeListener propertyListener) {
	}

	@Override
	public boolean cancel(boolean mayInterrupt) {
		return false;
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public int getProgress() {
		return 0;
	}

	@Override
	public SwingWorker.StateValue getState() {
		return null;
	}

	@Override
	public int getTaskLength() {
		return 0;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}



	@Override
	public void removePropertyChangeListener(PropertyChangeListener propertyListener) {
	}

	@Override
	public void updateMessage(String message) {
		// Drops the placeholder that InputStreamInstrument sends when nothing has been read and no
		// prefix is set, so the console is not filled with repeated waits.
		if ( Strings.contains(message, "Please wait..." ) ) {
			return;
		}
		System.out.println("[MESSAGE]  " + message);

	}

	@Override
	public final void updateProgress(long position, long total) {
		//no-op
	}

	@Override
	public void setState(SwingWorker.StateValue state) {
		System.out.println("[STATE]    " + state);

	}

	@Override
	public void printf(String message, Object... args) {
		System.out.printf("[PRINTF]    "+message+"\n", args);
	}

	@Override
	public void exceptionThrown(Exception e) {
		System.out.println(MLogger.format(e));
	}

}
