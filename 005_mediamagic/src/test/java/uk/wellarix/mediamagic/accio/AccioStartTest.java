/*
 * End-to-end tests of the Accio client. Most of them start the client in this JVM through
 * AccioTestSupport and drive its first-run setup wizard in each of the Expert, Local and Cloud
 * modes. The last two run the AccioRun entry point as a separate process with autostart. Each test
 * begins from a reset Accio directory and closes the app afterwards. The Local and Cloud tests and
 * the AccioRun tests serve their pages from a local web server filled by the test, and the Cloud
 * test also connects to a local SSH server. Most tests end by reading back the saved preferences
 * file.
 */
package uk.wellarix.mediamagic.accio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.wellarix.mediamagic.accio.AccioTestSupport.*;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences.AppMode;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpOverSshLauncher2;

/** The window, the setup wizard of a new user, and AccioRun with autostart. */
class AccioStartTest {

    /**
     * JUnit makes a new instance for each test, so the tests that start no app pass null to
     * closeApp.
     */
    private AccioFx app;

    @BeforeAll
    static void home() {
        checkHome();
    }

    /**
     * Each test starts from a fresh Accio directory, so the client sees a new user and shows the
     * wizard.
     */
    @BeforeEach
    void fresh() throws IOException {
        resetAccioDir();
    }

    @AfterEach
    void close() throws Exception {
        closeApp(app);
    }

    @Test
    void newUserGetsTheWindowAndTheWizardWhoseExpertFinishSavesTheMode() throws Exception {
        app = startApp();
        Scene scene = app.getPrimaryStage().getScene();
        assertEquals("Accio remote access client", fx(app.getPrimaryStage()::getTitle));
        MenuBar bar = fx(() -> (MenuBar) scene.lookup(".menu-bar"));
        assertEquals(List.of("New", "Tools", "Log"), fx(() -> bar.getMenus().stream().map(Menu::getText).toList()));
        // The menu bar stays disabled until the wizard is finished, as the assertFalse after
        // Finish confirms.
        assertTrue(fx(bar::isDisabled), "the menus wait for the wizard");
        assertNotNull(consoleArea(app));
        assertNotNull(chooser(app));
        assertTrue(texts(scene.getRoot()).stream().anyMatch(t -> t.startsWith("Accio-4.1, JVM v")), "status bar");
        Node wizard = fx(() -> scene.lookup(".setup-wizard"));
        assertTrue(texts(wizard).contains("Choose your setup"));

        // Mode buttons are found by their user data, the AppMode they select, not by their label.
        click(button(wizard, b -> b.getUserData() == AppMode.Expert));
        click(button(wizard, "Finish"));

        assertNull(fx(() -> scene.lookup(".setup-wizard")));
        assertFalse(fx(bar::isDisabled));
        // Reads back the file the wizard wrote, so this checks what was saved and not only the
        // state in memory; Expert mode saves no profile.
        ApplicationPreferences saved = ApplicationPreferences.load(AccioFx.ACCIORC);
        assertEquals(AppMode.Expert, saved.appMode.get());
        assertTrue(saved.getConfigurations().isEmpty());
    }

    @Test
    void localSetupFindsTheServerOnThisMachineAndSavesItsApplication() throws Exception {
        try (Http web = port80()) {
            web.put("/index.php", "<h1>AutoMagic</h1><a href='app.jnlp'>App</a>").put("/", "AutoMagic <a href='app.jnlp'>App</a>")
                    .put("/app.jnlp", jnlp("Local App", "/lib/hello.jar", HOME.resolve("unused")));
            app = startApp();
            Node wizard = fx(() -> app.getPrimaryStage().getScene().lookup(".setup-wizard"));
            click(button(wizard, b -> b.getUserData() == AppMode.Local));
            // Next is matched only while enabled; in the Cloud test it starts disabled until a key
            // pair exists.
            click(button(wizard, b -> "Next".equals(b.getText()) && !b.isDisabled()));
            click(button(wizard, "Finish"));

            ApplicationPreferences saved = ApplicationPreferences.load(AccioFx.ACCIORC);
            assertEquals(AppMode.Local, saved.appMode.get());
            JnlpLauncher profile = (JnlpLauncher) saved.getConfigurations().get(0);
            // The saved profile points at the jnlp on localhost, and its UUID becomes the default
            // launcher.
            assertEquals(List.of("Local App", "http://localhost/app.jnlp"), List.of(profile.getName(), profile.getJnlp()));
            assertEquals(profile.getUUID(), saved.defaultLauncher);
        }
    }

