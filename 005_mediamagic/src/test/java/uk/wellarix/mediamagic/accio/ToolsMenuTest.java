package uk.wellarix.mediamagic.accio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.wellarix.mediamagic.accio.AccioTestSupport.*;

import com.jcraft.jsch.Identity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.Event;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.accio.netscan.InetSpliterator;
import uk.wellarix.mediamagic.accio.netscan.NetScan;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences.AppMode;
import uk.wellarix.mediamagic.accio.pref.Configuration;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpLauncher;
import uk.wellarix.mediamagic.common.util.SSHUtils;

/** The Tools and Log menus, and NetScan. */
class ToolsMenuTest {

    private static AccioFx app;

    @BeforeAll
    static void start() throws Exception {
        checkHome();
        resetAccioDir();
        ApplicationPreferences prefs = new ApplicationPreferences();
        prefs.appMode.set(AppMode.Expert);
        prefs.savePreferences(AccioFx.ACCIORC);
        app = startApp();
    }

    @AfterAll
    static void close() throws Exception {
        closeApp(app);
    }

    private static List<Identity> identities() {
        return SSHUtils.getJsch().getIdentityRepository().getIdentities().stream()
                .filter(i -> i.getName().equals(AccioFx.ACCIOID_PRIVATE_FILE.getAbsolutePath())).toList();
    }

    private static String generateKeyPair() throws IOException {
        DialogPane shown = dialog("Add this public key");
        String pub = Files.readString(AccioFx.ACCIOID_PUBLIC_FILE.toPath());
        assertEquals(pub, fx(((TextArea) shown.getContent())::getText));
        press(shown, ButtonType.CLOSE);
        return pub;
    }

    @Test
    void generateKeyPairWritesTheAccioIdentityAndLoadsIt() throws Exception {
        AccioFx.ACCIOID_PRIVATE_FILE.delete();
        fire(app, "Tools", "Generate Key Pair");
        String first = generateKeyPair();
        assertTrue(first.startsWith("ssh-rsa "), first);
        assertTrue(Files.readString(AccioFx.ACCIOID_PRIVATE_FILE.toPath()).startsWith("-----BEGIN RSA PRIVATE KEY-----"));

        fire(app, "Tools", "Generate Key Pair");
        press(dialog("A key pair exists already"), ButtonType.YES);
        String second = generateKeyPair();
        assertNotEquals(first, second);
        List<Identity> loaded = identities();
        assertEquals(1, loaded.size(), "the old key is dropped");
        assertEquals(second.split(" ")[1], Base64.getEncoder().encodeToString(loaded.get(0).getPublicKeyBlob()));
    }

    @Test
    void scanForLocalServersFindsTheServerOnLoopbackOnly() throws Exception {
        try (Http web = port80()) {
            List<String> checked = new CopyOnWriteArrayList<>();
            assertTrue(InetSpliterator.getInterfaceAddresses().isEmpty());
            assertEquals(Optional.empty(), NetScan.scanForServers(new AtomicBoolean(), checked::add), "no AutoMagic page yet");
            assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2", null), checked);

            web.put("/index.php", "AutoMagic server").put("/", "<a href='scanned.jnlp'>App</a>")
                    .put("/scanned.jnlp", jnlp("Scanned App", "/lib/hello.jar", HOME.resolve("unused")));
            fire(app, "Tools", "Scan for local servers");
            JnlpLauncher found = (JnlpLauncher) saved("http://localhost/scanned.jnlp").stream()
                    .filter(c -> c.getName().equals("Scanned App")).findFirst().orElseThrow();
            assertEquals("http://localhost/", found.getHomepage());
        }
    }

