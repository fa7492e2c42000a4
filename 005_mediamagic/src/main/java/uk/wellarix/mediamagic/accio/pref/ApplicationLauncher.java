package uk.wellarix.mediamagic.accio.pref;

/**
 * Starts and stops the application described by a {@link Configuration}.
 */
public interface ApplicationLauncher {

    /**
     * Starts the application that this launcher's configuration describes.
     */
    void start();

    /**
     * Ends what start() began.
     */
    void stop();
}
