/*
 * A function that may throw, with compose to run another step first and bind to lift it into a
 * Function that returns a CompletableFuture.
 */
package uk.wellarix.mediamagic.fx.concurrent.function;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

@FunctionalInterface
public interface BgFunction<T,R> {

   public R apply(T param) throws Exception;

   /**
    * The Callable runs first and its result feeds apply, giving a no-argument BgSupplier.
    */
   public default BgSupplier<R> compose(Callable<T> get) {
      return () -> apply(get.call());
   }

   public default <S> BgFunction<S,R> compose(BgFunction<S,T> get) {
	   return (s) -> apply(get.apply(s));
   }

   static <T,U> Function<T, CompletableFuture<U>> bind(BgFunction<T,U> func){
	   return (t) -> {
		   try {
			   return CompletableFuture.completedFuture(func.apply(t));
		   } catch(Throwable e) {
			   CompletableFuture<U> f = new CompletableFuture<>();
			   f.completeExceptionally(e);
			   return f;
		   }
	   };
   }

}
