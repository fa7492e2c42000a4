/*
 * Routes task progress, messages, state and exceptions to an SLF4J Logger under a fixed task name,
 * with step counting inherited from IProgressBase. The only state it keeps is cancellation: cancel
 * sets a flag that isCancelled reports, so code polling the progress can stop. Names, messages,
 * progress and listeners are not stored, and their getters return null or zero.
 */
package uk.wellarix.mediamagic.common.concurrent;

import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Implementation of {@link MTaskInstrument} that logs to a {@link Logger}
 * 
 */
public class LoggerInstrument extends IProgress.IProgressBase implements MTaskInstrument {
	
	private final Logger log;
	private final String name;
	private boolean canceled = false;
	
	public LoggerInstrument(String name, Logger logger) {
		this.log = logger;
		this.name = name;
	}

	@Override
	public void exceptionThrown(Exception e) {
		log.error(name, e);
		
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener propertyListener) {
		// do nothing
		
	}

	@Override
	public boolean cancel(boolean mayInterrupt) {
		// Unlike the getters, cancellation is remembered: every later isCancelled call returns
		// true, and this call always returns true.
		canceled = true;
		log.error("Task canceled {}", name);
		return true;
	}

	@Override
	public String getMessage() {
		// no-op
		return null;
	}

	@Override
	public String getName() {
		// no-op
		return null;
	}

	@Override
	public void setName(String name) {
		// no-op
		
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
		return canceled;
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener propertyListener) {
		// do nothing
		
	}

	@Override
	public void updateMessage(String message) {
		log.info("[MESSAGE]    {} ", message);
		
	}

	@Override
	public final void updateProgress(long position, long total) {
		log.info("[STATE]    {} -> {}",position, total);
		
	}

	@Override
	public void setState(SwingWorker.StateValue state) {
		log.error("[STATE]    {}",state);
		
	}

	@Override
	public void printf(String message, Object... args) {
		// Picks the level from the message's leading tag. A tag whose level is disabled falls
		// through to the last branch, so "[WARN] x" with warnings off is still logged at info.
		if ( log.isErrorEnabled() && Strings.startsWith(message, "[ERROR]") ) {
			log.error(String.format(message, args));
		} else if ( log.isWarnEnabled() && Strings.startsWith(message, "[WARN]") ) {
			log.warn(String.format(message, args));
		} else if ( log.isInfoEnabled() && Strings.startsWith(message, "[INFO]") ) {
			log.info(String.format(message, args));
		} else {
			log.info(String.format(message, args));
			
		}
	}

}
