/*
 * Bridges a background task's progress reports to JavaFX properties that UI code can bind to. Each
 * update method wraps its property write in a Runnable and passes it to doOnFXThread. That method
 * merges the write with any still pending, so a burst of reports from a worker costs one FX-thread
 * pass. Cancellation flows the other way: the UI calls cancel and the worker polls isCancelled.
 */
package uk.wellarix.mediamagic.accio.tools;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.core.utils.Strings;

public class DialogProgress extends IProgress.IProgressBase {
    public final StringProperty title = new SimpleStringProperty();
    public final StringProperty message = new SimpleStringProperty();
    public final StringProperty stdout = new SimpleStringProperty();
    public final DoubleProperty progress = new SimpleDoubleProperty();
    public final BooleanProperty running = new SimpleBooleanProperty(true);
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final ObjectProperty<Exception> exception = new SimpleObjectProperty<>();
    /**
     * True from the moment a runLater pass is queued until that pass takes the pending work, so
     * start never queues a second pass meanwhile.
     */
    public final AtomicBoolean updateRunning = new AtomicBoolean(false);

    /**
     * Pending FX-thread work, with successive updates chained into one Runnable that runs them in
     * call order.
     */
    private final AtomicReference<Runnable> runOnFXThread = new AtomicReference<>();

    private void start() {
        if(updateRunning.compareAndSet(false, true)) {
            Platform.runLater(() -> {
                // The pending work is taken and updateRunning is cleared in one step, so an update
                // arriving just after this queues a fresh pass instead of being stranded.
                Runnable r = runOnFXThread.getAndUpdate(x -> {
                    updateRunning.set(false); return null;
                });
                if(r != null) {
                    r.run();
                }
            });
        }
    }

    private void doOnFXThread(Runnable r) {
        // Writes A then B become one Runnable that runs A before B; a null on either side is
        // simply dropped.
        runOnFXThread.getAndAccumulate(r, (r1,r2) -> {
            if(r1 == null) {
                return r2;
            }
            if(r2 == null) {
                return r1;
            }
            return () -> { r1.run(); r2.run(); };
        });
        start();
    }


    public void cancel() {
        cancelled.set(true);
    }
    @Override
    public void done() {
        super.done();
        doOnFXThread(() -> running.set(false));
    }

    @Override
    public boolean isCancelled() {
        return cancelled.get();
    }

    @Override
    public void updateMessage(String fmt, Object... args) {
        String message = args.length == 0 ? fmt : Strings.format(fmt, args);
        doOnFXThread(() -> this.message.set(message));
    }

    public void updateProgress(double workDone, double max) {
        // For example, 25 of 100 gives 0.25; a max of 0 gives NaN or Infinity from double
        // division.
        double progress = workDone / max;
        doOnFXThread(() -> this.progress.set(progress));
    }

    @Override
    public void updateProgress(long workDone, long max) {
        updateProgress((double)workDone, (double) max);
    }

    @Override
    public void printf(String s, Object ...args) {
        // Without arguments the text is used unchanged, so a '%' in it is not read as a format
        // code.
        if(args.length == 0) {
            doOnFXThread(() -> stdout.set(s));
        } else {
            doOnFXThread(() -> stdout.set(String.format(s, args)));
        }
    }

    @Override
    public void print(IProgress.Level level, String fmt, Object... args) {
        String line = args.length == 0 ? fmt : Strings.format(fmt, args);
        // stdout keeps only the latest line: each call replaces the previous one, whatever the
        // level.
        doOnFXThread(() -> stdout.set(line));
    }
}