    @Test
    void probeMakesProfilesOfTheLinkedJnlpFiles() throws Exception {
        try (Http web = new Http(0)) {
            web.put("/index.php", "<a href='one.jnlp'>1</a> <a href=\"/two.jnlp\">2</a> <a href='app.json'>j</a> <a href='about.html'>a</a>")
                    .put("/one.jnlp", jnlp("One", "/lib/hello.jar", HOME.resolve("unused")))
                    .put("/two.jnlp", "<jnlp><information><title>Two</title><icon href='two.png'/></information></jnlp>");
            for (int round = 0; round < 2; round++) {
                fire(app, "Tools", "Probe automagic server");
                DialogPane ask = dialog("Address of the AutoMagic server page");
                fx(() -> {
                    ((TextField) ask.lookup(".text-field")).setText(web.url("/index.php"));
                    return null;
                });
                press(ask, ButtonType.OK);
                String added = round == 0 ? "2 profile(s) added." : "0 profile(s) added.";
                waitFor(added, () -> texts(chooser(app)).contains(added));
            }
            List<Configuration> saved = saved(web.url("/two.jnlp"));
            JnlpLauncher one = assertInstanceOf(JnlpLauncher.class, saved.stream().filter(c -> c.getName().equals("One")).findFirst().orElseThrow());
            JnlpLauncher two = assertInstanceOf(JnlpLauncher.class, saved.stream().filter(c -> c.getName().equals("Two")).findFirst().orElseThrow());
            assertEquals(web.url("/one.jnlp"), one.getJnlp());
            assertEquals(web.url("/two.png"), two.getIcon());
            assertFalse(saved.stream().anyMatch(c -> String.valueOf(c.getId()).endsWith("app.json")));
        }
    }

    @Test
    void netScanMainProbesTheServersGivenAsArguments() throws Exception {
        try (Http web = new Http(0)) {
            web.put("/", "AutoMagic").put("/plain", "just a page").put("/index.php", "<a href='one.jnlp'>1</a>")
                    .put("/one.jnlp", jnlp("One", "/lib/hello.jar", HOME.resolve("unused")));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream stdout = System.out;
            System.setOut(new PrintStream(out, true));
            try {
                NetScan.main(new String[]{web.url("/"), web.url("/plain/"), web.url("/missing/")});
            } finally {
                System.setOut(stdout);
            }
            assertTrue(out.toString().contains(web.url("/") + " = true\n" + web.url("/plain/") + " = false\n" + web.url("/missing/") + " = false\n"), out.toString());
            assertTrue(out.toString().contains("probing " + web.url("/index.php") + "\nConfig One"), out.toString());
        }
    }

    @Test
    void logMenusConsoleCopyAndCacheClearing() throws Exception {
        AccioFx.log.info("info line one");
        fire(app, "Log", "Info");
        waitFor("info level", () -> {
            AccioFx.log.info("info line two");
            return console(app).contains("info line two");
        });
        assertFalse(console(app).contains("info line one"), "the console starts at the error level");
        fire(app, "Log", "Debug");
        waitFor("debug level", () -> {
            AccioFx.log.debug("debug line");
            return console(app).contains("debug line");
        });
        fire(app, "Log", "Error");

        fire(app, "Log", "Dump enviroment");
        waitFor("dump", () -> console(app).contains("Cache dir: " + AccioFx.CACHE_DIR) && console(app).contains("Configuration dir: " + AccioFx.ACCIORC));

        CheckMenuItem hide = (CheckMenuItem) menu(app, "Log", "Hide console on launch");
        CheckMenuItem verify = (CheckMenuItem) menu(app, "Log", "Verify Application");
        assertTrue(app.isHideConsoleOnLaunch() && app.getVerifySignitures());
        fx(() -> {
            hide.setSelected(false);
            verify.setSelected(false);
            app.hide();
            return null;
        });
        assertFalse(app.isHideConsoleOnLaunch() || app.getVerifySignitures());
        assertTrue(fx(app.getPrimaryStage()::isShowing), "an unchecked Hide console keeps the window");
        fx(() -> {
            verify.setSelected(true);
            return null;
        });

        ToggleButton debug = nodes(app.getPrimaryStage().getScene().getRoot(), ToggleButton.class).get(0);
        fx(() -> {
            Event.fireEvent(debug, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
        assertEquals(console(app), fx(() -> Clipboard.getSystemClipboard().getString()));
        assertTrue(fx(() -> Window.getWindows().stream().filter(w -> w instanceof PopupWindow && w.isShowing())
                .flatMap(w -> nodes(w.getScene().getRoot(), Label.class).stream())
                .anyMatch(l -> "Console has been copied to clipboard".equals(l.getText()))), "toast");

        File old = new File(AccioFx.CACHE_DIR, "old-profile/lib/app.jar");
        old.getParentFile().mkdirs();
        Files.writeString(old.toPath(), "jar");
        fire(app, "Tools", "Clear application cache folder");
        press(dialog("Remove all temporary files from local storage?"), ButtonType.YES);
        waitFor("cache cleared", () -> AccioFx.CACHE_DIR.list().length == 0);
    }
}
