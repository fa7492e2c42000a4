/*
 * Extends IProgress with the task-facing side of a background job: a name, a SwingWorker state,
 * percent progress, the last message, cancellation and property-change listeners. It also receives
 * exceptions as an ExceptionListener. ErrorHandler routes SAX parser problems into the task's
 * output through printf.
 */
package uk.wellarix.mediamagic.concurrent;

import java.beans.ExceptionListener;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uk.wellarix.mediamagic.debug.MLogger;

public interface MTaskInstrument extends ExceptionListener, IProgress {
  public boolean cancel(boolean mayInterruptIfRunning);
  public int getTaskLength();
  public SwingWorker.StateValue getState();
  public void setState(SwingWorker.StateValue newState);
  public int getProgress();
  public String getName();
  public void setName(String name);
  public String getMessage();
  
  public void addPropertyChangeListener(PropertyChangeListener listener);
  public void removePropertyChangeListener(PropertyChangeListener listener);
  
  public static class ErrorHandler implements org.xml.sax.ErrorHandler {
    private final MTaskInstrument ti;

    public ErrorHandler(MTaskInstrument ti) {
      this.ti = ti;
    }
    @Override
    public void error(SAXParseException exception) throws SAXException {
      // None of the three handlers rethrows. Errors and fatal errors print the formatted
      // exception, while warnings print only the message. With no arguments, printf sends the text
      // unformatted.
      ti.printf(MLogger.format(exception));
    }
    @Override
    public void warning(SAXParseException exception) throws SAXException {
      ti.printf(exception.getMessage());
    }
    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
      ti.printf(MLogger.format(exception));
    }
  }
}
