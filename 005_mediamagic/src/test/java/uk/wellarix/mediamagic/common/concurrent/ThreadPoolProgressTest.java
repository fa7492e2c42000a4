/*
 * Exercises the shared thread pool and the progress-reporting helpers. A Recorder subclass of the
 * progress base class turns each progress, message and print call into a string, so the tests can
 * compare the exact sequence produced by stream instrumentation, step counting, level mapping and
 * cancellation. The first test starts the pool only if needed and then depends on a second startup
 * being rejected, so pool state is shared with anything else in the same JVM. The console and
 * logger instruments are checked by capturing System.out and attaching a java.util.logging
 * handler, and both are restored in finally blocks.
 */
package uk.wellarix.mediamagic.common.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ThreadPoolProgressTest {

    /** Records what a task reports. */
    static class Recorder extends IProgress.IProgressBase {
        final List<String> events = new ArrayList<>();
        /**
         * Set directly by the test thread and read by isCancelled from whatever thread checks it,
         * so it is volatile rather than guarded by the lock.
         */
        volatile boolean cancelled;

        @Override
        public synchronized void updateProgress(long workDone, long max) {
            events.add(workDone + "/" + max);
        }

        @Override
        public synchronized void updateMessage(String fmt, Object... args) {
            events.add(fmt);
        }

        @Override
        public synchronized void print(Level level, String fmt, Object... args) {
            // Level and format are joined with a space, so a WARNING print of "x" is recorded as
            // "WARNING x".
            events.add(level + " " + fmt);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        synchronized String last() {
            // Throws IndexOutOfBoundsException when nothing has been recorded yet.
            return events.get(events.size() - 1);
        }
    }

    @Test
    void poolRunsWorkThatReportsProgress() throws Exception {
        // The pool may already be running from another test, so startup is called only when it is
        // not.
        if (!ThreadPool.isRunning()) {
            ThreadPool.startup();
        }
        // A second startup on a running pool must fail with IllegalStateException.
        assertThrows(IllegalStateException.class, ThreadPool::startup);
        Recorder progress = new Recorder();
        CompletableFuture<String> done = new CompletableFuture<>();
        ThreadPool.execute(() -> {
            // Wraps a 4096-byte stream with a declared total of 4096 and a message label, so reads
            // report bytes done against that total.
            try (InputStream in = new InputStreamInstrument(new ByteArrayInputStream(new byte[4096]), 4096, progress, "Loading")) {
                in.readNBytes(1024);
                progress.setSteps(2);
                progress.step();
                in.readAllBytes();
                progress.done();
                done.complete(Thread.currentThread().getName());
            } catch (Exception e) {
                done.completeExceptionally(e);
            }
        });
        CompletableFuture<String> fast = new CompletableFuture<>();
        ThreadPool.executeFast(() -> fast.complete(Thread.currentThread().getName()));

        // Both tasks must have run on a pool thread, so their recorded thread names differ from
        // the caller's.
        assertFalse(done.get(10, TimeUnit.SECONDS).equals(Thread.currentThread().getName()));
        assertFalse(fast.get(10, TimeUnit.SECONDS).equals(Thread.currentThread().getName()));
        synchronized (progress) {
            // Expected trace: the first read reports 1024/4096, setSteps(2) reports 0/2, step
            // moves to 1/2, reading the rest reports only -1/1, and done reports 2/2, the
            // Complete. message and 1/1. The list is read under the recorder's lock, the same one
            // its writers take.
            assertEquals(List.of("1024/4096", "0/2", "1/2", "-1/1", "2/2", "Complete.", "1/1"), progress.events);
        }
        // Polls up to 100 times at 50 ms, about five seconds, for the pool to report idle once
        // both tasks have finished.
        for (int i = 0; i < 100 && !ThreadPool.isIdle(); i++) {
            Thread.sleep(50);
        }
        assertTrue(ThreadPool.isIdle());
    }

    @Test
    void progressRulesAndCancellation() throws Exception {
        Recorder p = new Recorder();
        // A step count of zero is raised to one.
        p.setSteps(0);
        assertEquals(1, p.getSteps());
        // printf takes the level from the bracketed tag, so a [WARN] prefix is recorded as WARNING
        // with the argument already substituted.
        p.printf("[WARN] disk %s full", "C:");
        assertEquals("WARNING [WARN] disk C: full", p.last());
        // A java.util.logging SEVERE level maps to ERROR, and an [ERROR] tag is put in front of
        // the text.
        p.print(java.util.logging.Level.SEVERE, "failed");
        assertEquals("ERROR [ERROR] failed", p.last());

        // The sub-step forwards messages to its parent and sees the parent's cancellation, so
        // setting the flag on p makes the child's check throw.
        IProgress sub = p.subStep();
        sub.updateMessage("Inner");
        assertEquals("Inner", p.last());
        p.cancelled = true;
        assertThrows(CancellationException.class, sub::cancellationCheck);

        // With the progress already cancelled, the read fails with InterruptedIOException whose
        // bytesTransferred reports the 100 bytes read before the check.
        InputStreamInstrument in = new InputStreamInstrument(new ByteArrayInputStream(new byte[4096]), 4096, p);
        InterruptedIOException stop = assertThrows(InterruptedIOException.class, () -> in.read(new byte[100]));
        assertEquals(100, stop.bytesTransferred);
    }

    @Test
    void streamReportsSpeedAfterAQuarterSecond() throws Exception {
        Recorder p = new Recorder();
        // No total is passed, yet the first event expects 8192 as the maximum, the size of the
        // wrapped buffer.
        InputStreamInstrument in = new InputStreamInstrument(new ByteArrayInputStream(new byte[8192]), p);
        in.setMessagePrefix("Copying");
        // Sleeping past a quarter second lets the next read produce a speed message. The pattern
        // expects the prefix, the kilobytes read, a rate in B/s or KB/s and a time-to-go estimate.
        Thread.sleep(300);
        in.read(new byte[2048]);
        assertEquals("2048/8192", p.events.get(0));
        assertTrue(p.last().matches("Copying 2 KB @ +[\\d,]+ K?B/s, time to go .+"), p.last());
    }

    @Test
    void consoleAndLoggerInstruments() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Redirects stdout into an autoflushing buffer so ConsoleInstrument output can be
        // compared. The original stream is put back in finally even if an instrument call throws.
        System.setOut(new PrintStream(out, true));
        try {
            ConsoleInstrument console = new ConsoleInstrument();
            console.updateMessage("Copying {0}", "a.txt");
            console.updateMessage("Please wait...");
            console.print(IProgress.Level.INFO, "{0} rows", 3);
        } finally {
            System.setOut(stdout);
        }
        // Only the first message and the print appear; the second updateMessage prints no line.
        // Messages are tagged [MESSAGE] and prints [PRINTF], each with its own padding, and
        // carriage returns are stripped so the check holds with either line separator.
        assertEquals("[MESSAGE]  Copying a.txt\n[PRINTF]    3 rows\n", out.toString().replace("\r", ""));

        List<String> logged = new ArrayList<>();
        // The SLF4J logger of the same name is expected to reach this java.util.logging logger, so
        // a handler added here sees what LoggerInstrument logs.
        java.util.logging.Logger jul = java.util.logging.Logger.getLogger("test.progress");
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                logged.add(r.getLevel() + " " + r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        jul.addHandler(handler);
        try {
            LoggerInstrument li = new LoggerInstrument("import", LoggerFactory.getLogger("test.progress"));
            li.print(IProgress.Level.ERROR, "bad {0}", "row");
            li.print(IProgress.Level.WARNING, "odd {0}", "row");
            li.updateMessage("Step {0}", 2);
            assertFalse(li.isCancelled());
            li.cancel(true);
            assertThrows(CancellationException.class, li::cancellationCheck);
        } finally {
            jul.removeHandler(handler);
        }
        // ERROR and WARNING prints map to SEVERE and WARNING, a message is logged at INFO with a
        // [MESSAGE] tag, and cancel logs a SEVERE line naming the instrument's label.
        assertEquals(List.of("SEVERE bad row", "WARNING odd row", "INFO [MESSAGE]    Step 2 ", "SEVERE Task canceled import"),
                logged);
    }
}
