/*
 * A consumer that may throw; bind makes it a Function returning an already completed
 * CompletableFuture, so any Throwable, Errors included, becomes an exceptional completion instead
 * of a throw.
 */
package uk.wellarix.mediamagic.fx.concurrent.function;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public interface BgConsumer<T> {

   public void consume(T param) throws Exception;

   static <T> Function<T, CompletableFuture<Void>> bind(BgConsumer<T> cons){
      return (t) -> {
         try {
            cons.consume(t);
            return CompletableFuture.completedFuture(null);
         } catch(Throwable c) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(c);
            return f;
         }
      };

   }
}
