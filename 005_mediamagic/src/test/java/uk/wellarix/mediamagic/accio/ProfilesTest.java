package uk.wellarix.mediamagic.accio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.wellarix.mediamagic.accio.AccioTestSupport.*;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences.AppMode;
import uk.wellarix.mediamagic.accio.pref.Configuration;
import uk.wellarix.mediamagic.accio.pref.LauncherBase;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpOverSshLauncher2;
import uk.wellarix.mediamagic.accio.pref.jnlp.WebStartOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.json.JsonLauncher;
import uk.wellarix.mediamagic.accio.pref.json.JsonOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.ssh.PortForward;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHConfiguration;
import uk.wellarix.mediamagic.accio.pref.ssh.SshTunnelsLauncher;

/** New local and remote profiles, the profile chooser, and the preferences file. */
class ProfilesTest {

    /**
     * One application per test, closed after each test.
     */
    private AccioFx app;

    @BeforeAll
    static void home() {
        checkHome();
    }

    @BeforeEach
    void fresh() throws IOException {
        // Each test starts from an empty settings folder.
        resetAccioDir();
    }

    @AfterEach
    void close() throws Exception {
        closeApp(app);
    }

    /**
     * A null or unmatched name sets no default launcher.
     */
    private static void saveProfiles(String defaultName, LauncherBase... profiles) throws IOException {
        ApplicationPreferences prefs = new ApplicationPreferences();
        prefs.appMode.set(AppMode.Expert);
        prefs.getConfigurations().addAll(profiles);
        for (LauncherBase p : profiles) {
            if (p.getName().equals(defaultName)) {
                prefs.defaultLauncher = p.getUUID();
            }
        }
        prefs.savePreferences(AccioFx.ACCIORC);
    }

    private static JnlpLauncher jnlpProfile(String name, String url) {
        JnlpLauncher p = new JnlpLauncher();
        p.setName(name);
        p.setJnlp(url);
        return p;
    }

    private static void enter(DialogPane d, String field, String text) {
        fx(() -> {
            TextField f = (TextField) d.lookup("#" + field);
            f.setText(text);
            // Committing makes the field's value take the text as well, not only its display.
            f.commitValue();
            return null;
        });
    }

    @Test
    void newLocalLauncherFromAJnlpAndAJsonUrlIsEditedAndSaved() throws Exception {
        saveProfiles(null);
        try (Http web = new Http(0)) {
            // The marker path is never used, because this test only saves the profile.
            web.put("/app.jnlp", jnlp("Jnlp App", "/lib/hello.jar", HOME.resolve("unused")))
                    .put("/app/app.json", "{\"information\":{\"title\":\"Json App\",\"icon\":\"icon.png\"},\"resources\":{},\"application\":{}}")
                    .put("/app/icon.png", "png");
            app = startApp();
            // The same menu entry takes both URLs; which profile type is made depends on the URL.
            for (String url : List.of(web.url("/app.jnlp"), web.url("/app/app.json"))) {
                fire(app, "New", "Local AutoMagic Launcher");
                DialogPane ask = dialog("Local AutoMagic Launcher");
                fx(() -> {
                    ((TextField) ask.lookup(".text-field")).setText(url);
                    return null;
                });
                press(ask, ButtonType.OK);
                DialogPane editor = editor();
                // "Edited " is prefixed to the name taken from the manifest title, so the
                // assertions show that both the derived name and the edit were kept.
                enter(editor, "nameField", "Edited " + fx(() -> ((TextField) editor.lookup("#nameField")).getText()));
                press(editor, ButtonType.CLOSE);
                // Waits until the settings file holds the new profile before the next one is made.
                saved(url);
            }
        }
        List<Configuration> saved = ApplicationPreferences.load(AccioFx.ACCIORC).getConfigurations();
        JnlpLauncher jnlp = assertInstanceOf(JnlpLauncher.class, saved.get(0));
        JsonLauncher json = assertInstanceOf(JsonLauncher.class, saved.get(1));
        assertEquals("Edited Jnlp App", jnlp.getName());
        assertEquals("Edited Json App", json.getName());
        // The homepage is the manifest's host, and the icon is resolved against the manifest's
        // folder: "icon.png" becomes /app/icon.png.
        assertTrue(json.getHomepage().matches("http://127.0.0.1:\\d+/") && json.getIcon().endsWith("/app/icon.png"), json.getHomepage());
    }

    @Test
    void jsonManifestWithoutATitleNamesTheProfileAfterItsHost() throws Exception {
        try (Http web = new Http(0)) {
            web.put("/untitled.json", "{\"information\":{},\"resources\":{},\"application\":{}}");
            // With no title, the name is the host of the manifest URL.
            assertEquals("127.0.0.1", JsonLauncher.createFromURL(new URL(web.url("/untitled.json"))).getName());
        }
    }

