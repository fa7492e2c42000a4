/*
 * A no-argument job that may throw; as a BackgroundTask it ignores the Progress, and bind lifts it
 * into a Supplier of CompletableFuture.
 */
package uk.wellarix.mediamagic.fx.concurrent.function;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import uk.wellarix.mediamagic.fx.concurrent.Progress;

public interface BgSupplier<T> extends BackgroundTask<T>{

   public T call() throws Exception;

   public default T call(Progress progress) throws Exception{
	   return call();
   }

   /**
    * Runs the job at once on the calling thread, so the future is already complete, normally or
    * exceptionally, when it is returned.
    */
   public static <U> Supplier<CompletableFuture<U>> bind(BgSupplier<U> f) {
	   return () -> {
		   try {
			   return CompletableFuture.completedFuture(f.call());
		   } catch (Throwable e) {
			   CompletableFuture<U> c = new CompletableFuture<>();
			   c.completeExceptionally(e);
			   return c;
		   }
	   };
   }
}
