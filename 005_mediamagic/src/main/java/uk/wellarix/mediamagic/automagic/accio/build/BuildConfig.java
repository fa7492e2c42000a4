package uk.wellarix.mediamagic.automagic.accio.build;

/**
 * Application version and name.
 */
public final class BuildConfig {
    public static final String VERSION = "4.1";
    public static final String NAME = "Accio";

    private BuildConfig() {
    }
}