    @Test
    void newRemoteLauncherOfEachSshTypeIsEditedInItsDialogAndSaved() throws Exception {
        saveProfiles(null);
        app = startApp();
        List<String> types = List.of("JNLP over Secure Shell", "Json over Secure Shell", "Java WebStart over Secure Shell",
                "JNLP over Secure Shell (legacy)", "Disaster Recover over SSH");
        for (int i = 0; i < types.size(); i++) {
            // A final copy of the index for the lambda.
            int index = i;
            fire(app, "New", "Remote AutoMagic Launcher");
            DialogPane ask = dialog("How is the server reached?");
            fx(() -> {
                @SuppressWarnings("unchecked")
                ComboBox<Object> combo = (ComboBox<Object>) ask.getContent();
                combo.getSelectionModel().select(index);
                assertEquals(types.get(index), combo.getConverter().toString(combo.getValue()));
                return null;
            });
            press(ask, ButtonType.OK);
            DialogPane editor = editor();
            enter(editor, "hostField", "host" + i + ".test");
            // The port and local port are built from text: for i = 3 they are "2203" and "9003",
            // checked below as 2200 + i and 9000 + i.
            enter(editor, "portField", "220" + i);
            enter(editor, "localPort", "900" + i);
            enter(editor, "remoteHost", "localhost");
            enter(editor, "remotePort", "5432");
            // The add button appends the forward from the fields, so it is the last entry in the
            // saved list.
            click(button(editor, b -> "addButton".equals(b.getId())));
            press(editor, ButtonType.CLOSE);
            saved("host" + index + ".test");
        }
        List<Configuration> saved = ApplicationPreferences.load(AccioFx.ACCIORC).getConfigurations();
        List<Class<?>> classes = List.of(JnlpOverSshLauncher2.class, JsonOverSshLauncher.class, WebStartOverSshLauncher.class,
                JnlpOverSshLauncher.class, SshTunnelsLauncher.class);
        assertEquals(types.size(), saved.size());
        for (int i = 0; i < types.size(); i++) {
            String type = types.get(i);
            SSHConfiguration c = (SSHConfiguration) saved.stream().filter(p -> p.getName().equals(type)).findFirst().orElseThrow();
            // Each profile is named after its type label, and the user name stays at its default,
            // "remote".
            assertEquals(List.of(classes.get(i), "host" + i + ".test", 2200 + i, "remote"), List.of(c.getClass(), c.getHost(), c.getPort(), c.getUsername()));
            PortForward added = c.getLocalPortForward().get(c.getLocalPortForward().size() - 1);
            assertEquals(List.of(9000 + i, "localhost", 5432), List.of(added.getLocalPort(), added.getHost(), added.getRemotePort()));
        }
    }

