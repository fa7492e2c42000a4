/*
 * Holds the observable state of one background task and publishes each change as a property-change
 * event, delivered to listeners on the Swing event thread. Name, state and message changes fire at
 * once. Progress changes are coalesced in two stages: first into a per-instance accumulator, then
 * into a submitter that runs the batch on a one-shot Swing timer, so rapid updates yield few
 * events. Step counting comes from IProgressBase, which calls the long updateProgress overload.
 * Cancellation is only a flag that workers poll through isCancelled.
 */
package uk.wellarix.mediamagic.concurrent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.ExceptionListener;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.SwingPropertyChangeSupport;

import uk.wellarix.mediamagic.debug.MLogger;

public class MTaskInstrumentSupport extends IProgress.IProgressBase implements MTaskInstrument, ExceptionListener {
  private volatile int updateProgress = -1;
  private volatile String updateMessage;
  private volatile String name;
  private volatile SwingWorker.StateValue state = SwingWorker.StateValue.PENDING;
  private boolean cancelled = false;
  
  private AccumulativeRunnable<Integer> doNotifyProgressChange;
  private volatile AccumulativeRunnable<Runnable> doSubmit = new DoSubmitAccumulativeRunnable();
  /**
   * The true flag makes SwingPropertyChangeSupport deliver events on the event dispatch thread.
   */
  private SwingPropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this, true);
  
  @Override
  public synchronized boolean cancel(boolean mayInterruptIfRunning) {
    // Only sets the flag; nothing is interrupted, and the result is always false.
    cancelled = true;
    return false;
  }

  @Override
  public synchronized boolean isCancelled() {
    return cancelled;
  }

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

  @Override
  public synchronized int getTaskLength() {
    // Progress is on a 0 to 100 scale, so the length is fixed at 100.
    return 100;
  }


  @Override
  public synchronized void updateMessage(String message) {
    String oldMessage = updateMessage;
    updateMessage = message;
    getPropertyChangeSupport().firePropertyChange("message", oldMessage, message);
  }

  @Override
  public synchronized void printf(String s, Object... args) {
    // Formats only when arguments are given, so a bare message containing % goes out unchanged. An
    // empty string fires nothing, because the old value is also empty.
    final String outStr = args != null && args.length > 0 ? String.format(s, args) : s;
    getPropertyChangeSupport().firePropertyChange("output", "", outStr);
  }

  @Override
  public synchronized void setName(String name) {
    String oldName = this.name;
    this.name = name;
    getPropertyChangeSupport().firePropertyChange("name", oldName, name);
  }

  @Override
  public synchronized void setState(SwingWorker.StateValue state) {
    SwingWorker.StateValue oldState = this.state;
    this.state = state;
    getPropertyChangeSupport().firePropertyChange("state", oldState, state);
  }

  public final void updateProgress(int progress) {
    // accepts values either between 0 and 100 or -1
    if (progress >= -1 && progress <= 100) {
      if (updateProgress == progress) {
        return;
      }
      final int oldProgress = updateProgress;
      updateProgress = progress;
      // The new value is stored before this check, so getProgress stays current even when nobody
      // listens.
      if (!getPropertyChangeSupport().hasListeners("progress")) {
        return;
      }
      synchronized (this) {
        if (doNotifyProgressChange == null) {
          doNotifyProgressChange = new AccumulativeRunnable<Integer>() {
            
            @Override
            public void run(List<Integer> args) {
              // Fires once for the whole batch, from the first accumulated value to the last. For
              // example, adds of (10, 11) and then (11, 12) fire one event from 10 to 12.
              MTaskInstrumentSupport.this.firePropertyChange("progress", args.get(0), args.get(args.size() - 1));
            }

            @Override
            protected void submit() {
              doSubmit.add(this);
            }
          };
        }
      }

      doNotifyProgressChange.add(oldProgress, progress);
    }
  }

  @Override
  public final void updateProgress(long position, long total) {
    // Long arithmetic keeps position*100 from overflowing an int; for example, 5000 of 20000 gives
    // 25. total must be nonzero, and results outside -1 to 100 are dropped.
    updateProgress((int) (position * 100 / total));
  }

  public synchronized SwingPropertyChangeSupport getPropertyChangeSupport() {
    return propertyChangeSupport;
  }
  
  @Override
  public synchronized void addPropertyChangeListener(PropertyChangeListener propertyListener) {
    propertyChangeSupport.addPropertyChangeListener(propertyListener);
  }

  public synchronized void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
  }

  @Override
  public synchronized void removePropertyChangeListener(PropertyChangeListener propertyListener) {
    propertyChangeSupport.removePropertyChangeListener(propertyListener);
  }

  @Override
  public void exceptionThrown(Exception e) {
    printf(e.getMessage());
    MLogger.log(this).severe(MLogger.format(e));
    MLogger.log(this).severe(e.getMessage());
  }

  public static class DoSubmitAccumulativeRunnable extends
      AccumulativeRunnable<Runnable> implements ActionListener {
    /**
     * 1000/30 is 33 ms in integer math, so a batch waits about 33 ms before it runs.
     */
    private static final int DELAY = (1000 / 30);

    @Override
    protected void run(List<Runnable> args) {
      for (final Runnable runnable: args) {
        runnable.run();
      }
    }

    @Override
    protected void submit() {
      final Timer timer = new Timer(DELAY,
          this);
      timer.setRepeats(false);
      timer.start();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      run();
    }
  }


}
