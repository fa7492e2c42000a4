package uk.wellarix.mediamagic.accio.jnlplauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.nativelauncher.MagicBootLoader;
import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * Downloads the jars named by a JNLP file into the cache and runs the application in a new JVM.
 */
public class JnlpBootLoader extends MagicBootLoader {

    public static final Logger log = MLogger.log(JnlpBootLoader.class);

    private final String jnlpUrl;
    private final String args;
    private final File cacheDir;

    private String stdinData;
    private Process process;

    /**
     * @param id      the profile id, names the cache folder
     * @param jnlpUrl the jnlp file
     * @param args    extra application arguments, may be null
     */
    public JnlpBootLoader(String id, String jnlpUrl, String args) {
        super(id, null, null);
        this.jnlpUrl = jnlpUrl;
        this.args = args;
        // The id is escaped to make it usable as a folder name.
        this.cacheDir = new File(AccioFx.CACHE_DIR, Files.escape(id));
    }

    /**
     * @param stdinData a line written to the standard input of the application once it has started
     */
    public synchronized void setStdinData(String stdinData) {
        this.stdinData = stdinData;
    }

    /**
     * Stops the application if it is running.
     */
    public synchronized void kill() {
        if (process != null && process.isAlive()) {
            log.error("Stopping application");
            process.destroy();
        }
    }

    public void process() {
        process(() -> {
        });
    }

    /**
     * Shows the download progress, then downloads and starts the application. Must be called on the FX thread.
     *
     * @param onDone run when the application has ended or could not be started
     */
    public void process(Runnable onDone) {
        log.info("Cache dir: {}", cacheDir);
        AccioFx app = AccioFx.getApplication();
        Stage preloader = showPreloader(app);

        final IProgress progress = createProgress();
        // The setting is read here, on the calling FX thread, before the worker starts.
        final boolean verify = app.getVerifySignitures();

        Thread startThread = new Thread(() -> {
            try {
                JnlpConfigFile configFile = new JnlpConfigFile(cacheDir, new URI(jnlpUrl));
                configFile.setVerifySignitures(verify);
                configFile.syncConfiguration(progress);

                // The splash screen is known only after the configuration has been synced.
                Platform.runLater(() -> {
                    setSplashScreen(configFile.getSplashScreen());
                    preloader.sizeToScene();
                });

                File argsFile = configFile.syncResources(progress, args);
                List<String> command = new ArrayList<>();
                command.add(MagicBootLoader.getJavaBinary());
                // The java launcher reads its options from the "@" argument file, which keeps the
                // command line short.
                command.add("@" + argsFile.getAbsolutePath());

                Platform.runLater(preloader::hide);

                log.error("COMMAND: {}", command.stream().collect(Collectors.joining(" ")));
                ProcessBuilder pb = new ProcessBuilder();
                pb.command(command);
                pb.directory(AccioFx.CACHE_DIR);
                // Stderr is merged into stdout, so the single reader below sees all of the output.
                pb.redirectErrorStream(true);
                Process p;
                String stdin;
                // Starting and publishing under the lock lets kill see the process. It also reads
                // stdinData under the same lock as setStdinData.
                synchronized (this) {
                    p = pb.start();
                    process = p;
                    stdin = stdinData;
                }

                if (stdin != null) {
                    // Closing the stream after the line ends the child's standard input.
                    try (OutputStream out = p.getOutputStream()) {
                        out.write((stdin + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }

                if (!isKeepLive()) {
                    p.onExit().thenAccept(pr -> log.error("Exited with {}", pr.exitValue()));
                }

                final Consumer<String> write = getWriteToConsole();

                // Echo the child's output until it reports that startup is complete
                try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String readLine;
                    // The loop ends when the child exits, when its output ends, or when the
                    // startup line is seen.
                    while (p.isAlive() && (readLine = out.readLine()) != null) {
                        write.accept(readLine);
                        if (readLine.contains("Application startup complete")) {
                            break;
                        }
                    }
                }

                // The launcher window is hidden only while the application is still running. This
                // thread then waits for it to exit.
                if (p.isAlive()) {
                    Platform.runLater(app::hide);
                    p.waitFor();
                }
            } catch (Exception e) {
                log.error("While launching {}", jnlpUrl, e);
            } finally {
                // The preloader is hidden here too, for the failure paths. onDone runs whether or
                // not the launch worked.
                Platform.runLater(preloader::hide);
                onDone.run();
            }
        });
        startThread.start();
    }
}
