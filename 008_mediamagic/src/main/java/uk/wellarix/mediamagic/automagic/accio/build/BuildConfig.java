package uk.wellarix.mediamagic.automagic.accio.build;

public final class BuildConfig {

    private BuildConfig() {
    }
    public static final String VERSION = "3.12";
    public static final String NAME = "Accio";
}
