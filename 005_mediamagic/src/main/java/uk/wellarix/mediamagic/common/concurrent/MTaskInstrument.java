/*
 * Declares the surface a long-running task is driven and observed through. It combines progress
 * output and exception reporting with SwingWorker-style cancel, state, name and listener methods,
 * and it supplies a SAX error handler that routes parser diagnostics into such an instrument.
 */
package uk.wellarix.mediamagic.common.concurrent;

import java.beans.ExceptionListener;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uk.wellarix.mediamagic.core.debug.MLogger;

public interface MTaskInstrument
        extends ExceptionListener, IProgress {


    boolean cancel(boolean mayInterruptIfRunning);
    int getTaskLength();
    SwingWorker.StateValue getState();
    void setState(SwingWorker.StateValue state);
    int getProgress();
    String getName();
    void setName(String name);
    String getMessage();

    void addPropertyChangeListener(PropertyChangeListener propertyListener);
    void removePropertyChangeListener(PropertyChangeListener propertyListener);


    /**
     * Errors and fatal errors are formatted by MLogger.format, while warnings print only their
     * message. None of the three throws, so this handler never aborts a parse itself.
     */
    public static class ErrorHandler implements org.xml.sax.ErrorHandler {

        private final MTaskInstrument ti;

        public ErrorHandler(MTaskInstrument ti) {
            this.ti = ti;
        }

        public void error(SAXParseException spe)throws SAXException {
            ti.printf(MLogger.format(spe));
        }

        public void warning(SAXParseException spe)throws SAXException  {
            ti.printf(spe.getMessage());
        }

        public void fatalError(SAXParseException spe)throws SAXException  {
            ti.printf(MLogger.format(spe));
        }
    }
}
