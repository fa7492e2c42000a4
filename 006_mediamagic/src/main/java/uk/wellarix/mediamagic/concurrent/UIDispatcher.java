/*
 * Hands runnables to a pluggable Runner when one is set, and otherwise queues them on the Swing
 * event dispatch thread.
 */
package uk.wellarix.mediamagic.concurrent;

import javax.swing.SwingUtilities;

public class UIDispatcher {
  private static Runner runner = null;
  public static void setRunner(Runner runner) {
    UIDispatcher.runner = runner;
  }
  public final static void invokeLater(final Runnable r) {
    if (runner == null) {
      SwingUtilities.invokeLater(r);
    }
    else {
      runner.run(r);
    }
  }
  public interface Runner {
    public void run(Runnable r);
  }
}
