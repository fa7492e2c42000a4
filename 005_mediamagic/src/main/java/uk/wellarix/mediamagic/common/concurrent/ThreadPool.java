/*
 * Owns two process-wide executors: a general pool behind execute, and a single-thread pool behind
 * executeFast. Each has its own queue, so fast tasks never wait behind the general backlog.
 * startup must run before any other method, because the executors are created there and the other
 * methods dereference them. shutdown stops both pools, waiting a bounded time before forcing
 * termination.
 */
package uk.wellarix.mediamagic.common.concurrent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class ThreadPool {


    private final static Logger log               = MLogger.log(ThreadPool.class);
    private final static int  poolSize         = 2;
    private final static int  maxPoolSize      = 10;       // max of 10 threads
    private final static long keepAliveTime    = 10;      // timeout to 10 secs
    private static ThreadPoolExecutor   threadPool     = null;
    private static ThreadPoolExecutor   threadPoolHP= null;
    /**
     * Bounded at 500. The general pool keeps 2 threads while this queue has room and grows toward
     * 10 only once it is full; beyond that, execute throws RejectedExecutionException.
     */
    private   static final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(500);
    private   static final BlockingQueue<Runnable> queueHP = new LinkedBlockingQueue<Runnable>(500);
    public    static final List<WeakReference<Runnable>> outstandTasks = Collections.synchronizedList(new ArrayList<WeakReference<Runnable>>());

    public static boolean isRunning() {
        return threadPool != null;
    }

    public static void startup() {
        // A second startup is rejected instead of replacing pools that may still hold tasks.
        if (threadPool != null) throw new IllegalStateException("Concurrent system is already running.");
        threadPool = new ThreadPoolExecutor(poolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, queue);
        threadPoolHP = new ThreadPoolExecutor(1, 1, keepAliveTime, TimeUnit.SECONDS, queueHP);
    }

    public static boolean isIdle() {
        if (queue.isEmpty() == false) return false;
        if (queueHP.isEmpty() == false) return false;
        if (threadPool.getActiveCount() > 0) return false;
        if (threadPoolHP.getActiveCount() > 0) return false;

        return true;
    }


    public static void shutdown() {
        try {
            threadPool.shutdown();
            threadPoolHP.shutdown();
            // Waits up to 10 s for each pool in turn, so up to 20 s in total, before interrupting
            // whatever is still running.
            threadPool.awaitTermination(keepAliveTime, TimeUnit.SECONDS);
            threadPoolHP.awaitTermination(keepAliveTime, TimeUnit.SECONDS);
            if (threadPool.isTerminated() == false) threadPool.shutdownNow();
            if (threadPoolHP.isTerminated() == false) threadPoolHP.shutdownNow();
        } catch (InterruptedException ie) {
            threadPool.shutdownNow();
            threadPoolHP.shutdownNow();
        }
    }

    /**
     * Stops accepting new work and returns at once; tasks already queued still run.
     */
    public static void shutdownGracefully() {
        threadPool.shutdown();
        threadPoolHP.shutdown();
    }

    public static void execute(Runnable command) {
        threadPool.execute(command);
    }

    public static void executeFast(Runnable command) {
        threadPoolHP.execute(command);
    }


    public static void throwException(Object reporter, Throwable th) {
        log.error(th.getMessage(), th);
    }

}
