/*
 * Submits background work to a thread pool and returns MFutures whose failures are reported on the
 * JavaFX thread through FXErrors. Most entry points wrap the work in an FTask, register a
 * completion callback on the UI executor, and pass the task to execute(Runnable), which records
 * the caller's stack trace for FTasks before queuing it. Variants add UI behaviour around that
 * path: disabling a node while tasks run, showing a TaskDialog at once or after a delay, or
 * blocking the window with a small modal stage until an MTask finishes. The executeAndWait and
 * callAndWait methods return the task's value synchronously once that modal stage closes.
 */
package uk.wellarix.mediamagic.fx.concurrent;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.ThreadPool;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.FXUtils;
import uk.wellarix.mediamagic.fx.FxExceptions;
import uk.wellarix.mediamagic.fx.TaskDialog;
import uk.wellarix.mediamagic.fx.concurrent.function.BackgroundTask;
import uk.wellarix.mediamagic.fx.concurrent.function.BgFunction;
import uk.wellarix.mediamagic.fx.concurrent.function.BgLongFunction;
import uk.wellarix.mediamagic.fx.concurrent.function.BgRunnable;
import uk.wellarix.mediamagic.fx.flow.ContextBase;
import uk.wellarix.mediamagic.fx.flow.FXErrors;
import uk.wellarix.mediamagic.fx.flow.ViewContextBase;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;

/**
 * Implement a easy way to run tasks in the background.
 * <p>
 * Callbacks to the UI thread can be added to the futures the executor returns.
 */
public class MExecutor implements Executor {
    private static final Logger log = MLogger.log(MExecutor.class);
    /**
     * Queues each runnable on the FX application thread. It is used as the async executor for
     * completion callbacks so that they can touch the scene graph.
     */
    public static final Executor UI = javafx.application.Platform::runLater;

    ExecutorService execService = ForkJoinPool.commonPool();

    @Override
    public void execute(Runnable command) {
        // Capturing the stack here, on the submitting thread, lets FTask.call report failures
        // against the code that submitted the task.
        if (command instanceof FTask<?>) { // Extra debugging information
            ((FTask<?>) command).saveCallingStackTrace();
        }
        ThreadPool.execute(command);
    }

    public <T> MFuture<T> withStatement(BgFunction<Statement, T> task) {
        // Adapts the function to BgLongFunction so both overloads share the StmtTask path.
        return withStatement(BgLongFunction.of(task));
    }

    public <T> MFuture<T> withStatement(BgLongFunction<Statement, T> task) {
        StmtTask<T> t = new StmtTask<>(task);
        MFuture<T> result = t.getFuture();
        // Errors are shown through FXErrors on the FX thread, and the returned future still
        // completes exceptionally for the caller.
        result.whenCompleteAsync((v, e) -> {
            if (e != null) {
                FXErrors.exception(e);
            }
        }, UI);
        execute(t);
        return result;
    }

    /**
     * The counter lives in the node's properties map under "thread-counter", so every caller
     * working on the same node shares one counter. Synchronizing on the node makes the lookup and
     * the first insertion atomic, so two callers cannot each install a separate counter.
     */
    private AtomicInteger getThreadCounterProperty(Node n) {
        synchronized (n) {
            AtomicInteger threadCounter = (AtomicInteger)n.getProperties().get("thread-counter");
            if (threadCounter == null) {
                threadCounter = new AtomicInteger(0);
                n.getProperties().put("thread-counter", threadCounter);
            }
            return threadCounter;
        }
    }

