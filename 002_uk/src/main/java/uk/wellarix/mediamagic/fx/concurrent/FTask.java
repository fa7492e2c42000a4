/*
 * Runs a background job as a JavaFX Task and mirrors its outcome into an MFuture, so callers can
 * either watch the Task's properties or chain on the future. The job is a BackgroundTask that is
 * handed a Progress view of this task; a Callable is adapted by ignoring that view. The lifecycle
 * hooks complete the shared future on success, failure or cancellation. If saveCallingStackTrace
 * was called first, failures raised in call() are rethrown with the stack of the thread that
 * submitted the task. Text written through printf from worker threads is batched into one property
 * update on the FX thread.
 */
package uk.wellarix.mediamagic.fx.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.concurrent.function.BackgroundTask;

/**
 * This class provides a very light extension to the javafx Task class for easy
 * asynchronous monitoring of progress
 *
 * @param <T>
 */
public class FTask<T> extends Task<T> {

    /**
     * Stack of the submitting thread, set by saveCallingStackTrace; while null, call() logs and
     * rethrows failures unchanged.
     */
    StackTraceElement[] callingStackTrace;
    /**
     * Job run by call(); it stays null with the no-argument and title constructors, so those need
     * call() overridden.
     */
    private BackgroundTask<T> callable;

    /**
     * Constructs a new FTask object, you must implement the call() method or
     * use {@link #FTask(Callable call) };
     */
    public FTask() {
    }

    /**
     * Construct a Ftask with a call via a Callable object
     *
     * @param callable
     */
    public FTask(Callable<T> callable) {
        // The Progress argument is ignored, so the Callable cannot report progress or check
        // cancellation through it.
        this((Progress progress) -> callable.call());
    }

    /**
     * Construct a Ftask with a call via a BackgroundTask object
     *
     * @param callable
     */
    public FTask(BackgroundTask<T> callable) {
        this();
        this.callable = callable;
    }

    /**
     * Give a title to the task
     *
     * @param title
     */
    public FTask(String title) {
        this();
        updateTitle(title);
    }
    /**
     * Completed by whichever of succeeded, failed or cancelled runs; callers chain on it through
     * getFuture.
     */
    final MFuture<T> result = new MFuture<>();

    /**
     * Return the completable future for this Task, easing chaining of
     * CompletableFutures
     *
     * @return
     */
    public MFuture<T> getFuture() {
        return result;
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        // The future is completed before progress is forced to 1 of 1, so the task reads as full
        // even if the job never reported progress.
        result.complete(getValue());
        updateProgress(1d, 1d);
    }

    @Override
    protected void failed() {
        super.failed();
        result.completeExceptionally(getException());
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        // A cancelled task surfaces to future callers as a CancellationException.
        result.completeExceptionally(new CancellationException());
    }

    @Override
    protected T call() throws Exception {
        try {
            // getInterface() gives the job a Progress view whose calls go straight to this task.
            return callable.call(getInterface());
        } catch (Throwable e) {
            // With a saved caller stack, the failure is wrapped in an ExecutionException whose
            // trace is the submitting thread's, with the real failure kept as its cause, so the
            // log shows where the task was started.
            if (callingStackTrace != null) {
                ExecutionException we = new ExecutionException(e.getMessage(), e);
                we.setStackTrace(callingStackTrace);
                MLogger.log(this).log(Level.SEVERE, "Exception in thread", we);
                throw we;
            }

            MLogger.log(this).log(Level.SEVERE, "Exception in thread", e);
            throw e;
        }
    }

    /**
     * Save the current thread's stack trace so in case of a failure there is an
     * explicit exception and trace back to where the start of the task
     */
    public void saveCallingStackTrace() {
        this.callingStackTrace = Thread.currentThread().getStackTrace();
    }

    private final StringBuffer standardOutput = new StringBuffer();
    private final SimpleStringProperty standardOutProperty = new SimpleStringProperty();

    public final StringProperty getStandardOutProperty() {
        return standardOutProperty;
    }

  
    /**
     * Full-range view: progress, title, message and printf all go straight to this task unchanged.
     */
    public Progress getInterface() {
        return new Progress.ProgressBase() {
            @Override
            public boolean isCancelled() {
                return FTask.this.isCancelled();
            }

            @Override
            public void updateTitle(String title) {
                FTask.this.updateTitle(title);
            }

            @Override
            public void updateProgress(long workDone, long max) {
                FTask.this.updateProgress(workDone, max);
            }

            @Override
            public void updateProgress(double workDone, double max) {
                FTask.this.updateProgress(workDone, max);
            }

            @Override
            public void updateMessage(String message) {
                FTask.this.updateMessage(message);
            }

            @Override
            public void printf(String s, Object... args) {
                FTask.this.printf(s, args);
            }

            @Override
            public Progress getInterface(long start, long end, long length) {
                return FTask.this.getInterface(start, end, length);
            }
        };
    }

    /**
     * View for a sub-step that owns the slice start..end of a task whose full scale is total.
     * Example: start 20, end 60, total 100; reporting 5 of 10 gives a ratio of 0.5, so this task
     * shows 20 + 0.5 * 40 = 40 of 100.
     */
    public Progress getInterface(long start, long end, long total) {

        return new Progress.ProgressBase() {

            @Override
            public boolean isCancelled() {
                return FTask.this.isCancelled();
            }

            @Override
            public void updateTitle(String title) {
                FTask.this.updateTitle(title);
            }

            @Override
            public void updateProgress(long workDone, long max) {
                double percentOfPart = ((double) workDone) / max;
                double w = start + percentOfPart * (end - start);
                FTask.this.updateProgress(w, total);
            }

            @Override
            public void updateProgress(double workDone, double max) {
                double percentOfPart = (double) workDone / max;
                double w = start + percentOfPart * (end - start);
                FTask.this.updateProgress(w, total);
            }

            @Override
            public void updateMessage(String message) {
                FTask.this.updateMessage(message);
            }

            @Override
            public void printf(String s, Object... args) {
                FTask.this.printf(s, args);
            }

            @Override
            public Progress getInterface(long start, long end, long length) {
                // A slice view cannot be subdivided again; callers get an exception instead.
                throw new UnsupportedOperationException("nested interfaces are not yet supported");
            }
        };
    }

    /**
     * On the FX thread the property is set to this message alone. From other threads, each message
     * is appended after a newline to a shared buffer, and only the call that finds the buffer
     * empty schedules a runLater. That runnable takes and clears the whole buffer under the same
     * lock, so a burst of printf calls yields a single property update.
     */
    protected void printf(String message, Object... args) {
        String myMessage = String.format(message, args);
        if (Platform.isFxApplicationThread()) {
            standardOutProperty.set(myMessage);
        } else {
            synchronized (standardOutput) {
                boolean fire = standardOutput.length() == 0;
                standardOutput.append('\n').append(myMessage);
                if (fire) {
                    Platform.runLater(() -> {
                        String message1;
                        synchronized (standardOutput) {
                            message1 = standardOutput.toString();
                            standardOutput.delete(0, standardOutput.length());
                        }
                        standardOutProperty.set(message1);
                    });
                }
            }
        }
    }

}
