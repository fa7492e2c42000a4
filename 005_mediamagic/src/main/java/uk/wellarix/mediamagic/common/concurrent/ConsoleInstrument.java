/*
 * Reports task activity to standard output: exceptions, print calls, messages and state changes
 * each go out on a tagged line. Progress updates, listeners, naming and cancellation do nothing
 * and return fixed defaults. Step counting comes from IProgressBase, whose updates land in the
 * empty updateProgress, though done() still prints "Complete." through updateMessage.
 */
package uk.wellarix.mediamagic.common.concurrent;

import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class ConsoleInstrument extends IProgress.IProgressBase implements MTaskInstrument {

    @Override
    public void exceptionThrown(Exception cause) {
        System.out.println(MLogger.format(cause));
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener propertyListener) {
        return;
    }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        // Cancellation is never honoured, and isCancelled stays false, so cancellationCheck never
        // throws here.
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
    public void setName(String asName) {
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
    public void print(Level msgLevel, String message, Object... params) {
        // The level is ignored; every message is printed whatever its level.
        System.out.println("[PRINTF]    " + Strings.format(message, params));
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener propertyListener) {
        return;
    }

    @Override
    public void updateMessage(String message, Object... params) {
        // Drops the placeholder text that InputStreamInstrument sends before any bytes arrive, so
        // the console is not flooded with it.
        if (Strings.contains(message, "Please wait...")) {
            return;
        }
        System.out.println("[MESSAGE]  " + Strings.format(message, params));
    }

    @Override
    public final void updateProgress(final long position, final long total) {

    }

    @Override
    public void setState(SwingWorker.StateValue state) {
        System.out.println("[STATE]    " + state);
    }
}
