/*
 * Checks how background work is run and reported in the JavaFX layer. Each test calls executor(),
 * which starts the FX toolkit and the shared thread pool. The tests then check which thread each
 * stage runs on, how progress is reported and how a node is disabled while work runs. They also
 * check that cancellation and thrown exceptions reach a task's future, that chained links switch
 * between pool and UI threads and can stop early, and that statement tasks run SQL against the
 * test database.
 */
package uk.wellarix.mediamagic.fx.concurrent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.concurrent.ThreadPool;
import uk.wellarix.mediamagic.fx.FxToolkit;

class ConcurrentTest {

    /**
     * Setup used by every test. The pool is started only when it is not already running, so
     * calling this from several tests in one JVM does not start it twice. Each call returns a new
     * MExecutor.
     */
    private static MExecutor executor() {
        FxToolkit.start();
        if (!ThreadPool.isRunning()) {
            ThreadPool.startup();
        }
        return new MExecutor();
    }

    @Test
    void executorRunsInTheBackgroundDisablesTheNodeAndReportsProgress() throws Exception {
        MExecutor ex = executor();
        // The first stage runs on a pool thread and thenApplyUI runs the second on the FX thread,
        // so the joined tag must read bg>ui.
        String where = ex.call(() -> Platform.isFxApplicationThread() ? "ui" : "bg")
                .thenApplyUI(s -> s + (Platform.isFxApplicationThread() ? ">ui" : ">bg")).get(10, SECONDS);
        assertEquals("bg>ui", where);

        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch stepped = new CountDownLatch(1);
        // Both the button and the runAndDisable call are made on the FX thread. The task blocks on
        // release, so the disabled state can be observed while it is still running.
        Button b = FxToolkit.call(Button::new);
        MFuture<Integer> f = FxToolkit.call(() -> ex.runAndDisable(b, p -> {
            release.await(10, SECONDS);
            return 7;
        }));
        // Progress arithmetic: with 4 steps, two step() calls complete 2/4 = 0.5. Then
        // updateProgress(1, 2) adds half of the third step's quarter, 0.125, which gives the 0.625
        // checked below.
        FTask<Void> steps = new FTask<>(p -> {
            Progress.ProgressBase pb = (Progress.ProgressBase) p;
            pb.setSteps(4);
            pb.step();
            pb.step();
            pb.getInterfaceForStep().updateProgress(1, 2);
            stepped.countDown();
            release.await(10, SECONDS);
            return null;
        });
        ex.execute(steps);
        // Wait until the steps are recorded, then flush pending FX-thread work so the button state
        // and progress read below are current.
        assertTrue(stepped.await(10, SECONDS));
        FxToolkit.flush();
        assertTrue(b.isDisabled());
        assertEquals(0.625, FxToolkit.call(steps::getProgress), 1e-9, "half of the third of four steps");
        // Opening the latch lets both tasks finish. The callback's 7 becomes the future's value,
        // and the button is enabled again after the flush.
        release.countDown();
        assertEquals(7, f.get(10, SECONDS));
        FxToolkit.flush();
        assertFalse(b.isDisabled());

        // A checked exception thrown by the task body reaches the caller as the cause of the
        // ExecutionException from the task's future.
        FTask<Void> failing = new FTask<>(() -> {
            throw new IOException("disk full");
        });
        ThreadPool.execute(failing);
        ExecutionException e = assertThrows(ExecutionException.class, () -> failing.getFuture().get(10, SECONDS));
        assertEquals("disk full", e.getCause().getMessage());
    }

    @Test
    void cancelledTaskCompletesItsFuture() throws Exception {
        executor();
        CountDownLatch started = new CountDownLatch(1);
        // The body polls isCancelled every 10 ms, so it can only end after cancel. The started
        // latch makes sure the cancel arrives while the body is running.
        FTask<Void> t = new FTask<>(p -> {
            started.countDown();
            while (!p.isCancelled()) {
                Thread.sleep(10);
            }
            return null;
        });
        ThreadPool.execute(t);
        assertTrue(started.await(10, SECONDS));
        // Cancel is called on the FX thread. The future must then fail with CancellationException
        // instead of returning the body's null.
        FxToolkit.call(t::cancel);
        assertThrows(CancellationException.class, () -> t.getFuture().get(10, SECONDS));
    }

    @Test
    void chainTaskRunsEachLinkOnItsThreadAndStopsWhenAsked() throws Exception {
        MExecutor ex = executor();
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        // 20 is produced on a pool thread, plus 1 on the UI thread gives 21, the uiFunc passes it
        // through because nothing is cancelled, and the last link doubles it to 42. A -1 at any
        // point would reveal the wrong thread or a cancellation.
        ChainTask<Integer> chain = new ChainTask<>()
                .thread(() -> 20)
                .getOnUI(x -> Platform.isFxApplicationThread() ? x + 1 : -1)
                .uiFunc((p, x) -> p.isCancelled() ? -1 : x)
                .thread((Integer x) -> x * 2);
        assertEquals(42, ex.call(chain).get(10, SECONDS));

        // stopIf sees 0 and ends the chain. The next link, which would divide by zero, never runs,
        // and the chain's result is null.
        ChainTask<Integer> stopped = new ChainTask<>()
                .thread(() -> 0)
                .stopIf(x -> x == 0)
                .thread((Integer x) -> {
                    ran.add("after stop");
                    return 1 / x;
                });
        assertNull(ex.call(stopped).get(10, SECONDS));
        assertTrue(ran.isEmpty());
    }

    @Test
    void statementTasksRunOnThePooledConnection() throws Exception {
        TestDatabase.start();
        MExecutor ex = executor();
        // withStatement passes the callback a statement and runs it through the executor. SELECT 6
        // * 7 returns one row holding 42.
        int v = ex.withStatement(st -> {
            try (ResultSet rs = st.executeQuery("SELECT 6 * 7")) {
                rs.next();
                return rs.getInt(1);
            }
        }).get(10, SECONDS);
        assertEquals(42, v);
    }
}
