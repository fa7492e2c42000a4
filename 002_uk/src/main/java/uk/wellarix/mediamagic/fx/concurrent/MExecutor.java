/*
 * Submits work to the shared ThreadPool and wraps background jobs in FTask, so most calls return
 * an MFuture and report any failure through FXErrors on the FX thread. Tasks submitted here pass
 * through execute(Runnable), which first saves the submitting thread's stack on an FTask. Some
 * variants also tie the task to the UI. runAndDisable disables a node while its tasks run, and
 * executeAndWatch opens a TaskDialog. executeAndWait blocks input to a node's window behind a
 * modal stage until the task completes, then returns its value or rethrows its failure.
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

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

import uk.wellarix.mediamagic.concurrent.ThreadPool;
import uk.wellarix.mediamagic.debug.MLogger;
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
 * Provides an Executor interfaces around a Thread pool
 */
public class MExecutor implements Executor {

    /**
     * Runs each command on the FX application thread through Platform.runLater; error callbacks
     * and UI changes below use it so they happen there.
     */
    public static final Executor UI = Platform::runLater;

    @Override
    public void execute(Runnable command) {
        // The stack is captured here, on the caller's thread, so a failure logged later by
        // FTask.call points back to where the task was submitted.
        if (command instanceof FTask) {
            ((FTask) command).saveCallingStackTrace();
        }
        ThreadPool.execute(command);
    }

    public <T> MFuture<T> withStatement(BgFunction<Statement, T> task) {
        return withStatement(BgLongFunction.of(task));
    }

    /**
     * Runs the function in a StmtTask and reports a failure of its future on the UI thread; the
     * same future is returned to the caller.
     */
    public <T> MFuture<T> withStatement(BgLongFunction<Statement, T> task) {
        StmtTask<T> t = new StmtTask<>(task);
        MFuture<T> result = t.getFuture();
        result.whenCompleteAsync((v, e) -> {
            if (e != null) {
                FXErrors.exception(e);
            } 
        }, UI);

        // The cast picks the Runnable overload, which saves the stack and hands the task to the
        // pool.
        execute((Runnable) t);
        return result;
    }

    /**
     * Gets or creates a per-node counter kept in the node's properties under a fixed key; locking
     * on the node keeps two callers from creating separate counters.
     */
    private AtomicInteger getThreadCounterProperty(Node n) {
        synchronized (n) {
            AtomicInteger threadCounter = (AtomicInteger) n.getProperties().get("thread-counter");
            if (threadCounter == null) {
                threadCounter = new AtomicInteger(0);
                n.getProperties().put("thread-counter", threadCounter);
            }
            return threadCounter;
        }
    }

    /**
     * Counts running tasks per node: the first to start disables the node and the last to finish
     * enables it. Example: two tasks start and the counter goes to 1, then 2; when the first ends
     * it drops to 1 and the node stays disabled; the second brings it to 0 and re-enables the
     * node. Only the FX thread may call this, since it changes the node directly.
     */
    public <T> MFuture<T> runAndDisable(Node n, BackgroundTask<T> command) {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalThreadStateException("Cannot call this method outside the UI thread");
        }
        AtomicInteger threadCounter = getThreadCounterProperty(n);
        FTask<T> t = new FTask<>(command);
        if ((threadCounter.addAndGet(1) == 1)) {
            n.setDisable(true);
        }

        MFuture<T> result = t.getFuture();
        result.whenCompleteAsync((v, e) -> {
            // This runs on the UI executor, so the node is re-enabled on the FX thread whether the
            // task succeeded, failed or was cancelled.
            if ((threadCounter.addAndGet(-1) == 0)) {
                n.setDisable(false);
            }

            if (e != null) {
                FXErrors.exception(e);
            }
        }, UI);

        execute((Runnable) t);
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

