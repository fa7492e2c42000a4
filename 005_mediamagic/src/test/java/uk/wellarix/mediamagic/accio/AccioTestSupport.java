/*
 * Sets up, once per JVM, the environment the Accio tests share, and offers helpers that drive the
 * JavaFX application from a test thread. Loading the class runs init, which moves user.home to a
 * temporary folder, starts the FX toolkit and registers deletion of that folder at exit; checkHome
 * then confirms that the classes caching the home were loaded afterwards. Most UI helpers pass
 * their work through fx, which runs it on the FX thread and blocks for up to TIMEOUT_SECONDS.
 * waitFor polls a supplier every 50 ms until it yields a value that is neither null nor false.
 * Http and sshd provide loopback servers, and jar compiles and signs a small Hello program whose
 * marker file the tests read with marker.
 */
package uk.wellarix.mediamagic.accio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.application.ParametersImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.tools.ToolProvider;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.Assumptions;

import uk.wellarix.mediamagic.accio.logging.TextAreaOutputHandler;
import uk.wellarix.mediamagic.accio.netscan.InetSpliterator;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.pref.Configuration;
import uk.wellarix.mediamagic.common.util.SSHUtils;
import uk.wellarix.mediamagic.core.utils.OS;

/**
 * Fixtures of the Accio tests: a temporary user.home, the FX toolkit, a started AccioFx, its dialogs, servers on
 * 127.0.0.1 and a small application jar, signed and unsigned.
 */
final class AccioTestSupport {

    /**
     * Upper bound in seconds for each fx call and for each waitFor loop, and so also for dialog,
     * saved, button and marker, which wait through waitFor.
     */
    static final long TIMEOUT_SECONDS = 30;

    /**
     * Initialised when the class loads, so the first test that touches this class gets the
     * temporary home before OS and AccioFx are loaded, as checkHome verifies.
     */
    static final Path HOME = init();

    /**
     * Folder holding the built jars; it stays null until the first jar call completes and is
     * guarded by the class lock taken by jar.
     */
    private static Path jarDir;

    private AccioTestSupport() {
    }

