/*
 * Adapts the task-instrument interface to an SLF4J logger so a task can run without a UI:
 * messages, progress, state changes and exceptions become log lines, and only exceptions and
 * cancellation carry the name given to the constructor. Listener registration and setName do
 * nothing, and the getters return fixed null or zero values, so the cancel flag is the only state
 * kept.
 */
package uk.wellarix.mediamagic.common.concurrent;

import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.utils.Strings;

public class LoggerInstrument extends IProgress.IProgressBase implements MTaskInstrument {

    private final Logger log;
    private final String name;
    /**
     * The only state the instance keeps: set by cancel and read back by isCancelled.
     */
    private boolean canceled = false;

    public LoggerInstrument(String name,Logger log) {
        this.log   = log;
        this.name = name;
    }

    @Override
    public void exceptionThrown(Exception ex) {
        log.error(name,ex);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener propertyListener) {}

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Only raises the flag and logs; nothing interrupts running work, and success is always
        // reported.
        canceled = true;
        log.error("Task canceled {}",name);
        return true;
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
    public void setName(String name) {}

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
    public void print(Level level, String s, Object... args) {
        // Tests the severities from ERROR downward and logs at the first one that is both enabled
        // on the logger and accepted by Level.isLoggable for the given level; if none matches, it
        // logs at info.
        if (log.isErrorEnabled() && Level.ERROR.isLoggable(level)) log.error(Strings.format(s, args));
        else if (log.isWarnEnabled() && Level.WARNING.isLoggable(level)) log.warn(Strings.format(s, args));
        else if (log.isInfoEnabled() && Level.INFO.isLoggable(level)) log.info(Strings.format(s, args));
        else if (log.isDebugEnabled() && Level.DEBUG.isLoggable(level)) log.info(Strings.format(s, args));
        else if (log.isTraceEnabled() && Level.TRACE.isLoggable(level)) log.info(Strings.format(s, args));
        else log.info(Strings.format(s, args));
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener propertyListener) {}

    @Override
    public void updateMessage(String s, Object... args) {
        log.info("[MESSAGE]    {} ",Strings.formatSafe(s, args));
    }

    @Override
    public final void updateProgress(long min, long max) {
        // Logs both arguments exactly as passed, without working out a percentage.
        log.info("[STATE]    {} -> {}",min,max);
    }

    @Override
    public void setState(SwingWorker.StateValue state) {
        log.error("[STATE]    {}",state);
    }
}