        execute((Runnable) t);
        // The task is submitted before the dialog opens, so the dialog watches a task that is
        // already queued.
        TaskDialog.showDialog(n, t);
        return result;
    }

    /**
     * Unlike the BackgroundTask overload, no error callback is attached; the dialog is the only
     * watcher.
     */
    public void executeAndWatch(Node n, Task<?> command) {
        execute((Runnable) command);
        TaskDialog.showDialog(n, command);
    }

    /**
     * Returns the FTask itself rather than its future, so the caller can bind to its progress and
     * message; failures are still reported.
     */
    public FTask<File> fileGenerator(ContextBase context, String title, BackgroundTask<File> command) {
        FTask<File> t = new FTask<>(command);
        MFuture<File> result = t.getFuture();
        result.whenCompleteAsync((v, e) -> {
            if (e != null) {
                FXErrors.exception(e);
            }
        }, UI);

        execute((Runnable) t);

        return t;
    }

    /**
     * The base path that call, run, apply and compose reduce to: wrap the job, attach the error
     * report, submit it, and return the future.
     */
    public <T> MFuture<T> execute(BackgroundTask<T> command) {
        FTask<T> t = new FTask<>(command);
        MFuture<T> result = t.getFuture();
        result.whenCompleteAsync((v, e) -> {
            if (e != null) {
                FXErrors.exception(e);
            }
        }, UI);

        execute((Runnable) t);
        return result;
    }

    /**
     * Applies the command to a statement on a new connection and commits the
     * connection when the command succeeds. Cancelling the task cancels the
     * statement.
     *
     * @param <T>
     * @param command
     * @return
     */
    
    @Deprecated()
    public <T> MFuture<T> fetch(BgFunction<Statement, T> command) {
        // Overrides call(), so the command runs on a connection from MagicConnectionPool that is
        // committed only after the command returns normally; try-with-resources closes both the
        // connection and the statement. The statement is kept in a field so that cancel can reach
        // it while it runs.
        FTask<T> t = new FTask<T>() {
            Statement stmt;

            @Override
            protected T call() throws Exception {
                try ( Connection con = MagicConnectionPool.getConnection(false);  Statement stmt = con.createStatement()) {
                    this.stmt = stmt;
                    T value = command.apply(stmt);
                    con.commit();
                    return value;
                } finally {
                    // This refers to the field, because the resource variable is out of scope
                    // here; clearing it stops a later cancel from touching a closed statement.
                    stmt = null;
                }

            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                try {

                    // The running SQL is cancelled first, then the Task itself; a failure to
                    // cancel the statement is logged and does not prevent the Task cancel.
                    if (stmt != null) {
                        stmt.cancel();
                    }
                } catch (SQLException e) {
                    MLogger.log(this).log(Level.SEVERE, "Error while cancelling statement", e);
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

        execute((Runnable) t);
        return result;
    }

    public <T> MFuture<T> call(Callable<T> command) {
        // The Progress view is ignored, so the Callable gets no progress reporting or cancel
        // checks.
        return execute((Progress progress) -> command.call());
    }

    public MFuture<Void> run(BgRunnable command) {
        // This resolves to execute(BackgroundTask), the overload that returns a future.
        return execute(command);
    }

    public <T, R> MFuture<R> apply(BgFunction<T, R> function, T arg) {
        return call(() -> function.apply(arg));
    }

    public <T, R> MFuture<R> compose(BgFunction<T, R> function, Callable<T> supplier) {
        // The supplier and the function run on the same background thread, with the supplier
        // first.
        return call(() -> function.apply(supplier.call()));
    }

    /**
     * Executor whose execute blocks the calling FX thread behind executeAndWait until the runnable
     * finishes.
     */
    public java.util.concurrent.Executor blockOn(Node node) {
        return r -> executeAndWait(node, () -> {
            r.run();
            return null;
        });
    }

    /**
     * Blocks input to the node's window with a window-modal stage that starts as a transparent 1x1
     * window, so a short task shows nothing. If the task is still running after one second, the
     * stage grows to 100x100 and shows a progress indicator bound to the task; a primary double
     * click cancels the task. showAndWait keeps the FX thread processing events until the task's
     * completion hides the stage, so this must be called on the FX thread.
     */
    public void executeAndWait(Node node, MTask<?> t) {

        Window w = FXUtils.getWindow(node);
        Stage stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(w);
        stage.setHeight(1.0);
        stage.setWidth(1.0);
        FXUtils.centerStageOnNode(node, stage);

        Timeline timeline = new Timeline(
                new KeyFrame(
                        Duration.seconds(1),
                        e -> {
                            ProgressIndicator progressIndicator = new ProgressIndicator();
                            progressIndicator.progressProperty().bind((t.progressProperty()));
                            progressIndicator.setBackground(Background.EMPTY);
                            progressIndicator.setPrefSize(100, 100);
                            progressIndicator.setMaxSize(150, 150);
                            progressIndicator.setTooltip(new Tooltip("Double click here to cancel the task."));
                            progressIndicator.setOnMouseClicked((event) -> {
                                if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
                                    t.cancel(true);
                                }
                            });
                            Scene scene = new Scene(progressIndicator, Color.TRANSPARENT);
                            stage.setScene(scene);
                            stage.setHeight(100);
                            stage.setWidth(100);
                            FXUtils.centerStageOnNode(node, stage);
                        }
                )
        );

        timeline.setAutoReverse(false);
        timeline.setCycleCount(1);

        // Hiding the stage is what ends the showAndWait below.
        t.onComplete(() -> stage.hide());
        execute(t);
        timeline.play();
       

        // Captured before the modal stage takes focus, so focus can be given back afterwards.
        Node focused = FXUtils.findFocused(node);

        stage.showAndWait();

        // Stops the pending keyframe, so a task that finished within the second never builds the
        // indicator.
        timeline.stop();

        if (focused != null) {
            // Deferred with runLater, after the modal stage has been hidden.
            Platform.runLater(() -> {
                focused.requestFocus();
            });
        }

    }

    /**
     * Call the specified Callable in a background thread, blocking input to
     * the node's window until it completes.
     *
     * @param <T>
     * @param node
     * @param call
     * @return
     */
    public <T> T executeAndWait(Node node, Callable<T> call) {
        // Outcomes are checked in order. A failure is reported through FxExceptions and rethrown
        // wrapped in a RuntimeException. Otherwise a cancel, such as the double click, becomes a
        // CancellationException. Otherwise the task's value is returned.
        MTask<T> t = new MTask<>(call);
        executeAndWait(node, (MTask<?>) t);
        if (t.getException() != null) {
            FxExceptions.exceptionThrown(t.getException());
            throw new RuntimeException(t.getException());
        } else if (t.isCancelled()) {
            throw new CancellationException("User canceled the task");
        }
        return t.getValue();
    }

    /**
     * Call the specified BackgroundTask in a background thread, blocking input
     * to the node's window until it completes.
     *
     * @param <T>
     * @param node
     * @param call
     * @return
     */
    public <T> T executeAndWait(Node node, BackgroundTask<T> call) {
        // Same outcome handling as the Callable overload.
        MTask<T> t = new MTask<>(call);
        executeAndWait(node, (MTask<?>) t);
        if (t.getException() != null) {
            FxExceptions.exceptionThrown(t.getException());
            throw new RuntimeException(t.getException());
        } else if (t.isCancelled()) {
            throw new CancellationException("User canceled the task");
        }
        return t.getValue();
    }

    /**
     * Call the specified Callable In a background thread.
     *
     * @param <T>
     * @param context
     * @param call
     * @return
     */
    public <T> T callAndWait(ViewContextBase context, Callable<T> call) throws Exception {
        // Blocks input on the window of the context's root node.
        return callAndWait(context.getRootNode(), call);
    }

    /**
     * Call the specified Callable In a background thread.
     *
     * @param <T>
     * @param node
     * @param call
     * @return
     */
    public <T> T callAndWait(Node node, Callable<T> call) throws Exception {
        // Unlike executeAndWait, failures are not reported here: an Exception is rethrown
        // unchanged so callers can catch its own type, and any other Throwable is wrapped in an
        // ExecutionException.
        MTask<T> t = new MTask<>(call);
        executeAndWait(node, (MTask<?>) t);

        if (t.getException() != null) {
            Throwable e = t.getException();
            if (e instanceof Exception) {
                throw (Exception) e;
            } else {
                throw new ExecutionException(t.getException());
            }
        } else if (t.isCancelled()) {
            throw new CancellationException("User canceled the task");
        }
        return t.getValue();
    }

}
