/*
 * Runs application tasks on two static executors: a general pool, and a single-thread pool for
 * tasks submitted through executeFast. Each executor is fed by its own queue of up to 500 tasks.
 * startup must be called once before execute, executeFast, isIdle or shutdown, because the
 * executors are null until then. A second call to startup throws.
 */
package uk.wellarix.mediamagic.concurrent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import uk.wellarix.mediamagic.debug.MLogger;

public class ThreadPool {
  
  private static final int poolSize = 2;
  private static final int maxPoolSize = 10;
  private static final long keepAliveTime = 10;
  
  private static ThreadPoolExecutor threadPool = null;
  private static ThreadPoolExecutor threadPoolHP = null;
  /**
   * ThreadPoolExecutor adds threads beyond the two core ones only when this queue is full. Once
   * the queue is full and ten threads are busy, it rejects tasks with RejectedExecutionException.
   */
  private static final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(500);
  private static final BlockingQueue<Runnable> queueHP = new LinkedBlockingQueue<Runnable>(500);
  public static final List<WeakReference<Runnable>> outstandTasks = Collections.synchronizedList(new ArrayList<WeakReference<Runnable>>());
  
  public static boolean isRunning() {
    return threadPool != null;
  }

  public static void startup() {
    if (threadPool != null) {
      throw new IllegalStateException("Concurrent system is already running.");
    }
    threadPool = new ThreadPoolExecutor(poolSize, 
        maxPoolSize, 
        keepAliveTime, 
        TimeUnit.SECONDS, 
        queue);
    
    threadPoolHP = new ThreadPoolExecutor(1, 
        1, 
        keepAliveTime, 
        TimeUnit.SECONDS, 
        queueHP);
  }
  
  public static boolean isIdle() {
    
    if (!queue.isEmpty()) return false;
    if (!queueHP.isEmpty()) return false;
    // getActiveCount is approximate, so the result is a hint rather than a guarantee.
    if (threadPool.getActiveCount() > 0) return false;
    if (threadPoolHP.getActiveCount() > 0) return false;
    return true;
  }
  
  public static void shutdown() {
    try {
      threadPool.shutdown();
      threadPoolHP.shutdown();
      // Only the general pool is waited for and then forced; the fast pool is forced only when the
      // wait is interrupted.
      threadPool.awaitTermination(keepAliveTime, TimeUnit.SECONDS);
      if (!threadPool.isTerminated()) {
        threadPool.shutdownNow();
      }
    }
    catch (InterruptedException e) {
      threadPool.shutdownNow();
      threadPoolHP.shutdownNow();
    }
  }

  public static void shutdownGracefully() {
    threadPool.shutdown();
  }
  
  public static void execute(Runnable command) {
    threadPool.execute(command);
  }

  public static void executeFast(Runnable command) {
    threadPoolHP.execute(command);
  }
  
  public static void throwException(Object reporter, Throwable e) {
    MLogger.log(ThreadPool.class).log(Level.SEVERE, e.getMessage(), e);
  }
}
