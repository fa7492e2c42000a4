/*
 * Checks two hosts end to end. The first is FxmlPreview, which watches a folder and shows each
 * changed FXML file. The second is FxFrameWork, started in a child JVM against the test database.
 * The preview test writes files into a temporary folder and polls the stage's root until the
 * expected content appears; a malformed file must produce a text area that names the file and
 * reports a LoadException. The host test seeds a default user, runs Host in a headless process,
 * and checks its printed lines for the user, the shown labels and the flow view.
 */
package uk.wellarix.mediamagic.fx.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.sun.javafx.application.ParametersImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.crypto.CryptoUtil;
import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.fx.flow.actions.FlowAction;
import uk.wellarix.mediamagic.fx.user.UserManagerFx;

class FxHostsTest {

    @Test
    void fxmlPreviewReloadsEachChangedFxml(@TempDir Path dir) throws Exception {
        Stage stage = FxToolkit.call(() -> {
            FxmlPreview app = new FxmlPreview();
            // Registers the folder as the app's only raw parameter, as a launch would, before
            // start is called directly on a new stage.
            ParametersImpl.registerParameters(app, new ParametersImpl(List.of(dir.toString())));
            Stage s = new Stage();
            app.start(s);
            return s;
        });
        Path fxml = dir.resolve("screen.fxml");
        assertEquals("first", awaitRoot(stage, fxml, "first"));
        assertEquals("second", awaitRoot(stage, fxml, "second"));

        // An unclosed Label tag cannot load. The loop polls up to 100 times at 100 ms intervals,
        // about 10 seconds, until the text area's text mentions broken.fxml.
        Files.writeString(dir.resolve("broken.fxml"), "<Label");
        String shown = null;
        for (int i = 0; i < 100 && (shown == null || !shown.contains("broken.fxml")); i++) {
            Thread.sleep(100);
            shown = FxToolkit.call(() -> {
                Node area = stage.getScene().getRoot().lookup(".text-area");
                return area == null ? null : ((TextArea) area).getText();
            });
        }
        assertTrue(shown.contains("LoadException"), shown);
        FxToolkit.call(() -> { stage.hide(); return null; });
    }

    /**
     * Rewrites the file at polls 0, 20, 40, 60 and 80 and reads the root every 100 ms until it is
     * a Label with the wanted text. Returns the last text seen, which may be null, so the caller's
     * assertEquals shows what was actually displayed.
     */
    private static String awaitRoot(Stage stage, Path fxml, String text) throws Exception {
        String seen = null;
        for (int i = 0; i < 100 && !text.equals(seen); i++) {
            if (i % 20 == 0) {
                // the watcher registers the folder in its own thread: write until it is seen
                Files.writeString(fxml, "<?import javafx.scene.control.Label?><Label text=\"" + text + "\"/>");
            }
            Thread.sleep(100);
            seen = FxToolkit.call(() -> stage.getScene().getRoot() instanceof Label
                    ? ((Label) stage.getScene().getRoot()).getText() : null);
        }
        return seen;
    }

    /** Runs in its own JVM the way the FxFrameWork host is started, on the database named by the argument. */
    public static class Host {
        public static void main(String[] args) {
            // build and the three run calls come before Application.launch, which blocks until the
            // JavaFX application exits. The last run call hides the primary stage.
            FxFrameWork.build((Supplier<Parent>) () -> new Label("host label"));
            // Prints the current user, the user list, and one SHOWN line per label in every open
            // window; the parent test expects host label and FRAMEWORK among them.
            FxFrameWork.run((Runnable) () -> {
                System.out.println("USER=" + UserManagerFx.get().getCurrentUser().getUsername());
                System.out.println("USERS=" + String.join(",", UserManagerFx.get().getUsers()));
                for (Window w : Window.getWindows()) {
                    for (Node n : w.getScene().getRoot().lookupAll(".label")) {
                        System.out.println("SHOWN=" + ((Label) n).getText());
                    }
                }
            });
            // A flow action that makes a Label the active bean and advances the flow. The next
            // runnable expects each child of mainPane to be a BorderPane with that label at its
            // centre.
            FxFrameWork.run((FlowAction<Object>) (source, flow, context) -> {
                context.setActiveBean(Label.class, new Label("flow view"));
                flow.next(context);
            });
            FxFrameWork.run((Runnable) () -> {
                for (Node n : FxFrameWork.mainPane.getChildren()) {
                    System.out.println("FLOW=" + ((Label) ((BorderPane) n).getCenter()).getText());
                }
                FxFrameWork.primaryStage.hide();
            });
            Application.launch(FxFrameWork.class, args);
        }
    }

    @Test
    void fxFrameWorkHostStartsOnTheDatabaseAndShowsNodes(@TempDir Path dir) throws Exception {
        TestDatabase.start();
        // The first UID from CryptoUtil is used as the key for the saved local.default_user
        // property, so the host starts as F1HOST; ON CONFLICT DO NOTHING lets the insert repeat
        // across runs.
        String uid = CryptoUtil.getAllUIDS()[0];
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestDatabase.NAME, "magic", "");
             Statement s = c.createStatement()) {
            s.execute("INSERT INTO users (username, groups, grade) VALUES ('F1HOST', 'REPORTS', 1) ON CONFLICT DO NOTHING");
            s.execute("SELECT save_system_property('" + uid + "', 'local.default_user', 'F1HOST')");
        }
        File out = dir.resolve("host.txt").toFile();
        // The child uses the same java binary and the test's class path, runs headless Monocle
        // with software rendering, and gets the database name as its argument. Its stdout and
        // stderr are merged into host.txt.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dglass.platform=Monocle", "-Dmonocle.platform=Headless", "-Dprism.order=sw",
                "-cp", classPath(), Host.class.getName(), TestDatabase.NAME)
                .redirectErrorStream(true).redirectOutput(out).start();
        // A child still running after 120 seconds is killed; the collected log is attached to
        // every assertion message.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        List<String> lines = Files.readAllLines(out.toPath());
        String log = String.join("\n", lines);
        assertEquals(0, p.exitValue(), log);
        assertTrue(lines.contains("USER=F1HOST"), log);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("USERS=") && l.contains("F1HOST")), log);
        assertTrue(lines.contains("SHOWN=host label"), log);
        assertTrue(lines.contains("SHOWN=FRAMEWORK"), log);
        assertEquals(List.of("FLOW=flow view"), lines.stream().filter(l -> l.startsWith("FLOW=")).toList(), log);
    }

    /**
     * Collects URLs from every URLClassLoader in the loader chain, deduplicated in first-seen
     * order, and then appends java.class.path. This way the child sees the test's classes whether
     * the runner loads them through URL loaders or the plain class path.
     */
    private static String classPath() {
        Set<String> cp = new LinkedHashSet<>();
        for (ClassLoader l = FxHostsTest.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                for (URL u : ((URLClassLoader) l).getURLs()) {
                    cp.add(u.getPath());
                }
            }
        }
        List<String> all = new ArrayList<>(cp);
        all.add(System.getProperty("java.class.path"));
        return String.join(File.pathSeparator, all);
    }
}
