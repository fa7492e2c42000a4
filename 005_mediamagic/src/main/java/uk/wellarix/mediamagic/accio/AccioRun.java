/*
 * Delegates straight to AccioFx.main, passing along the command-line arguments.
 */
package uk.wellarix.mediamagic.accio;

public class AccioRun {
    public static void main(String[] args) throws Exception {
        AccioFx.main(args);
    }
}