    /**
     * Order matters here: user.home and the subnet property are set before the toolkit starts, and
     * the folder is returned so that HOME and the shutdown hook refer to the same path.
     */
    private static Path init() {
        try {
            // the build points user.home at a folder of its own; elsewhere a temporary one takes its place
            Path home = Path.of(System.getProperty("user.home"));
            // The home is replaced only when user.home equals the HOME environment variable; a
            // home set to any other path is kept as it is.
            if (home.toString().equals(System.getenv("HOME"))) {
                home = Files.createTempDirectory("accio-home");
                System.setProperty("user.home", home.toString());
            }
            // createDirectories also covers a build-supplied home that does not exist yet; for an
            // existing folder it succeeds without change.
            final Path dir = Files.createDirectories(home);
            System.setProperty(InetSpliterator.SUBNETS_PROPERTY, "127.0.0.1/30");
            try {
                // Starting with an empty runnable lets tests create Stages; a second start in the
                // same JVM throws IllegalStateException with that exact message, which is
                // tolerated, while any other message is rethrown.
                Platform.startup(() -> {
                });
            } catch (IllegalStateException e) {
                if (!"Toolkit already initialized".equals(e.getMessage())) {
                    throw e;
                }
            }
            // Without this, hiding every window in closeApp would let JavaFX shut the platform
            // down, and later test classes in the JVM could not use it again.
            Platform.setImplicitExit(false);
            // The home is removed only at JVM exit, not after each test, because HOME is shared by
            // every test class in the run; a failed delete is ignored.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    uk.wellarix.mediamagic.common.util.Files.deleteRecursively(dir.toFile());
                } catch (IOException e) {
                    // left for the system to clean
                }
            }));
            return dir;
        } catch (IOException e) {
            // Because this runs inside a static initialiser, the exception fails class
            // initialisation and every test that uses this class errors.
            throw new UncheckedIOException(e);
        }
    }

    /** Fails unless the classes that read user.home were loaded after it pointed at the temporary home. */
    static void checkHome() {
        assertEquals(HOME.toFile(), OS.HOME_DIR, "OS was loaded before the Accio tests set user.home");
        assertEquals(HOME.resolve(".accio").toFile(), AccioFx.APP_DIR);
        assertTrue(AccioFx.CACHE_DIR.toPath().startsWith(HOME), "the cache folder must be in the temporary home");
    }

    /** A new folder in the temporary home. */
    static Path tempDir(String prefix) throws IOException {
        return Files.createTempDirectory(HOME, prefix);
    }

    /**
     * Deletes and recreates the application folder so that a test starts without an acciorc or
     * keys left by earlier tests; mkdirs also runs when the folder was absent.
     */
    static void resetAccioDir() throws IOException {
        if (AccioFx.APP_DIR.exists()) {
            uk.wellarix.mediamagic.common.util.Files.deleteRecursively(AccioFx.APP_DIR);
        }
        AccioFx.APP_DIR.mkdirs();
    }

    /**
     * Follows the JavaFX launcher's order: the parameters are registered first so that
     * getParameters works in init, init runs on the caller thread, and start runs on the FX thread
     * with a new Stage; the method returns after start finishes, or fails after TIMEOUT_SECONDS.
     */
    static AccioFx startApp(String... args) throws Exception {
        AccioFx app = new AccioFx();
        ParametersImpl.registerParameters(app, new ParametersImpl(args));
        app.init();
        fx(() -> {
            app.start(new Stage());
            return null;
        });
        return app;
    }

    /**
     * A null app returns at once, so AfterAll still works when startApp failed. Windows are hidden
     * on a copy of the list because a hidden window leaves Window.getWindows.
     * TextAreaOutputHandlers are then removed from the uk logger so the next app does not log into
     * an old text area.
     */
    static void closeApp(AccioFx app) throws Exception {
        if (app == null) {
            return;
        }
        fx(() -> {
            for (Window w : List.copyOf(Window.getWindows())) {
                w.hide();
            }
            return null;
        });
        app.stop();
        Logger uk = Logger.getLogger("uk");
        for (Handler h : uk.getHandlers()) {
            if (h instanceof TextAreaOutputHandler) {
                uk.removeHandler(h);
            }
        }
    }

    /**
     * When already on the FX thread the task runs inline, because queuing it with runLater and
     * then waiting would block that thread until the timeout. A failure, timeout or interruption
     * becomes an AssertionError that carries the cause.
     */
    static <T> T fx(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            return task.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("FX task failed", e);
        }
    }

    /** Runs an action that may open a modal dialog, without waiting for it. */
    static void later(Runnable action) {
        // Unlike fx, this returns at once, so a showAndWait inside the action cannot block the
        // test thread; the test then finds the dialog with dialog.
        Platform.runLater(action);
    }

    /**
     * Accepts any value that is neither null nor Boolean.FALSE, so it serves both lookups and
     * conditions: a supplier of console(app).contains(x) that returns false keeps polling, and one
     * that returns true ends with TRUE. After TIMEOUT_SECONDS it throws an AssertionError naming
     * what.
     */
    static <T> T waitFor(String what, Supplier<T> value) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
        while (System.nanoTime() < end) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than swallowed, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each poll takes a snapshot of the showing windows on the FX thread and returns the first
     * whose scene root is a DialogPane that match accepts; a null result makes waitFor try again.
     */
    static DialogPane dialog(String what, Predicate<DialogPane> match) {
        return waitFor("dialog " + what, () -> fx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .filter(match).findFirst().orElse(null)));
    }

    /** A dialog whose title, header or content text contains the text. */
    static DialogPane dialog(String text) {
        // The dialog's window is cast to Stage to read its title; each of the three texts may be
        // null, which contains treats as no match.
        return dialog(text, d -> contains(((Stage) d.getScene().getWindow()).getTitle(), text)
                || contains(d.getHeaderText(), text) || contains(d.getContentText(), text));
    }

    /** The profile editor dialog. */
    static DialogPane editor() {
        // Recognised by a node with id nameField rather than by any text, so a change of title
        // does not affect it.
        return dialog("profile editor", d -> d.lookup("#nameField") != null);
    }

    private static boolean contains(String s, String part) {
        return s != null && s.contains(part);
    }

    /**
     * lookupButton returns the node the dialog holds for that ButtonType, cast to Button here, and
     * firing it runs the button's handler on the FX thread.
     */
    static void press(DialogPane dialog, ButtonType button) {
        fx(() -> {
            ((Button) dialog.lookupButton(button)).fire();
            return null;
        });
    }

    /**
     * Finds the menu bar by its menu-bar style class and takes the first item whose text is item
     * in any menu titled menu. When nothing matches, orElseThrow fails and fx turns the failure
     * into an AssertionError.
     */
    static MenuItem menu(AccioFx app, String menu, String item) {
        return fx(() -> ((MenuBar) app.getPrimaryStage().getScene().lookup(".menu-bar")).getMenus().stream()
                .filter(m -> m.getText().equals(menu)).flatMap(m -> m.getItems().stream())
                .filter(i -> item.equals(i.getText())).findFirst().orElseThrow());
    }

    /**
     * Fired through later, because a menu action may open a modal dialog that the test then finds
     * with dialog.
     */
    static void fire(AccioFx app, String menu, String item) {
        MenuItem i = menu(app, menu, item);
        later(i::fire);
    }

    static TextArea consoleArea(AccioFx app) {
        return fx(() -> (TextArea) app.getPrimaryStage().getScene().lookup(".console"));
    }

    /**
     * The area is found in one FX call and its text is read in a second one, since TextArea state
     * belongs to the FX thread.
     */
    static String console(AccioFx app) {
        TextArea area = consoleArea(app);
        return fx(area::getText);
    }

    /**
     * Found by the profile-chooser style class; the cast lets a missing node come back as null.
     */
    static ProfileChooser chooser(AccioFx app) {
        return fx(() -> (ProfileChooser) app.getPrimaryStage().getScene().lookup(".profile-chooser"));
    }

    /** The nodes of a type in a scene graph, depth first. */
    static <T extends Node> List<T> nodes(Node root, Class<T> type) {
        // The root itself is included when it has the type. The whole walk runs inside one FX
        // call, so the graph cannot change while it is read.
        return fx(() -> {
            List<T> found = new ArrayList<>();
            Deque<Node> todo = new ArrayDeque<>(List.of(root));
            while (!todo.isEmpty()) {
                Node n = todo.pop();
                if (type.isInstance(n)) {
                    found.add(type.cast(n));
                }
                if (n instanceof Parent p) {
                    todo.addAll(p.getChildrenUnmodifiable());
                }
            }
            return found;
        });
    }

    /**
     * The tree is walked again on every poll until a matching button appears; the first match in
     * walk order is returned.
     */
    static Button button(Node root, Predicate<Button> match) {
        return waitFor("button", () -> nodes(root, Button.class).stream().filter(match).findFirst().orElse(null));
    }

    static Button button(Node root, String text) {
        return button(root, b -> text.equals(b.getText()));
    }

    static void click(Button b) {
        fx(() -> {
            b.fire();
            return null;
        });
    }

    static List<String> texts(Node root) {
        // The texts are read after the walk, with one FX call per Labeled; null texts are dropped
        // and toList returns an unmodifiable list.
        return nodes(root, Labeled.class).stream().map(l -> fx(l::getText)).filter(Objects::nonNull).toList();
    }

    /** A web server on port 80, where the code looks for one; the test is skipped if port 80 cannot be bound. */
    static Http port80() {
        try {
            return new Http(80);
        } catch (IOException e) {
            // Assumptions.abort throws, so the test is reported as skipped; the return after it
            // exists only to satisfy the compiler.
            Assumptions.abort("port 80 of 127.0.0.1 is not available: " + e);
            return null;
        }
    }

    static String acciorc() throws IOException {
        // Reads the whole preference file as text; Files.readString throws NoSuchFileException
        // while the file has not been written.
        return Files.readString(AccioFx.ACCIORC.toPath());
    }

    /** Waits until acciorc holds the text, and returns its profiles. */
    static List<Configuration> saved(String text) {
        // Polls until the raw text holds the given text and only then parses it; a missing file or
        // a read error counts as not yet and keeps polling.
        return waitFor("acciorc with " + text, () -> {
            try {
                return acciorc().contains(text) ? ApplicationPreferences.load(AccioFx.ACCIORC).getConfigurations() : null;
            } catch (IOException e) {
                return null;
            }
        });
    }

    /** The class path of this JVM, for child JVMs. */
    static String classPath() throws URISyntaxException {
        // The LinkedHashSet keeps loader order and drops duplicates: the URLs of each
        // URLClassLoader up the parent chain come first, then any java.class.path entries not
        // already present.
        Set<String> cp = new LinkedHashSet<>();
        for (ClassLoader l = Thread.currentThread().getContextClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) {
                for (URL url : u.getURLs()) {
                    cp.add(Path.of(url.toURI()).toString());
                }
            }
        }
        cp.addAll(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        return String.join(File.pathSeparator, cp);
    }

    /** A web server on 127.0.0.1 serving the files put in its map; it answers HEAD with the dates the cache needs. */
    static final class Http implements AutoCloseable {
        /**
         * Response bodies keyed by request path without a trailing slash; the map is concurrent
         * because tests fill it while server threads read it.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * Each request as method plus URI, query included, in arrival order; requested and the
         * test assertions read it.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        /**
         * Port 0 lets the system pick a free port, which port() reads back; backlog 0 keeps the
         * system default, and the cached pool serves requests in parallel.
         */
        Http(int port) throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        private void handle(HttpExchange ex) throws IOException {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            String path = ex.getRequestURI().getPath();
            // A trailing slash is dropped before lookup, except for the root "/", so GET
            // /ssh2/app.jnlp/?&loopback=true finds the body put at /ssh2/app.jnlp; getPath never
            // includes the query.
            byte[] body = files.get(path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
            if (body == null) {
                // -1 sends the status with no body.
                ex.sendResponseHeaders(404, -1);
            } else {
                // Every found file gets the same Last-Modified value, whether the request is a GET
                // or a HEAD.
                ex.getResponseHeaders().set("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
                if ("HEAD".equals(ex.getRequestMethod())) {
                    // HEAD reports the body size only in the header; -1 then sends no body.
                    ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                }
            }
            // Closing the exchange ends the response in every branch, including the 404.
            ex.close();
        }

        Http put(String path, String text) {
            files.put(path, text.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        /**
         * The bytes are read now, so later changes to the file are not served.
         */
        Http put(String path, Path file) throws IOException {
            files.put(path, Files.readAllBytes(file));
            return this;
        }

        int port() {
            return server.getAddress().getPort();
        }

        String url(String path) {
            return "http://127.0.0.1:" + port() + path;
        }

        /**
         * Prefix match, so "GET /json/lib/unsigned.jar" also matches the same request with a query
         * appended.
         */
        boolean requested(String request) {
            return requests.stream().anyMatch(r -> r.startsWith(request));
        }

        @Override
        public void close() {
            // Stops without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    /** An SSH server on 127.0.0.1 that accepts Accio's key, runs commands and forwards ports; its host key is known. */
    static SshServer sshd() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the server pick a free port, read back with getPort once the server has
        // started.
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        // A login is accepted only when the public key file written by ensureKey begins with the
        // offered key in OpenSSH form; the user name is not checked, and a read error refuses the
        // login.
        sshd.setPublickeyAuthenticator((user, key, session) -> {
            try {
                return Files.readString(AccioFx.ACCIOID_PUBLIC_FILE.toPath()).startsWith(PublicKeyEntry.toString(key));
            } catch (IOException e) {
                return false;
            }
        });
        // Commands run as processes on this machine, so a profile's execute line starts a local
        // JVM.
        sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        String hostKey = PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic());
        SSHUtils.setExtraHostKeys(() -> List.of("[127.0.0.1]:" + sshd.getPort() + " " + hostKey));
        return sshd;
    }

    /**
     * Creates the Accio key pair only when the private file is missing, for example after
     * resetAccioDir, and then reloads the identities from the private file in either case.
     */
    static void ensureKey() throws Exception {
        if (!AccioFx.ACCIOID_PRIVATE_FILE.exists()) {
            AccioFx.APP_DIR.mkdirs();
            SSHUtils.generateKeyPair(AccioFx.ACCIOID_PUBLIC_FILE, AccioFx.ACCIOID_PRIVATE_FILE);
        }
        SSHUtils.reloadIdentities(AccioFx.ACCIOID_PRIVATE_FILE);
    }

    /**
     * Hello writes its args, hello.prop, its pid and, with -stdin, one line of stdin to a .tmp
     * file, then moves that file atomically onto the marker so a reader never sees partial text.
     * With -sleep it stays alive for a minute. The doubled backslashes in the text block produce
     * \n escapes in the generated source.
     */
    static final String HELLO = """
            import java.nio.file.*;
            public class Hello {
                public static void main(String[] args) throws Exception {
                    StringBuilder out = new StringBuilder("args=" + String.join(" ", args) + "\\nprop=" + System.getProperty("hello.prop")
                            + "\\npid=" + ProcessHandle.current().pid() + "\\n");
                    if (java.util.Arrays.asList(args).contains("-stdin")) {
                        out.append("stdin=").append(new java.io.BufferedReader(new java.io.InputStreamReader(System.in)).readLine()).append("\\n");
                    }
                    Path marker = Path.of(System.getProperty("hello.marker"));
                    Files.move(Files.writeString(Path.of(marker + ".tmp"), out), marker, StandardCopyOption.ATOMIC_MOVE);
                    System.out.println("Hello from " + String.join(" ", args));
                    System.out.println("Application startup complete");
                    Thread.sleep(java.util.Arrays.asList(args).contains("-sleep") ? 60000 : 0);
                }
            }
            """;

    /** hello.jar and its signed copy signed.jar (main class Hello), built once. */
    static synchronized Path jar(boolean signed) throws Exception {
        // Compiles Hello, jars only Hello.class with a Main-Class manifest, copies that jar and
        // signs the copy with a new self-signed key; synchronized so that concurrent first calls
        // build only once.
        if (jarDir == null) {
            Path dir = tempDir("jars");
            Path src = Files.writeString(dir.resolve("Hello.java"), HELLO);
            // The compiler's run returns 0 on success and writes its diagnostics to System.err,
            // since null streams are passed.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", "-d", dir.toString(), src.toString()));
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Hello");
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve("hello.jar")), manifest)) {
                out.putNextEntry(new JarEntry("Hello.class"));
                out.write(Files.readAllBytes(dir.resolve("Hello.class")));
            }
            // The copy is made before signing, so hello.jar stays unsigned.
            Files.copy(dir.resolve("hello.jar"), dir.resolve("signed.jar"));
            String bin = System.getProperty("java.home") + "/bin/";
            // The keystore is created fresh in the jar folder on each build, so no key is kept
            // between runs.
            run(dir, bin + "keytool", "-genkeypair", "-alias", "accio", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Accio Test",
                    "-validity", "2", "-keystore", "ks.p12", "-storetype", "PKCS12", "-storepass", "secret123", "-keypass", "secret123");
            run(dir, bin + "jarsigner", "-keystore", "ks.p12", "-storepass", "secret123", "signed.jar", "accio");
            // Set only after every step has succeeded, so a failure leaves jarDir null and the
            // next call builds again.
            jarDir = dir;
        }
        return jarDir.resolve(signed ? "signed.jar" : "hello.jar");
    }

    private static void run(Path dir, String... command) throws Exception {
        // stderr is merged into stdout and read to the end before waiting, so the process cannot
        // stall on a full pipe and its output appears in the assertion message.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, p.exitValue(), String.join(" ", command) + "\n" + out);
    }

    /** A jnlp file that runs Hello from the jar at jarHref, writing its marker file. */
    static String jnlp(String title, String jarHref, Path marker, String... args) {
        // Arguments become argument elements in order; the marker path goes into java-vm-args so
        // that the launched Hello writes there.
        StringBuilder a = new StringBuilder();
        for (String s : args) {
            a.append("<argument>").append(s).append("</argument>");
        }
        return "<jnlp><information><title>" + title + "</title></information><resources>"
                + "<java java-vm-args=\"-Dhello.prop=jnlp -Dhello.marker=" + marker + "\"/><jar href=\"" + jarHref + "\"/></resources>"
                + "<application-desc main-class=\"Hello\">" + a + "</application-desc></jnlp>";
    }

    static String marker(Path marker) {
        // Returns the marker text once the file exists; Hello's atomic move means the first read
        // sees complete text, and read errors keep polling.
        return waitFor("marker " + marker, () -> {
            try {
                return Files.exists(marker) ? Files.readString(marker) : null;
            } catch (IOException e) {
                return null;
            }
        });
    }
}