    /**
     * Run a task with a node disabled until the task completes.
     */
    public <T> MFuture<T> runAndDisable(final Node n, BackgroundTask<T> command) {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalThreadStateException("Cannot call this method outside the UI thread");
        }
        AtomicInteger threadCounter = getThreadCounterProperty(n);
        FTask<T> t = new FTask<>(command);
        // Example: two tasks start, so the counter goes to 1 and then 2, and only the first
        // disables the node. The first to finish brings it back to 1 and the node stays disabled.
        // The second brings it to 0 and re-enables the node.
        if (threadCounter.addAndGet(1) == 1) { // If we are the first thread waiting
            n.setDisable(true); // Disable the node
        }
        MFuture<T> result = t.getFuture();
        result.whenCompleteAsync((v, e) -> {
            // Runs on the FX thread through UI, so setDisable is called on the thread that owns
            // the node.
            if (threadCounter.addAndGet(-1) == 0) { // If we are the last thread waiting
                n.setDisable(false); // Enable node
            }
            if (e != null) {
                FXErrors.exception(e);
            }
        }, UI);
        execute(t);
        return result;
    }

    public <T> MFuture<T> executeAndWatch(Node n, BackgroundTask<T> command) {
        FTask<T> t = new FTask<>(command);
        MFuture<T> result = t.getFuture();
        result.whenCompleteAsync((v, e) -> {
            if (e != null) {
                FXErrors.exception(e);
            }
        }, UI);
        execute(t);
        // The dialog opens right after submission, even for tasks that finish quickly.
        TaskDialog.showDialog(n, t, true);
        return result;
    }

    /**
     * Shows a progress dialog only if the task is still running after two seconds, or as soon as
     * it prints output. Both triggers go through the same AtomicReference, so whichever fires
     * second reuses the dialog the first one created.
     */
    public <T> MFuture<T> executeAndWatchIfNeeded(Node n, BackgroundTask<T> command) {
        FTask<T> t = new FTask<>(command);
        AtomicReference<TaskDialog> dialog = new AtomicReference<>();
        Timeline delay = new Timeline(new KeyFrame(Duration.seconds(2), e -> {
            if (t.isRunning()) {
                // accumulateAndGet(null, ...) passes the stored dialog as x and null as y, so a
                // dialog is created only when none is stored yet.
                dialog.accumulateAndGet(null, (x, y) -> {
                    if (x != null) {
                        return x;
                    }
                    if (y != null) {
                        return y;
                    }
                    return TaskDialog.showDialog(n, (Task<?>) t, true);
                });
            }
        }));
        FXUtils.executeOnceWhenPropertyTrue( t.getStandardOutProperty().isNotEmpty(), () -> {
                // Output arrived, so the pending two-second timer is stopped and the dialog opens
                // now.
                delay.stop();
                dialog.accumulateAndGet(null, (x, y) -> {
                    if (x != null) {
                        return x;
                    }
                    if (y != null) {
                        return y;
                    }
                    return TaskDialog.showDialog(n, (Task<?>) t, true);
                });
        });
        MFuture<T> result = t.getFuture();
        result.whenCompleteAsync((v, e) -> {
            // Stopping the timer keeps a dialog from opening for a task that already finished
            // within the two seconds.
            delay.stop();
            if (e != null) {
                FXErrors.exception(e);
            }
        }, UI);
        execute(t);
        // The two-second countdown starts only after the task has been submitted.
        delay.playFromStart();
        return result;
    }

    public void executeAndWatch(Node n, Task<?> command) {
        execute(command);
        TaskDialog.showDialog(n, command);
    }

    /**
     * Returns the task rather than its future, so callers can bind to its properties and its
     * output.
     */
    public FTask<File> fileGenerator(ContextBase context, String title, BackgroundTask<File> command) {
        FTask<File> t = new FTask<>(command);
        MFuture<File> result = t.getFuture();
        result.whenCompleteAsync((v, e) -> {
            if (e != null) {
                FXErrors.exception(e);
            }
        }, UI);
        execute(t);
        return t;
    }

    public <T> MFuture<T> execute(BackgroundTask<T> command) {
        FTask<T> t = new FTask<>(command);
        MFuture<T> result = t.getFuture();
        result.whenCompleteAsync((v, e) -> {
            if (e != null) {
                FXErrors.exception(e);
            }
        }, UI);
        execute(t);
        return result;
    }

    /**
     * Use to run a function on a jdbc statement from the database in a background thread
     *
     * Automatically handles database connection pooling
     */
    @SuppressWarnings("resource")
    @Deprecated
    public <T> MFuture<T> fetch(BgFunction<Statement, T> command) {
        // This anonymous subclass overrides call so the function runs on a pooled connection
        // instead of through a BackgroundTask.
        FTask<T> t = new FTask<T>() {
            Statement stmt;

            @Override
            protected T call() throws Exception {
                try (Connection con = MagicConnectionPool.getConnection(false)) {
                    try (Statement stmt = con.createStatement()) {
                        // Kept in a field so that cancel, called from another thread, can reach
                        // the statement while it is running.
                        this.stmt = stmt;
                        T value = command.apply(stmt);
                        // Commits only after the function returns normally. If the function
                        // throws, the connection is closed without a commit.
                        con.commit();
                        return value;
                    }
                } finally {
                    // Cleared after the statement has closed, so a later cancel does not call into
                    // a closed statement.
                    stmt = null;
                }
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                try {
                    if (stmt != null) {
                        // Asks the driver to abort the running SQL so the worker thread is
                        // released, then cancels the Task as usual.
                        stmt.cancel();
                    }
                } catch (SQLException e) {
                    log.error("Error while cancelling statement", e);
                }
                return super.cancel(mayInterruptIfRunning);
            }

        };
        MFuture<T> result = t.getFuture();
        result.whenCompleteAsync((v, e) -> {
            if (e != null) {
                FXErrors.exception(e);
            }
        }, UI);
        execute(t);
        return result;
    }

    /**
     * Execute a background task that returns a value
     */
    public <T> MFuture<T> call(Callable<T> command) {
        return execute(p -> {
            return command.call();
        });
    }

    /**
     * Execute a background task that returns nothing
     */
    public MFuture<Void> run(BgRunnable command) {
        return execute(command);
    }

    /**
     * Execute a parameterised function in the background
     */
    public <T, R> MFuture<R> apply(BgFunction<T, R> function, T arg) {
        // arg is captured now, and the function is applied to it on the background thread.
        return call(() -> function.apply(arg));
    }

    /**
     * Execute a supplied function and apply the result to a parameterised function in the background
     */
    public <T, R> MFuture<R> compose(BgFunction<T, R> function, Callable<T> supplier) {
        // The supplier runs inside the same background task just before the function, so a failure
        // in either one completes the future exceptionally.
        return call(() -> function.apply(supplier.call()));
    }

    /**
     * Add a UI freeze lock to a node.
     *
     * The lock is only released when the job the was added upon completes.
     *
     * The blocking is performed using a hidden modal window.
     */
    public Executor blockOn(Node node) {
        // Each runnable given to the returned executor holds the caller behind the modal stage
        // until that runnable finishes.
        return r -> executeAndWait(node, () -> {
            r.run();
            return null;
        });
    }

    /**
     * Show a popup window that blocks the users use of the app until the task completes.
     *
     * Double clicking on the popup window cancels the task.
     *
     * @param node - The node to block
     * @param t - The task to run
     */
    public void executeAndWait(Node node, MTask<?> t) {
        Window w = FXUtils.getWindow(node);
        // A 1x1 transparent, window-modal stage blocks input to the owning window while showing
        // nothing at first.
        Stage stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(w);

        stage.setHeight(1);
        stage.setWidth(1);

        FXUtils.centerStageOnNode(node, stage);
        // Only after one second does the stage grow to 100x100 with a progress indicator, so tasks
        // that finish sooner never show one.
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            ProgressIndicator progressIndicator = new ProgressIndicator();
            progressIndicator.progressProperty().bind(t.progressProperty());
            progressIndicator.setBackground(Background.EMPTY);
            progressIndicator.setPrefSize(100, 100);
            progressIndicator.setMaxSize(150, 150);
            progressIndicator.setTooltip(new Tooltip("Double click here to cancel the task."));
            progressIndicator.setOnMouseClicked(e1 -> {
                if ((e1.getClickCount() == 2) && (e1.getButton() == MouseButton.PRIMARY)) {
                    t.cancel(true);
                }
            });
            Scene scene = new Scene(progressIndicator, Color.TRANSPARENT);
            stage.setScene(scene);
            stage.setHeight(100.0);
            stage.setWidth(100.0);
            FXUtils.centerStageOnNode(node, stage);
        }));
        timeline.setAutoReverse(false);
        timeline.setCycleCount(1);
        // Hiding the stage is what ends showAndWait below and returns control to the caller.
        t.onComplete(() -> {
            stage.hide();
        });
        execute(t);
        timeline.play();
        Node focused = FXUtils.findFocused(node);
        // showAndWait must be called on the FX application thread. It runs a nested event loop, so
        // UI events keep being processed while this call waits.
        stage.showAndWait(); //Note that this thread blocks on the UI
        // Stops the timer in case the task finished within one second, so the indicator is not
        // built after the stage has closed.
        timeline.stop();
        if (focused != null) {
            // Deferred with runLater so that focus is restored after the modal stage has gone.
            Platform.runLater( ()->{focused.requestFocus();} );
        }
    }

    public <T> T executeAndWait(Node node, Callable<T> call) {
        MTask<T> t = new MTask<>(call);
        executeAndWait(node, t);
        // An exception is checked before cancellation. It is reported through FxExceptions and
        // then rethrown unchecked.
        if (t.getException() != null) {
            FxExceptions.exceptionThrown(t.getException());
            throw new RuntimeException(t.getException());
        }
        if (t.isCancelled()) {
            // A double click on the indicator cancels the task, and that cancellation surfaces
            // here.
            throw new CancellationException("User canceled the task");
        } else {
            return t.getValue();
        }
    }

    public <T> T executeAndWait(Node node, BackgroundTask<T> call) {
        MTask<T> t = new MTask<>(call);
        executeAndWait(node, t);
        if (t.getException() != null) {
            FxExceptions.exceptionThrown(t.getException());
            throw new RuntimeException(t.getException());
        }
        if (t.isCancelled()) {
            throw new CancellationException("User canceled the task");
        } else {
            return t.getValue();
        }
    }

    public <T> T callAndWait(ViewContextBase context, Callable<T> call) throws Exception {
        // Blocks on the context's root node.
        return callAndWait(context.getRootNode(), call);
    }

    /**
     * Runs the task while blocking the node and throws any exception that the task generated, once control has
     * returned to the UI thread.
     */
    public <T> T callAndWait(Node node, Callable<T> call) throws Exception {
        MTask<T> t = new MTask<>(call);
        executeAndWait(node, t);
        if (t.getException() != null) {
            Throwable e = t.getException();
            // Checked exceptions are rethrown as they are, while any other Throwable, such as an
            // Error, is wrapped in ExecutionException.
            if (e instanceof Exception) {
                throw (Exception) e;
            } else {
                throw new ExecutionException(t.getException());
            }
        }
        if (t.isCancelled()) {
            throw new CancellationException("User canceled the task");
        } else {
            return t.getValue();
        }
    }
}
