/*
 * Holds a task's name, state, message, progress and cancel flag, and reports each change as a
 * property-change event delivered on the Swing event thread. Getters and setters lock the
 * instance. Progress works differently: it is checked and stored without the lock, then handed to
 * a lazily built accumulator. That accumulator joins the shared doSubmit batch, which waits on a
 * short one-shot timer before firing.
 */
package uk.wellarix.mediamagic.common.concurrent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.SwingPropertyChangeSupport;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class MTaskInstrumentSupport extends IProgress.IProgressBase
        implements MTaskInstrument {

    /**
     * -1 is both the initial value and the lowest value updateProgress accepts; the field is
     * volatile because updateProgress reads and writes it without the lock.
     */
    private volatile int    updateProgress = -1;
    private volatile String updateMessage;
    private volatile String                 name;
    private volatile SwingWorker.StateValue state = SwingWorker.StateValue.PENDING;

    private boolean cancelled = false;

    private AccumulativeRunnable<Integer> doNotifyProgressChange;
    /**
     * Collects submitted notifiers; each submit is delayed by a one-shot timer before the queued
     * runnables run.
     */
    private volatile AccumulativeRunnable<Runnable> doSubmit = new DoSubmitAccumulativeRunnable();
    // guarded by this
    private SwingPropertyChangeSupport pcs = new SwingPropertyChangeSupport(this, true);

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Only sets the flag that isCancelled reads; no running work is interrupted.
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
        // Fixed at 100, matching the percent scale updateProgress works in.
        return 100;
    }

    @Override
    public synchronized void updateMessage(String s, Object... args) {
        String tmp = this.updateMessage;
        this.updateMessage = s;
        getPropertyChangeSupport().firePropertyChange("message", tmp, Strings.format(s, args));
    }

    @Override
    public synchronized void print(Level level, String s, Object... args) {
        // Formats only when arguments are present, so a bare string passes through untouched. The
        // old value is always "", so an empty output equals it and no event fires.
        String outStr = (args != null && args.length > 0) ? Strings.format(s, args) : s;
        getPropertyChangeSupport().firePropertyChange("output", "", outStr);
    }

    @Override
    public synchronized void setName(String name) {
        String old = this.name;
        this.name = name;
        getPropertyChangeSupport().firePropertyChange("name", old, name);
    }

    @Override
    public synchronized void setState(SwingWorker.StateValue state) {
        SwingWorker.StateValue old = this.state;
        this.state = state;
        getPropertyChangeSupport().firePropertyChange("state", old, state);
    }

    public final void updateProgress(int pv) {
        // Rejects values outside -1..100 and repeats of the current value; for example, 101 or -2
        // returns with nothing changed.
        if (pv < -1 || pv > 100)
            return;
        else if (this.updateProgress == pv)
            return;
        int oldValue = this.updateProgress;
        this.updateProgress = pv;
        // The new value is kept even when no "progress" listener exists; only the event is
        // skipped.
        if (getPropertyChangeSupport().hasListeners("progress") == false)
            return;

        //lock while the progress notifier is lazily created
        synchronized (this) {
            if (this.doNotifyProgressChange == null)
                this.doNotifyProgressChange = new AccumulativeRunnable<Integer>(SwingUtilities::invokeLater) {
                    @Override
                    public void run(List<Integer> args) {
                        // Reduces a batch to one event that runs from the batch's first value to
                        // its last.
                        firePropertyChange("progress", args.get(0), args.get(args.size() - 1));
                    }

                    @Override
                    protected void submit() {
                        // Rather than posting itself straight to the event queue, it joins the
                        // shared timed batch.
                        doSubmit.add(this);
                    }
                };
        }

        this.doNotifyProgressChange.add(oldValue, pv);
    }

    @Override
    public final void updateProgress(long position, long total) {
        // Uses long division: 250 of 1000 gives 25. A position past the total gives more than 100,
        // which is dropped, and a total of 0 throws ArithmeticException.
        int pv = (int) (position * 100 / total);
        updateProgress(pv);
    }

    public synchronized SwingPropertyChangeSupport getPropertyChangeSupport() {
        return pcs;
    }

    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener propertyListener) {
        pcs.addPropertyChangeListener(propertyListener);
    }

    public synchronized void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
    }

    @Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener propertyListener) {
        pcs.removePropertyChangeListener(propertyListener);
    }

    @Override
    public void exceptionThrown(Exception ex) {
        // Shows the message to "output" listeners first, then logs the full stack trace.
        print(Level.ERROR, "[ERROR] " + ex.getMessage());
        MLogger.log(this).error("Exception", ex);
        MLogger.log(this).error(ex.getMessage());
    }


    public static class DoSubmitAccumulativeRunnable extends AccumulativeRunnable<Runnable> implements ActionListener {
        /**
         * Integer division gives 33 ms.
         */
        private static final int DELAY = 1000 / 30; //30FPS
        public DoSubmitAccumulativeRunnable() {
            super(SwingUtilities::invokeLater);
        }
        @Override
        protected void run(List<Runnable> args) {
            for (Runnable runnable : args) {
                runnable.run();
            }
        }

        @Override
        protected void submit() {
            // Each submit starts its own non-repeating timer. When the timer fires on the event
            // thread, actionPerformed calls run(), which executes the accumulated runnables in
            // order.
            Timer timer = new Timer(DELAY, this);
            timer.setRepeats(false);
            timer.start();

        }
        @Override
        public void actionPerformed(ActionEvent ae) {run();}
    }
}
