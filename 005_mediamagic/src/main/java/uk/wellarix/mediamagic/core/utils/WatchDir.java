/*
 * Registers a directory, or with recursive its whole tree, with the default WatchService for
 * create and modify events, then in processEvents turns each event into a File for a consumer the
 * caller supplies. The keys map is shared by the registration methods and the event loop. It maps
 * each WatchKey to the directory that key watches, so that relative event paths can be resolved.
 * It also decides when the loop ends, because keys that are no longer valid are removed from it.
 */
package uk.wellarix.mediamagic.core.utils;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * Watches a directory (and optionally its sub directories) and reports the files created or changed in it.
 */
public class WatchDir {
    private static final Logger log = MLogger.log(WatchDir.class);

    private final WatchService watcher;
    /**
     * One entry per registered directory; once it is empty, processEvents returns.
     */
    private final Map<WatchKey, Path> keys = new HashMap<>();
    private final boolean recursive;

    public WatchDir(Path dir, boolean recursive) throws IOException {
        this.watcher = FileSystems.getDefault().newWatchService();
        this.recursive = recursive;
        if (recursive) {
            registerAll(dir);
        } else {
            register(dir);
        }
    }

    private void register(Path dir) throws IOException {
        // Only creations and modifications are requested, so deletions never reach the consumer.
        WatchKey key = dir.register(watcher, ENTRY_CREATE, ENTRY_MODIFY);
        keys.put(key, dir);
    }

    private void registerAll(Path start) throws IOException {
        // preVisitDirectory runs for start and for each subdirectory before that subdirectory's
        // contents, so every directory in the tree gets its own key; plain files are visited but
        // ignored.
        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                register(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Blocks, passing each file created or modified to consumer, until no watched directory is left or the thread is interrupted.
     */
    public void processEvents(Consumer<File> consumer) {
        while (!keys.isEmpty()) {
            WatchKey key;
            try {
                key = watcher.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            // A key missing from the map is skipped without reset, so it is not queued again.
            Path dir = keys.get(key);
            if (dir == null) {
                log.warn("WatchKey not recognized");
                continue;
            }

            for (WatchEvent<?> event : key.pollEvents()) {
                // OVERFLOW means events were lost and carries no file name, so it is skipped.
                if (event.kind() == OVERFLOW) {
                    continue;
                }
                // The event context is a path relative to the watched directory, e.g. dir /media
                // with context a.jpg gives /media/a.jpg.
                Path child = dir.resolve((Path) event.context());

                // A new subdirectory is registered at once, or files created in it would go
                // unseen; NOFOLLOW_LINKS keeps a symlink to a directory from being walked. The
                // directory itself is still passed to the consumer below.
                if (recursive && event.kind() == ENTRY_CREATE && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                    try {
                        registerAll(child);
                    } catch (IOException e) {
                        log.error("While watching " + child, e);
                    }
                }
                consumer.accept(child.toFile());
            }

            // reset queues the key again for further events; it returns false once the key is
            // invalid, e.g. when its directory is gone, and that key is then dropped.
            if (!key.reset()) {
                keys.remove(key);
            }
        }
    }
}
