package uk.wellarix.mediamagic.fx;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the JavaFX toolkit once per JVM and runs work on the FX thread, for fx tests. */
public final class FxToolkit {

    private static boolean started;

    private FxToolkit() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            // startup throws IllegalStateException when the toolkit is already running, for
            // example when started outside this class.
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // Toolkit already initialized
        }
        // Without this, closing a test's last window would end the toolkit for the following
        // tests.
        Platform.setImplicitExit(false);
        started = true;
    }

    /** Runs the callable on the FX thread and returns its result (10 s at most). */
    public static <T> T call(Callable<T> c) throws Exception {
        start();
        // Called on the FX thread itself, the task cannot run before the caller returns, so get
        // times out after 10 s.
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The cause is unwrapped so assertion failures and exceptions reach the test as
            // thrown. A thrown Error stays wrapped.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Waits until the events queued on the FX thread so far have run. */
    public static void flush() throws Exception {
        // runLater runs in order, so once this no-op has run, everything queued before it has run
        // too.
        call(() -> null);
    }
}
