/*
 * Launches each kind of Accio profile against a loopback web server and an in-process SSH server,
 * then checks the child's marker file, the console text and the requests the server recorded.
 * BeforeAll writes an Expert-mode acciorc, starts the app with console hiding switched off, serves
 * hello.jar signed and unsigned, creates the Accio key and starts sshd. The start helper records
 * every launcher, and AfterEach stops each one and disconnects the SSH ones. Verify Application is
 * switched off only inside try blocks and switched back on in finally, because one app serves all
 * the tests.
 */
package uk.wellarix.mediamagic.accio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.wellarix.mediamagic.accio.AccioTestSupport.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.accio.jnlplauncher.JarUtils;
import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences.AppMode;
import uk.wellarix.mediamagic.accio.pref.Configuration;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpOverSshLauncher2;
import uk.wellarix.mediamagic.accio.pref.jnlp.WebStartOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.json.JsonLauncher;
import uk.wellarix.mediamagic.accio.pref.json.JsonOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.ssh.PortForward;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHConfiguration;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHLauncher;
import uk.wellarix.mediamagic.accio.pref.ssh.SshTunnelsLauncher;
import uk.wellarix.mediamagic.common.util.NetUtils;

/** Each profile type from its profile to a started child JVM or command, against servers on 127.0.0.1. */
class LaunchersTest {

