/*
 * A BackgroundTask without a result: call ignores the progress, runs run and returns null.
 */
package uk.wellarix.mediamagic.fx.concurrent.function;

import uk.wellarix.mediamagic.fx.concurrent.Progress;

public interface BgRunnable extends BackgroundTask<Void>{

   public default Void call(Progress progress) throws Exception{
      run();
      return null;
   }

   public void run() throws Exception;

}