    @Test
    void cloudSetupMakesAKeyTestsTheSshServerAndSavesTheProfile() throws Exception {
        // A running SSH server whose port the test types into the wizard; the finally block stops
        // it whatever the outcome.
        SshServer sshd = sshd();
        try (Http web = port80()) {
            // The web server answers this jnlp path, and the final check on its request log
            // confirms the wizard asked for it.
            web.put("/jnlp/generate.php/AutoMagicFx.jnlp", "<jnlp><title>AutoMagic</title></jnlp>");
            app = startApp();
            Node wizard = fx(() -> app.getPrimaryStage().getScene().lookup(".setup-wizard"));
            click(button(wizard, b -> b.getUserData() == AppMode.Cloud));
            assertTrue(fx(button(wizard, "Next")::isDisabled), "no key yet");
            click(button(wizard, "Generate key pair"));
            assertTrue(AccioFx.ACCIOID_PRIVATE_FILE.exists());
            click(button(wizard, b -> "Next".equals(b.getText()) && !b.isDisabled()));

            List<TextField> fields = nodes(wizard, TextField.class);
            // The fields are filled through fx, like every other access to the scene; host, port
            // and user are the first three fields, in that order, as the saved profile shows.
            fx(() -> {
                fields.get(0).setText("127.0.0.1");
                fields.get(1).setText(Integer.toString(sshd.getPort()));
                fields.get(2).setText("tester");
                return null;
            });
            click(button(wizard, "Test connection"));
            // The connection test answers later, so the test polls for the success message before
            // it goes on.
            waitFor("connection test", () -> texts(wizard).contains("Connected, the AutoMagic server answers."));
            click(button(wizard, b -> "Next".equals(b.getText()) && !b.isDisabled()));
            click(button(wizard, "Finish"));

            ApplicationPreferences saved = ApplicationPreferences.load(AccioFx.ACCIORC);
            assertEquals(AppMode.Cloud, saved.appMode.get());
            JnlpOverSshLauncher2 profile = (JnlpOverSshLauncher2) saved.getConfigurations().get(0);
            assertEquals(List.of("127.0.0.1", sshd.getPort(), "tester"), List.of(profile.getHost(), profile.getPort(), profile.getUsername()));
            // The exact request path, with its trailing slash and loopback=true, must appear in
            // the log; the message prints all requests if it does not.
            assertTrue(web.requested("GET /jnlp/generate.php/AutoMagicFx.jnlp/?&loopback=true"), web.requests.toString());
        } finally {
            sshd.stop(true);
        }
    }

    /**
     * Runs AccioRun in a new JVM with the test class path and a headless Monocle JavaFX platform,
     * under a home directory of its own.
     */
    @Test
    void accioRunPrintsTheEnvironmentAndAutostartsTheDefaultProfile() throws Exception {
        Path home = tempDir("run-home");
        autostart(home, System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-Dglass.platform=Monocle",
                "-Dmonocle.platform=Headless", "-Dprism.order=sw", "-cp", classPath(), AccioRun.class.getName(), "autostart");
    }

    /**
     * The same run through the Maven exec plugin with the arguments given in the readme, so a
     * change that breaks that command line is caught; the plugin fills in %classpath.
     */
    @Test
    void readmeExecArgsReachAccioRun() throws Exception {
        Path home = tempDir("exec-home");
        autostart(home, "mvn", "-q", "-B", "-ntp", "exec:exec", "-Dexec.classpathScope=test", "-Dexec.args=-Duser.home=" + home
                + " -Dglass.platform=Monocle -Dmonocle.platform=Headless -Dprism.order=sw -cp %classpath " + AccioRun.class.getName() + " autostart");
    }

    /**
     * Shared by both AccioRun tests. It writes an acciorc with one profile, whose jnlp is on a
     * local server, and starts the command. It then checks that the launched jar ran with the
     * jnlp's argument, that Accio exits after it, and what Accio printed.
     */
    private static void autostart(Path home, String... command) throws Exception {
        Path marker = home.resolve("hello.txt");
        Path out = home.resolve("out.txt");
        // Port 0 lets the system pick a free port, and web.url builds the URLs with that port.
        try (Http web = new Http(0)) {
            web.put("/lib/hello.jar", jar(true)).put("/run.jnlp", jnlp("Run App", "/lib/hello.jar", marker, "autostarted"));
            ApplicationPreferences prefs = new ApplicationPreferences();
            // Only this one profile is saved, and no defaultLauncher is set here.
            prefs.getConfigurations().add(JnlpLauncher.createFromURI(new URI(web.url("/run.jnlp"))));
            Files.createDirectories(home.resolve(".accio"));
            prefs.savePreferences(home.resolve(".accio/acciorc").toFile());

            ProcessBuilder pb = new ProcessBuilder(command);
            // Without XDG_CACHE_HOME, the child's cache falls back to .cache under the given
            // user.home rather than the folder that variable names, as OS.cacheDir shows for
            // systems other than mac and win.
            pb.environment().remove("XDG_CACHE_HOME");
            // Output and errors go to one file, which is read after exit for the checks below.
            Process accio = pb.redirectErrorStream(true).redirectOutput(out.toFile()).start();
            try {
                // Shows that the launched application ran with the argument given in the jnlp.
                assertTrue(marker(marker).contains("args=autostarted"));
                assertTrue(accio.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS), "Accio ends with the application it started");
                String text = Files.readString(out);
                assertTrue(text.contains("****************** PROPERTIES") && text.contains("user.home = " + home), text);
                assertTrue(text.contains("Launching Run App"), text);
                // The shutdown line must be in the output, which shows that the console was not
                // kept open after the launch.
                assertTrue(text.contains("Accio Launcher has shutdown"), "the console hides on launch by default\n" + text);
            } finally {
                // Child processes are killed first, so the launched application does not outlive
                // Accio when a check fails.
                accio.descendants().forEach(ProcessHandle::destroyForcibly);
                accio.destroyForcibly();
            }
        }
    }
}