    private static AccioFx app;
    private static Http web;
    private static SshServer sshd;
    private static Path work;
    /**
     * Filled on the FX thread by start and drained by AfterEach; static because start and the
     * lifecycle methods are static.
     */
    private static final List<ApplicationLauncher> started = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // checkHome runs first so that a wrong home fails before resetAccioDir deletes anything;
        // the Expert-mode file is written before startApp so it is already there when the app
        // starts.
        checkHome();
        resetAccioDir();
        ApplicationPreferences prefs = new ApplicationPreferences();
        prefs.appMode.set(AppMode.Expert);
        prefs.savePreferences(AccioFx.ACCIORC);
        app = startApp();
        // Unchecked so that launches leave visible the console the tests read.
        CheckMenuItem hide = (CheckMenuItem) menu(app, "Log", "Hide console on launch");
        fx(() -> {
            hide.setSelected(false);
            return null;
        });
        // Port 0 gives a free port; the signed jar is served at /lib/hello.jar and the unsigned
        // one at /lib/unsigned.jar.
        web = new Http(0).put("/lib/hello.jar", jar(true)).put("/lib/unsigned.jar", jar(false));
        ensureKey();
        sshd = sshd();
        work = tempDir("launch");
    }

    @AfterAll
    static void close() throws Exception {
        closeApp(app);
        web.close();
        // true stops the server immediately instead of waiting for sessions to end.
        sshd.stop(true);
    }

    @AfterEach
    void stopLaunchers() {
        // Each launcher is stopped and SSH ones are also disconnected, so no process or session
        // carries over into the next test.
        for (ApplicationLauncher l : started) {
            l.stop();
            if (l instanceof SSHLauncher ssh) {
                ssh.disconnect();
            }
        }
        started.clear();
    }

    /**
     * The launcher is recorded before start, so AfterEach stops it even when start throws.
     */
    private static ApplicationLauncher start(Configuration profile) {
        return fx(() -> {
            ApplicationLauncher l = profile.createLauncher();
            started.add(l);
            l.start();
            return l;
        });
    }

    /** The marker file of the started application; the console tells why when it does not come. */
    private static String ran(Path marker) {
        // Adds the console text to the timeout message, since the console shows why a launch
        // failed.
        try {
            return marker(marker);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\n" + console(app), e);
        }
    }

    private static void consoleShows(String text) {
        waitFor(text, () -> console(app).contains(text));
    }

    /** The console after the application's output ended: reading stopped at the end of the stream. */
    private static void noNullLines(String lastOutput) {
        consoleShows(lastOutput);
        // The one-second pause gives any reader that runs past the end of the stream time to print
        // null lines before the check.
        sleep(1000);
        assertFalse(console(app).contains("\nnull\n"), console(app));
    }

    /**
     * Points a profile at the test sshd as user tester, retargets any local forward whose remote
     * port is 80 to the web server's real port, and sets url on the three jnlp profile types; the
     * other types ignore url.
     */
    private static <T extends SSHConfiguration> T ssh(T profile, String url) {
        profile.setToDefault();
        profile.setHost("127.0.0.1");
        profile.setPort(sshd.getPort());
        profile.setUsername("tester");
        for (PortForward p : profile.getLocalPortForward()) {
            if (p.getRemotePort() == 80) {
                p.setRemotePort(web.port());
            }
        }
        if (profile instanceof JnlpOverSshLauncher2 p) {
            p.setUrl(url);
        } else if (profile instanceof JnlpOverSshLauncher p) {
            p.setUrl(url);
        } else if (profile instanceof WebStartOverSshLauncher p) {
            p.setUrl(url);
        }
        return profile;
    }

    /**
     * A command line that the SSH server runs locally: this JVM's java with the work copy of
     * hello.jar on the class path.
     */
    private static String java(Path marker, String... args) {
        return System.getProperty("java.home") + "/bin/java -Dhello.marker=" + marker + " -cp " + work.resolve("hello.jar")
                + " Hello " + String.join(" ", args);
    }

    /**
     * The classpath entry is relative to the manifest's URL, and hello.prop=json lets a test tell
     * a JSON launch from a JNLP one.
     */
    private static String json(String jar, Path marker, String arg) {
        return "{\"information\":{\"title\":\"Json App\"},\"resources\":{\"classpath\":{\"all\":[\"" + jar + "\"],\"linux\":[]}},"
                + "\"application\":{\"main-class\":\"Hello\",\"arguments\":[\"" + arg + "\"],"
                + "\"jvm-args\":[\"-Dhello.prop=json\",\"-Dhello.marker=" + marker + "\"]}}";
    }

    private static void sessionsClosed() {
        // No active sessions means the launcher has closed its SSH connection.
        waitFor("ssh sessions closed", () -> sshd.getActiveSessions().isEmpty());
    }

    @Test
    void jnlpLauncherRunsTheSignedJarAndChecksHostsAndSignatures() throws Exception {
        Path ok = work.resolve("jnlp.txt");
        Path cross = work.resolve("cross.txt");
        Path unsigned = work.resolve("unsigned.txt");
        web.put("/jnlp/app.jnlp", jnlp("Jnlp App", "/lib/hello.jar", ok, "a1"))
                .put("/jnlp/cross.jnlp", jnlp("Cross", "http://localhost:" + web.port() + "/lib/hello.jar", cross, "c1"))
                .put("/jnlp/unsigned.jnlp", jnlp("Unsigned", "/lib/unsigned.jar", unsigned, "u1"));
        JnlpLauncher profile = JnlpLauncher.createFromURI(new URI(web.url("/jnlp/app.jnlp")));
        profile.setArgs("extra");
        start(profile);
        String run = ran(ok);
        // The jnlp argument a1 comes first and the profile's extra follows it.
        assertTrue(run.contains("args=a1 extra\nprop=jnlp\n"), run);
        consoleShows("Hello from a1 extra");

        start(JnlpLauncher.createFromURI(new URI(web.url("/jnlp/cross.jnlp"))));
        consoleShows("The file http://localhost:" + web.port() + "/lib/hello.jar is not from the same host.");

        JnlpLauncher unsignedProfile = JnlpLauncher.createFromURI(new URI(web.url("/jnlp/unsigned.jnlp")));
        start(unsignedProfile);
        consoleShows("The entry Hello.class of ");
        CheckMenuItem verify = (CheckMenuItem) menu(app, "Log", "Verify Application");
        fx(() -> {
            verify.setSelected(false);
            return null;
        });
        try {
            start(unsignedProfile);
            assertTrue(ran(unsigned).contains("args=u1"));
        } finally {
            fx(() -> {
                verify.setSelected(true);
                return null;
            });
        }
        // Checked late, so the cross launch has had the time of the later launches to write its
        // marker, had it run.
        assertFalse(Files.exists(cross), "the jar of the other host is not run");

        // Reuses the ok marker; only the main-class attribute is renamed, so the launch fails when
        // loading the class.
        web.put("/jnlp/nomain.jnlp", jnlp("No Main", "/lib/hello.jar", ok).replace("\"Hello\"", "\"NoJnlpMain\""));
        start(JnlpLauncher.createFromURI(new URI(web.url("/jnlp/nomain.jnlp"))));
        noNullLines("ClassNotFoundException: NoJnlpMain");
    }

    @Test
    void jsonLauncherRunsTheSignedJarsOfTheManifestOnly() throws Exception {
        Path ok = work.resolve("json.txt");
        Path unsigned = work.resolve("json-unsigned.txt");
        web.put("/json/app.json", json("lib/hello.jar", ok, "j1")).put("/json/lib/hello.jar", jar(true))
                .put("/json/unsigned.json", json("lib/unsigned.jar", unsigned, "j2")).put("/json/lib/unsigned.jar", jar(false));
        start(JsonLauncher.createFromURL(new URL(web.url("/json/app.json"))));
        String run = ran(ok);
        assertTrue(run.contains("args=j1\nprop=json\n"), run);

        CheckMenuItem verify = (CheckMenuItem) menu(app, "Log", "Verify Application");
        fx(() -> {
            verify.setSelected(false);
            return null;
        });
        try {
            start(JsonLauncher.createFromURL(new URL(web.url("/json/unsigned.json"))));
            // Waits until the jar has been fetched, then gives the check time to fail before
            // looking for its dialog.
            waitFor("refused", () -> web.requested("GET /json/lib/unsigned.jar"));
            sleep(2000);
            press(dialog("The entry Hello.class of "), ButtonType.OK);
        } finally {
            fx(() -> {
                verify.setSelected(true);
                return null;
            });
        }
        assertFalse(Files.exists(unsigned), "JSON launches always check the signatures");

        web.put("/json/nomain.json", json("lib/hello.jar", ok, "j3").replace("\"Hello\"", "\"NoJsonMain\""));
        start(JsonLauncher.createFromURL(new URL(web.url("/json/nomain.json"))));
        noNullLines("ClassNotFoundException: NoJsonMain");
    }

    @Test
    void jnlpOverSshForwardsTheWebServerAndPassesTheKeyOnStdin() throws Exception {
        Path marker = work.resolve("ssh2.txt");
        web.put("/ssh2/app.jnlp", jnlp("Ssh2", "/lib/hello.jar", marker, "s2"));
        // The URL names port 80 on localhost; ssh() retargets the profile's remote-80 forward to
        // the web server, so the request reaches it through the tunnel.
        JnlpOverSshLauncher2 profile = ssh(new JnlpOverSshLauncher2(), "http://localhost/ssh2/app.jnlp");
        profile.setArgsUrl("x2");
        start(profile);
        String run = ran(marker);
        // Expected order: the jnlp argument s2, then -stdin, -via and -privatekey added by the
        // launcher, then the profile's x2.
        assertTrue(run.contains("args=s2 -stdin -via=tester@127.0.0.1:" + sshd.getPort() + " -privatekey=" + AccioFx.ACCIOID_PRIVATE_FILE + " x2\n"), run);
        // The key location also arrives as a single stdin line, prefixed with null and a colon.
        assertTrue(run.contains("stdin=-privatekey=null:" + AccioFx.ACCIOID_PRIVATE_FILE + "\n"), run);
        // The launcher requests the jnlp URL with /?&loopback=true appended.
        assertTrue(web.requested("GET /ssh2/app.jnlp/?&loopback=true"), web.requests.toString());
        consoleShows("Hello from s2 -stdin");
        sessionsClosed();
    }

    @Test
    void legacyJnlpOverSshForwardsWebAndDatabaseAndStopKillsTheApplication() throws Exception {
        Path marker = work.resolve("legacy.txt");
        web.put("/legacy/app.jnlp", jnlp("Legacy", "/lib/hello.jar", marker, "l1", "-sleep"));
        ApplicationLauncher launcher = start(ssh(new JnlpOverSshLauncher(), "http://localhost/legacy/app.jnlp"));
        String run = ran(marker);
        assertTrue(web.requests.stream().anyMatch(r -> r.matches("GET /legacy/app.jnlp/\\?port=\\d+&loopback=true")), web.requests.toString());
        // The pid written by Hello identifies the child; -sleep keeps it alive, so the kill by
        // stop can be seen.
        ProcessHandle child = ProcessHandle.of(Long.parseLong(run.replaceAll("(?s).*pid=(\\d+).*", "$1"))).orElseThrow();
        assertTrue(child.isAlive());
        launcher.stop();
        waitFor("application killed", () -> !child.isAlive());
    }

    @Test
    void webStartAndPlainSshRunTheirCommandWithTheTunnelOpen() throws Exception {
        // The java() command line puts this copy on the class path.
        Files.copy(jar(false), work.resolve("hello.jar"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        web.put("/ws/app.jnlp", "<jnlp>webstart</jnlp>");
        WebStartOverSshLauncher webStart = ssh(new WebStartOverSshLauncher(), "http://localhost/ws/app.jnlp");
        ApplicationLauncher noJavaws = start(webStart);
        // The profile's default command runs javaws, and the test expects it to be missing, which
        // shows as an error dialog.
        press(dialog("Cannot run program \"javaws\""), ButtonType.OK);
        noJavaws.stop();
        sessionsClosed();

        Path wsMarker = work.resolve("ws.txt");
        // With java() as the command, Hello writes the URL passed to it as its second argument
        // into the marker.
        webStart.setExecute(java(wsMarker, "ws"));
        ApplicationLauncher ws = start(webStart);
        // Extracts the argument after ws, which is the forwarded jnlp URL carrying a local port.
        String url = ran(wsMarker).replaceAll("(?s).*args=ws (\\S+)\n.*", "$1");
        assertTrue(url.matches("http://localhost:\\d+/ws/app.jnlp/\\?port=\\d+&loopback=true"), url);
        // Fetching that URL while the command still runs proves that the forward is open.
        assertTrue(NetUtils.getText(new URI(url)).contains("webstart"), "the tunnel is open while the command runs");
        ws.stop();

        Path plainMarker = work.resolve("plain.txt");
        SSHConfiguration plain = ssh(new SSHConfiguration(), null);
        // Local port 0 lets the launcher choose a port, which getLocalPort reports later.
        plain.getLocalPortForward().add(new PortForward("Web", 0, "localhost", web.port()));
        plain.setExecute(java(plainMarker, "plain"));
        SSHLauncher launcher = (SSHLauncher) start(plain);
        assertTrue(ran(plainMarker).contains("args=plain\n"));
        noNullLines("Hello from plain\nApplication startup complete\n");
        int local = launcher.getLocalPort("localhost", web.port());
        // The jar served through the forward must arrive byte for byte unchanged.
        assertArrayEquals(Files.readAllBytes(jar(true)), new URL("http://localhost:" + local + "/lib/hello.jar").openStream().readAllBytes());
        launcher.stop();
        sessionsClosed();
    }

    @Test
    void sshTunnelsConnectAndReportTheServerAddress() {
        SshTunnelsLauncher tunnels = ssh(new SshTunnelsLauncher(), null);
        // Its forwards listen on every interface, which tests must not open: the connection and the report are checked.
        tunnels.getLocalPortForward().clear();
        // System.err is swapped for a throwaway stream during the connection and restored
        // afterwards; printing to that stream later checks that the launcher did not close it.
        PrintStream stderr = System.err;
        PrintStream err = new PrintStream(new ByteArrayOutputStream());
        System.setErr(err);
        ApplicationLauncher l;
        try {
            l = start(tunnels);
            consoleShows("Recovery connection established");
        } finally {
            System.setErr(stderr);
        }
        err.println("after the connection check");
        assertFalse(err.checkError(), "System.err is still open");
        consoleShows("******** DO NOT CLOSE THIS WINDOW *******");
        // Either a server address on port 8080 or the no-IPv4 message is accepted, since the
        // addresses found depend on the machine.
        assertTrue(console(app).matches("(?s).*(Server: [0-9.]+:8080|No IPv4 address found).*"));
        l.stop();
        sessionsClosed();
    }

    @Test
    void jsonOverSshRunsTheManifestThroughTheTunnel() throws Exception {
        Path marker = work.resolve("jsonssh.txt");
        web.put("/jsonssh/app.json", json("lib/hello.jar", marker, "js")).put("/jsonssh/lib/hello.jar", jar(true));
        int local;
        // Opening and closing a ServerSocket on port 0 yields a free port that the forward can
        // then bind.
        try (ServerSocket s = new ServerSocket(0)) {
            local = s.getLocalPort();
        }
        JsonOverSshLauncher profile = ssh(new JsonOverSshLauncher(), null);
        // setAll replaces the default forwards with a single one from that local port to the web
        // server.
        profile.getLocalPortForward().setAll(new PortForward("Webserver connection", local, "localhost", web.port()));
        profile.setUrl("http://localhost:" + local + "/jsonssh/app.json");
        profile.homepageProperty().set("http://localhost:" + local + "/");
        ApplicationLauncher l = start(profile);
        assertTrue(ran(marker).contains("args=js\nprop=json\n"));
        l.stop();
        sessionsClosed();
    }

    @Test
    void jarCheckRefusesUnsignedPartlySignedAndAlteredJars() throws Exception {
        JarUtils.verifyJar(jar(true).toFile());
        assertThrows(SecurityException.class, () -> JarUtils.verifyJar(jar(false).toFile()));
        Path extra = work.resolve("extra.jar");
        Path altered = work.resolve("altered.jar");
        try (ZipFile signed = new ZipFile(jar(true).toFile());
             ZipOutputStream plus = new ZipOutputStream(Files.newOutputStream(extra));
             ZipOutputStream changed = new ZipOutputStream(Files.newOutputStream(altered))) {
            for (ZipEntry e : Collections.list(signed.entries())) {
                byte[] bytes = signed.getInputStream(e).readAllBytes();
                copy(plus, e.getName(), bytes);
                // The flip happens after the copy into extra and before the copy into altered, so
                // only altered carries the changed byte.
                if (e.getName().equals("Hello.class")) {
                    bytes[bytes.length - 1] ^= 1;
                }
                copy(changed, e.getName(), bytes);
            }
            // Added after every signed entry, so no signature file covers it.
            copy(plus, "Extra.txt", "not signed".getBytes());
        }
        assertTrue(assertThrows(SecurityException.class, () -> JarUtils.verifyJar(extra.toFile())).getMessage().contains("Extra.txt"));
        assertThrows(SecurityException.class, () -> JarUtils.verifyJar(altered.toFile()));
    }

    private static void copy(ZipOutputStream out, String name, byte[] bytes) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(bytes);
        out.closeEntry();
    }
}
