/*
 * A function that is also given a Progress; of adapts a plain BgFunction by applying it to the
 * param and dropping the progress.
 */
package uk.wellarix.mediamagic.fx.concurrent.function;

import uk.wellarix.mediamagic.fx.concurrent.Progress;

public interface BgLongFunction<T,R> {

   public R apply(Progress progress, T param) throws Exception;

   static <T,R> BgLongFunction<T,R> of(BgFunction<T,R> function){
      return (t, p) -> function.apply(p);
   }

}
