/*
 * Runs a BackgroundTask as a JavaFX Task and mirrors its outcome into an MFuture that callers can
 * attach callbacks to. The task body receives a Progress view of this task. Its title, progress,
 * message and printf calls are forwarded to the Task's own properties, and printf text is batched
 * onto the FX thread through standardOutProperty. The succeeded, failed and cancelled overrides
 * complete the future with the value, the exception or a new CancellationException. If
 * saveCallingStackTrace was called before the task ran, a failure is rethrown carrying the
 * submitter's stack trace.
 */
package uk.wellarix.mediamagic.fx.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.concurrent.function.BackgroundTask;

/**
 * FTask is a task that makes it easy to return a value.
 */
@SuppressWarnings("rawtypes")
public class FTask<T> extends Task<T> {
    private static final Logger log = MLogger.log(FTask.class);

    /**
     * Set by saveCallingStackTrace on the submitting thread. While it is null, exceptions
     * propagate unchanged.
     */
    StackTraceElement[] callingStackTrace;
    private BackgroundTask<T> callable;
    /**
     * Holds background printf text that has not yet been copied to standardOutProperty. It is
     * guarded by synchronizing on itself.
     */
    private final StringBuffer standardOutput = new StringBuffer();
    private final SimpleStringProperty standardOutProperty = new SimpleStringProperty();

    public final StringProperty getStandardOutProperty() {
        return standardOutProperty;
    }

    final MFuture<T> result = new MFuture<>();

    public FTask() {
        super();
    }

    public FTask(Callable<T> callable) {
        // Adapts a plain Callable into a BackgroundTask, and the Progress argument is ignored.
        this(p -> callable.call());
    }

    public FTask(BackgroundTask<T> callable) {
        this();
        this.callable = callable;
    }

    public FTask(String title) {
        this();
        this.updateTitle(title);

    }

    /**
     * Allows the a UI thread to attach callbacks to be called when the task has completed.
     */
    public MFuture<T> getFuture() {
        return this.result;
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        result.complete(this.getValue());
        // Sets progress to full after success, even when the body never reported any progress.
        updateProgress(1.0, 1.0);
    }

    @Override
    protected void failed() {
        super.failed();
        result.completeExceptionally(this.getException());
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        result.completeExceptionally(new CancellationException());
    }

    @Override
    protected T call() throws Exception {
        try {
            // getInterface() builds a new Progress adapter on each call, and the body reports
            // through it.
            return callable.call(getInterface());
        } catch (Throwable e) {
            if (callingStackTrace != null) { // If we have the callers stack trace
                // The original exception becomes the cause, while the stack trace shown belongs to
                // the submitter, so the log points at the code that queued the task.
                ExecutionException we = new ExecutionException(e.getMessage(), e); // Stay compatible with executor
                                                                                   // exceptions CompletableFuture uses.
                we.setStackTrace(callingStackTrace); // But set the thrown stack trace to point to where we called the
                                                     // executor
                log.error("Exception in thread", we);
                throw we;
            } else {
                log.error("Exception in thread", e);
                throw e;
            }
        }
    }

    public void saveCallingStackTrace() {
        // Must run on the submitting thread before the task starts, which MExecutor.execute does
        // for FTasks.
        this.callingStackTrace = Thread.currentThread().getStackTrace();
    }

    /**
     * Utility function to convert this task into a Progress interface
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

            // Delegates to the ranged version so the body can hand a sub-step its own slice of the
            // overall progress.
            @Override
            public Progress getInterface(long start, long end, long length) {
                return FTask.this.getInterface(start, end, length);
            }
        };
    }

    /**
     * Maps a sub-step's progress onto the range start..end of an overall total. Example: with
     * start 20, end 60 and total 100, updateProgress(5, 10) gives 0.5, then 20 + 0.5 * 40 = 40,
     * reported as 40 of 100.
     */
    public Progress getInterface(final long start, final long end, final long total) {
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
                // Casting to double makes integer counts divide fractionally; 5 / 10 in long
                // arithmetic would give 0.
                double percentOfPart = ((double) workDone) / max;
                double w = start + percentOfPart * (end - start);
                FTask.this.updateProgress(w, total);
            }

            @Override
            public void updateProgress(double workDone, double max) {
                double percentOfPart = workDone / max;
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
        };
    }

    /**
     * On the FX thread the formatted text replaces the property value directly. From other threads
     * the text is appended to standardOutput after a newline, and only the call that finds the
     * buffer empty schedules a runLater, while later calls just append. Example: "a" then "b"
     * printed before that runnable runs produce a single property update of "\na\nb".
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
                        // Copies and clears the buffer under the same lock the writers use, so no
                        // text can be appended between the copy and the delete. The next writer
                        // then finds the buffer empty and schedules a new update.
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