    @Test
    void chooserListsEditsSetsTheDefaultExecutesAndCountsDownToAutoStart() throws Exception {
        try (Http web = new Http(0)) {
            saveProfiles(null, jnlpProfile("Beta", web.url("/beta.jnlp")), jnlpProfile("Alpha", web.url("/alpha.jnlp")));
            app = startApp();
            ProfileChooser chooser = chooser(app);
            @SuppressWarnings("unchecked")
            ListView<Configuration> list = nodes(chooser, ListView.class).get(0);
            // The list is sorted by name, although Beta was saved first.
            assertEquals(List.of("Alpha", "Beta"), fx(() -> list.getItems().stream().map(Configuration::getName).toList()));

            fx(() -> {
                list.getSelectionModel().select(1);
                return null;
            });
            click(button(chooser, "Default"));
            // Choosing the default writes it to the file at once.
            assertTrue(acciorc().contains("\"defaultLauncher\": \"" + fx(() -> list.getItems().get(1).getUUID()) + "\""));
            fx(() -> {
                list.getSelectionModel().select(0);
                return null;
            });
            // The Edit button is fired through later so that the test can then find and close the
            // editor.
            later(button(chooser, "Edit")::fire);
            DialogPane editor = editor();
            enter(editor, "nameField", "Alpha edited");
            press(editor, ButtonType.CLOSE);
            saved("Alpha edited");

            click(button(chooser, "Launch"));
            waitFor("alpha requested", () -> web.requested("GET /alpha.jnlp"));
            // Launching hides the chooser, and Stop shows it again.
            assertFalse(fx(chooser::isVisible), "the console shows the running profile");
            click(button(app.getPrimaryStage().getScene().getRoot(), "Stop"));
            assertTrue(fx(chooser::isVisible));
            closeApp(app);

            // Beta is the default now: a click cancels its count down, without a click it starts after five seconds.
            AccioFx cancelled = startApp();
            assertTrue(texts(chooser(cancelled)).contains("Launching Beta in 5 s, click to cancel."));
            fx(() -> {
                // A click anywhere on the main pane cancels the count down.
                Event.fireEvent(cancelled.getPrimaryStage().getScene().lookup(".accio-main"), new MouseEvent(MouseEvent.MOUSE_CLICKED,
                        0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
                return null;
            });
            // The fourth child holds the count-down text, which is empty once cancelled.
            assertEquals("", fx(() -> ((Label) chooser(cancelled).getChildren().get(3)).getText()));
            app = startApp();
            ProfileChooser counting = chooser(app);
            waitFor("beta auto started", () -> !fx(counting::isVisible) && web.requested("GET /beta.jnlp"));
            assertTrue(fx(chooser(cancelled)::isVisible), "the cancelled count down, which began first, launched nothing");
            closeApp(cancelled);
        }
    }

    @Test
    void preferencesKeepEveryProfileTypeAndFallBackToTheBackup() throws Exception {
        List<LauncherBase> all = List.of(new JsonLauncher(), new JnlpLauncher(), new WebStartOverSshLauncher(), new JnlpOverSshLauncher(),
                new JnlpOverSshLauncher2(), new SSHConfiguration(), new SshTunnelsLauncher(), new JsonOverSshLauncher());
        ApplicationPreferences prefs = new ApplicationPreferences();
        for (LauncherBase c : all) {
            c.setToDefault();
            if (c instanceof SSHConfiguration ssh) {
                ssh.setHost(c.getClass().getSimpleName() + ".test");
            }
        }
        prefs.getConfigurations().addAll(all);
        // Index 3 is the JnlpOverSshLauncher, whose id starts with its host.
        prefs.defaultLauncher = all.get(3).getUUID();
        prefs.savePreferences(AccioFx.ACCIORC);
        String json = acciorc();
        for (LauncherBase c : all) {
            assertTrue(json.contains("\"type\": \"" + c.getClass().getSimpleName() + "\""), c.getClass().getName());
        }

        ApplicationPreferences loaded = ApplicationPreferences.loadPreferences();
        // Profiles were saved without a mode, and loading reads that as Local.
        assertEquals(AppMode.Local, loaded.appMode.get(), "profiles without a mode are local");
        List<Configuration> configs = loaded.getConfigurations();
        // Local profiles come first on load, whatever order they were saved in.
        assertEquals(List.of(JnlpLauncher.class, JsonLauncher.class), configs.subList(0, 2).stream().map(Object::getClass).toList(),
                "local profiles come first");
        assertEquals("JnlpOverSshLauncher.test", loaded.getDefaultConfiguration().orElseThrow().getId().split(" ")[0]);
        SshTunnelsLauncher tunnels = (SshTunnelsLauncher) configs.stream().filter(c -> c instanceof SshTunnelsLauncher).findFirst().orElseThrow();
        // SshTunnelsLauncher defaults after setToDefault: port 62442 and a first forward from 8432
        // to 5432.
        assertEquals(List.of(62442, 8432, 5432), List.of(tunnels.getPort(), tunnels.getLocalPortForward().get(0).getLocalPort(),
                tunnels.getLocalPortForward().get(0).getRemotePort()));
        // A good file, once loaded, is copied to .backup.
        File backup = new File(AccioFx.ACCIORC.getPath() + ".backup");
        assertEquals(all.size(), ApplicationPreferences.load(backup).getConfigurations().size());

        // A broken file is kept as .error, and the profiles are loaded from the backup and written
        // back to acciorc.
        Files.writeString(AccioFx.ACCIORC.toPath(), "{ not json");
        ApplicationPreferences restored = ApplicationPreferences.loadPreferences();
        assertEquals(all.size(), restored.getConfigurations().size());
        assertEquals("{ not json", Files.readString(new File(AccioFx.ACCIORC.getPath() + ".error").toPath()));
        assertEquals(all.size(), ApplicationPreferences.load(AccioFx.ACCIORC).getConfigurations().size(), "acciorc restored");

        Files.delete(backup.toPath());
        Files.delete(AccioFx.ACCIORC.toPath());
        // With neither file present the result is empty with mode Unknown, but it still gets a
        // UUID.
        ApplicationPreferences none = ApplicationPreferences.loadPreferences();
        assertEquals(AppMode.Unknown, none.appMode.get());
        assertTrue(none.getConfigurations().isEmpty());
        assertNotNull(none.getUUID());
    }

    @Test
    void goodPreferencesStayWhenTheirBackupCannotBeWritten() throws Exception {
        saveProfiles(null, jnlpProfile("Kept", "http://127.0.0.1/app.jnlp"));
        // A folder at the backup path makes the backup write fail; the good file must still load
        // and is not moved to .error.
        Files.createDirectory(new File(AccioFx.ACCIORC.getPath() + ".backup").toPath());
        ApplicationPreferences loaded = ApplicationPreferences.loadPreferences();
        assertEquals(List.of("Kept"), loaded.getConfigurations().stream().map(Configuration::getName).toList());
        assertFalse(new File(AccioFx.ACCIORC.getPath() + ".error").exists());
    }
}
