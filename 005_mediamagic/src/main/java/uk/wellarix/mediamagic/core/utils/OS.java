/*
 * Works out once, when the enum class loads, which operating system the JVM runs on, and from that
 * the user's home and cache folders, which it holds in static fields.
 */
package uk.wellarix.mediamagic.core.utils;

import java.io.File;

/**
 * The operating system this JVM runs on, and its standard folders.
 */
public enum OS {
    linux, mac, win, other;

    /**
     * Static fields are set in order of declaration, so current must come before CACHE, whose
     * cacheDir switches on it; declared after CACHE, it would still be null there and the switch
     * would throw.
     */
    public static final OS current = detect(System.getProperty("os.name", ""));

    public static final File HOME_DIR = new File(System.getProperty("user.home"));

    /**
     * The user's cache folder: ~/Library/Caches on macOS, %LOCALAPPDATA% on Windows, $XDG_CACHE_HOME or ~/.cache elsewhere.
     */
    public static final File CACHE = cacheDir();

    private static OS detect(String name) {
        String n = name.toLowerCase();
        // The first test that hits wins, and an empty or unknown name falls through to other.
        if (n.contains("win")) {
            return win;
        }
        if (n.contains("mac") || n.contains("darwin")) {
            return mac;
        }
        if (n.contains("nux") || n.contains("nix")) {
            return linux;
        }
        return other;
    }

    private static File cacheDir() {
        switch (current) {
            case mac:
                return new File(HOME_DIR, "Library/Caches");
            case win: {
                String localAppData = System.getenv("LOCALAPPDATA");
                // An unset LOCALAPPDATA falls back to the home folder itself, not to a folder
                // inside it.
                return localAppData != null ? new File(localAppData) : HOME_DIR;
            }
            default: {
                String xdg = System.getenv("XDG_CACHE_HOME");
                // An empty XDG_CACHE_HOME counts as unset; both linux and other take this branch.
                return xdg != null && !xdg.isEmpty() ? new File(xdg) : new File(HOME_DIR, ".cache");
            }
        }
    }
}
