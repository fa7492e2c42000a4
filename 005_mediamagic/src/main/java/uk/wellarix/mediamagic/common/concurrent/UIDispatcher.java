/*
 * Routes runnables to an installed Runner, or to the Swing event queue while none is set, so UI
 * work can be redirected.
 */
package uk.wellarix.mediamagic.common.concurrent;

import javax.swing.SwingUtilities;

public class UIDispatcher {

    private static Runner runner = null;


    public static void setRunner(Runner runner) {
        UIDispatcher.runner = runner;
    }
    public static final void invokeLater(Runnable r) {
        if(runner == null) SwingUtilities.invokeLater(r);
        else runner.run(r);
    }

    public static interface Runner {
        public void run(Runnable r);
    }
}
