package uk.wellarix.mediamagic.common.util;

import java.io.File;
import java.lang.ref.Cleaner;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * Deletes a file once its File object is no longer reachable, instead of keeping it until the JVM exits.
 */
public class ObjectCleanup {
    private static final Logger log = MLogger.log(ObjectCleanup.class);

    private static final Cleaner CLEANER = Cleaner.create();

    public static void cleanup(final File file) {
        final String path = file.getPath();
        // The action captures only the path, never file; a reference to file would keep it
        // reachable, and the action would never run.
        CLEANER.register(file, () -> {
            // Runs on the Cleaner's thread, and a failed delete goes unreported.
            if (new File(path).delete()) {
                log.debug("Deleted {}", path);
            }
        });
    }
}
