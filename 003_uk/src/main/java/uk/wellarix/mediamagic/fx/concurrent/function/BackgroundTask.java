/*
 * A job that gets a Progress and returns a result; then feeds that result to a BgFunction using
 * the same Progress, and ofCallable wraps a Callable that ignores progress.
 */
package uk.wellarix.mediamagic.fx.concurrent.function;

import java.util.concurrent.Callable;

import uk.wellarix.mediamagic.fx.concurrent.Progress;

public interface BackgroundTask<T> {

   public T call(Progress progress) throws Exception;

   public default <R> BackgroundTask<R> then(BgFunction<T,R> function){
      return (p) -> function.apply(call(p));
   }

   static <R> BackgroundTask<R> ofCallable(Callable<R> callable){
      return (p) -> callable.call();
   }

}
