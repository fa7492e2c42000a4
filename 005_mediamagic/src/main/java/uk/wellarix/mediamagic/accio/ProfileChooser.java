/*
 * Profile list pane backed directly by the preferences' configuration list; selecting a row
 * enables the launch, edit, delete and default buttons, and each of these changes is written back
 * with savePreferences. Launching goes through execute, which cancels any countdown, creates the
 * launcher, hands it to the consumer set by setLauncher and starts it. startDefaultLauncher runs
 * that same path after a five-second countdown. New profiles come from dialogs, from address
 * probes run on a daemon thread via inBackground, or from a network scan, and accepted results end
 * in addProfiles on the FX thread, which skips profiles already known.
 */
package uk.wellarix.mediamagic.accio;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.netscan.NetScan;
import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.pref.Configuration;
import uk.wellarix.mediamagic.accio.pref.ConfigurationEditor;
import uk.wellarix.mediamagic.accio.pref.LauncherBase;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpOverSshLauncher2;
import uk.wellarix.mediamagic.accio.pref.jnlp.WebStartOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.json.JsonLauncher;
import uk.wellarix.mediamagic.accio.pref.json.JsonOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHConfiguration;
import uk.wellarix.mediamagic.accio.pref.ssh.SshTunnelsLauncher;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.common.util.SSHUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * The list of launch profiles: launch, edit, delete, choose the default, and create new profiles.
 */
public class ProfileChooser extends VBox {

    public static final Logger log = MLogger.log(ProfileChooser.class);

    /** Seconds before the default profile is launched. */
    private static final int COUNTDOWN_SECONDS = 5;

    /** Profile types reached over SSH, offered by addRemoteProfile. */
    private static final List<Class<? extends LauncherBase>> REMOTE_TYPES = List.of(
            JnlpOverSshLauncher2.class,
            JsonOverSshLauncher.class,
            WebStartOverSshLauncher.class,
            JnlpOverSshLauncher.class,
            SshTunnelsLauncher.class);

    /**
     * Its configuration list is the ListView's item list itself, so adding to or removing from it
     * updates the view immediately.
     */
    private final ApplicationPreferences preferences;
    private final ListView<Configuration> list = new ListView<>();
    private final Label status = new Label();
    /**
     * Starts as a no-op so execute works before setLauncher is called; it receives each new
     * launcher before start is called on it.
     */
    private Consumer<ApplicationLauncher> launcher = l -> {
    };
    /**
     * Null whenever no countdown is running; stopTimer relies on this to tell whether there is
     * anything to cancel.
     */
    private Timeline timer;

    public ProfileChooser(ApplicationPreferences preferences) {
        super(8);
        this.preferences = preferences;
        getStyleClass().add("profile-chooser");
        setPadding(new Insets(16));
        // Capping the maximum at the preferred size keeps the pane from stretching to fill its
        // parent.
        setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);

        Label title = new Label("Choose a profile");
        title.getStyleClass().add("title");

        list.setItems(preferences.getConfigurations());
        list.setCellFactory(v -> new ProfileCell());
        list.setPrefSize(420, 240);
        list.setPlaceholder(new Label("No profiles yet, create one with the New menu."));
        // Only a double click on a selected row launches; single clicks just select.
        list.setOnMouseClicked(e -> {
            Configuration c = list.getSelectionModel().getSelectedItem();
            if (e.getClickCount() == 2 && c != null) {
                execute(c);
            }
        });

        Button launch = new Button("Launch", new AwesomeIcon(AwesomeIcon.play));
        launch.setDefaultButton(true);
        launch.setOnAction(e -> execute(list.getSelectionModel().getSelectedItem()));
        Button edit = new Button("Edit", new AwesomeIcon(AwesomeIcon.pencil));
        edit.setOnAction(e -> edit(list.getSelectionModel().getSelectedItem()));
        Button delete = new Button("Delete", new AwesomeIcon(AwesomeIcon.trash_alt));
        delete.setOnAction(e -> delete(list.getSelectionModel().getSelectedItem()));
        Button makeDefault = new Button("Default", new AwesomeIcon(AwesomeIcon.star));
        makeDefault.setOnAction(e -> makeDefault(list.getSelectionModel().getSelectedItem()));
        // While nothing is selected these buttons are disabled, so their handlers are never handed
        // a null configuration.
        for (Button b : List.of(launch, edit, delete, makeDefault)) {
            b.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        }
        HBox buttons = new HBox(8, makeDefault, edit, delete, launch);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        status.setWrapText(true);
        status.setMaxWidth(420);

        getChildren().addAll(title, list, buttons, status);
    }

    public void setLauncher(Consumer<ApplicationLauncher> launcher) {
        this.launcher = launcher;
    }

    /**
     * Launches the default profile after a countdown, unless {@link #stopTimer()} is called first.
     */
    public void startDefaultLauncher() {
        Optional<Configuration> c = preferences.getDefaultConfiguration();
        // With no default profile nothing is selected and the status line is left as it was.
        if (c.isEmpty()) {
            return;
        }
        Configuration config = c.get();
        list.getSelectionModel().select(config);
        // A one-element array gives the KeyFrame lambda a counter it can change while the variable
        // itself stays effectively final.
        int[] remaining = {COUNTDOWN_SECONDS};
        status.setText(countdownText(config, remaining[0]));
        // The status first shows 5; the ticks set it to 4, 3, 2 and 1, and on the fifth tick the
        // counter reaches 0 and execute launches the profile, which also stops the timeline and
        // clears the status.
        timer = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            remaining[0]--;
            if (remaining[0] <= 0) {
                execute(config);
            } else {
                status.setText(countdownText(config, remaining[0]));
            }
        }));
        // The cycle count equals the countdown, so the launch happens on the last cycle and only
        // once.
        timer.setCycleCount(COUNTDOWN_SECONDS);
        timer.play();
    }

    private static String countdownText(Configuration c, int seconds) {
        return "Launching " + c.getName() + " in " + seconds + " s, click to cancel.";
    }

    public void stopTimer() {
        if (timer != null) {
            timer.stop();
            timer = null;
            // The status is cleared only when a countdown was actually cancelled, so other status
            // messages survive a stray call.
            status.setText("");
        }
    }

    /**
     * Creates the profile's launcher, makes it the current one and starts it.
     */
    public void execute(Configuration c) {
        // Cancelling first stops a manual launch during the countdown from being followed by a
        // second launch of the default.
        stopTimer();
        log.error("Launching {}", c.getName());
        ApplicationLauncher l = c.createLauncher();
        launcher.accept(l);
        l.start();
    }

    /**
     * The editor's result is not used here; the preferences are saved regardless, and refresh
     * redraws the cells because the profile may have changed in place.
     */
    private void edit(Configuration c) {
        ConfigurationEditor.edit(c);
        preferences.markChanged();
        preferences.savePreferences();
        list.refresh();
    }

    private void delete(Configuration c) {
        if (!FXErrors.showYesNoDialog(this, "Delete profile", "Delete the profile " + c.getName() + "?")) {
            return;
        }
        preferences.getConfigurations().remove(c);
        // The default is forgotten when its profile is deleted, so defaultLauncher never names a
        // profile that is no longer in the list.
        if (Strings.equals(preferences.defaultLauncher, c.getUUID())) {
            preferences.defaultLauncher = null;
        }
        // clean runs only after the profile has left the list and the user has confirmed.
        c.clean();
        preferences.savePreferences();
    }

    private void makeDefault(Configuration c) {
        // refresh makes the "(default)" marker move to the newly chosen row.
        preferences.defaultLauncher = c.getUUID();
        preferences.markChanged();
        preferences.savePreferences();
        list.refresh();
    }

    /**
     * Asks for the address of a .jnlp or .json file, or of a server page linking to .jnlp files, and adds the
     * profiles found there.
     */
    public void addLocalProfile() {
        Optional<String> address = askAddress("Local AutoMagic Launcher",
                "Address of the application (.jnlp or .json file) or of the AutoMagic server");
        if (address.isEmpty()) {
            return;
        }
        String text = address.get();
        // This runs on the worker thread, so a malformed address surfaces as an exception in
        // inBackground and is shown in an error dialog.
        inBackground("Probing " + text, () -> {
            URI uri = new URI(text);
            // An opaque URI has no path; the empty string then falls through to the server probe.
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (path.endsWith(".json")) {
                return List.<Configuration>of(JsonLauncher.createFromURL(uri.toURL()));
            } else if (path.endsWith(".jnlp")) {
                JnlpLauncher l = JnlpLauncher.createFromURI(uri);
                return l == null ? List.<Configuration>of() : List.<Configuration>of(l);
            }
            return NetScan.probeServerAt(uri);
        }, found -> {
            // A single result opens in the editor before it is added, but it is added whatever the
            // editor returns; addProfiles reports an empty result.
            if (found.size() == 1) {
                ConfigurationEditor.edit(found.get(0));
            }
            addProfiles(found, text);
        });
    }

    /**
     * Asks for the type of SSH profile, then edits a new profile of that type and adds it.
     */
    public void addRemoteProfile() {
        ComboBox<Class<? extends LauncherBase>> types = new ComboBox<>(FXCollections.observableArrayList(REMOTE_TYPES));
        types.setConverter(new LaunchConverter());
        // Selecting the first type means OK always yields a type.
        types.getSelectionModel().selectFirst();

        Dialog<Class<? extends LauncherBase>> d = new Dialog<>();
        d.setTitle("Remote AutoMagic Launcher");
        d.setHeaderText("How is the server reached?");
        d.getDialogPane().setContent(types);
        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        d.getDialogPane().getStylesheets().addAll(AccioFx.getStyleSheets());
        // Cancel or closing the window gives null, which showAndWait turns into an empty Optional.
        d.setResultConverter(b -> b == ButtonType.OK ? types.getValue() : null);

        Optional<Class<? extends LauncherBase>> type = d.showAndWait();
        if (type.isEmpty()) {
            return;
        }
        try {
            // Each offered type needs a public no-argument constructor; a reflection failure is
            // shown to the user instead of being thrown.
            LauncherBase config = type.get().getDeclaredConstructor().newInstance();
            config.setToDefault();
            // The new profile is added only when the editor returns one, and its name is used as
            // the place it came from.
            ConfigurationEditor.edit(config).ifPresent(c -> addProfiles(List.<Configuration>of(c), c.getName()));
        } catch (ReflectiveOperationException e) {
            FXErrors.exception(e);
        }
    }

    /**
     * Writes a new SSH key pair to the Accio folder, loads it, and shows the public key.
     */
    public void generateKeyPair() {
        File privateKey = AccioFx.ACCIOID_PRIVATE_FILE;
        File publicKey = AccioFx.ACCIOID_PUBLIC_FILE;
        // Only an existing private key triggers the confirmation; otherwise the pair is written
        // straight away.
        if (privateKey.exists() && !FXErrors.showYesNoDialog(this, "Generate Key Pair",
                "A key pair exists already. Replace it? Servers that know the old public key will refuse the new one.")) {
            return;
        }
        try {
            // The folder is created first so that writing the key files does not fail on a missing
            // parent.
            privateKey.getParentFile().mkdirs();
            SSHUtils.generateKeyPair(publicKey, privateKey);
            SSHUtils.reloadIdentities(privateKey);

            // The public key is read back from the file just written; any failure up to here ends
            // in the error dialog.
            TextArea key = new TextArea(Files.readFileToString(publicKey));
            key.setEditable(false);
            key.setWrapText(true);
            Dialog<Void> d = new Dialog<>();
            d.setTitle("Generate Key Pair");
            d.setHeaderText("Add this public key to ~/.ssh/authorized_keys of the account on the server.\n"
                    + "It is saved in " + publicKey);
            d.getDialogPane().setContent(key);
            d.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            d.showAndWait();
        } catch (Exception e) {
            FXErrors.exception(e);
        }
    }

    /**
     * Scans the local networks for an AutoMagic server in the background and adds the profiles it offers.
     */
    public void scanForServersLater() {
        // The flag is shared with the scan thread and is raised when the dialog hides, whether by
        // Cancel or by the close after the scan.
        AtomicBoolean stop = new AtomicBoolean(false);
        Label message = new Label("Scanning the local network");
        message.setMinWidth(300);
        Dialog<Void> d = new Dialog<>();
        d.setTitle("Scan for local servers");
        d.setHeaderText("Looking for an AutoMagic server");
        d.getDialogPane().setContent(new HBox(10, new ProgressIndicator(), message));
        d.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        d.setOnHidden(e -> stop.set(true));
        d.show();

        Thread scan = new Thread(() -> {
            Optional<List<Configuration>> found;
            try {
                // Each address being checked is posted to the FX thread for the label, and a null
                // address clears it.
                found = NetScan.scanForServers(stop, a -> Platform.runLater(() -> message.setText(a == null ? "" : "Checking " + a)));
            } catch (Exception e) {
                log.error("While scanning for servers", e);
                // A failed scan is treated like finding nothing, so the user sees the same "no
                // server" message.
                found = Optional.empty();
            }
            // Read before the close below, because closing the dialog fires setOnHidden and raises
            // the flag, which would make every finished scan look cancelled.
            boolean cancelled = stop.get();
            Optional<List<Configuration>> result = found;
            Platform.runLater(() -> {
                d.close();
                if (cancelled) {
                    return;
                }
                if (result.isEmpty()) {
                    FXErrors.info(this, "Scan for local servers", "No AutoMagic server was found on the local network.");
                } else {
                    addProfiles(result.get(), "the local network");
                }
            });
        }, "Accio server scan");
        // Daemon thread, so an unfinished scan does not keep the JVM alive on exit.
        scan.setDaemon(true);
        scan.start();
    }

    /**
     * Asks for the address of an AutoMagic server and adds the applications its page links to.
     */
    public void probeServer() {
        Optional<String> address = askAddress("Probe automagic server", "Address of the AutoMagic server page");
        if (address.isEmpty()) {
            return;
        }
        String text = address.get();
        // Unlike addLocalProfile, the address is always treated as a server page, whatever its
        // suffix.
        inBackground("Probing " + text, () -> NetScan.probeServerAt(new URI(text)), found -> addProfiles(found, text));
    }

    private Optional<String> askAddress(String title, String header) {
        TextInputDialog d = new TextInputDialog("http://");
        d.setTitle(title);
        d.setHeaderText(header);
        // Surrounding spaces are trimmed, and a blank entry or Cancel both give an empty Optional.
        return d.showAndWait().map(String::trim).filter(s -> !s.isEmpty());
    }

    /**
     * The message stays in the status line while the work runs. On success or failure the status
     * is cleared on the FX thread before then or the error dialog runs, so a status set by then
     * stays visible.
     */
    private void inBackground(String message, Callable<List<Configuration>> work, Consumer<List<Configuration>> then) {
        status.setText(message);
        Thread t = new Thread(() -> {
            try {
                List<Configuration> found = work.call();
                Platform.runLater(() -> {
                    status.setText("");
                    then.accept(found);
                });
            } catch (Exception e) {
                log.error(message, e);
                Platform.runLater(() -> {
                    status.setText("");
                    FXErrors.exception(e);
                });
            }
        }, "Accio probe");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Adds the profiles that are not known yet (same type and id) and saves the preferences.
     */
    private void addProfiles(List<Configuration> found, String where) {
        if (found.isEmpty()) {
            FXErrors.info(this, "No applications", "No AutoMagic applications were found at " + where + ".");
            return;
        }
        List<Configuration> added = new ArrayList<>();
        for (Configuration c : found) {
            boolean known = preferences.getConfigurations().stream()
                    .anyMatch(p -> c.getClass() == p.getClass() && Strings.equals(p.getId(), c.getId()));
            if (known) {
                log.error("Profile for {} already exists", c.getId());
            } else {
                added.add(c);
            }
        }
        preferences.getConfigurations().addAll(added);
        preferences.savePreferences();
        status.setText(added.size() + " profile(s) added.");
    }

    /**
     * Cells are reused, so an empty cell must clear both text and graphic or it would still show
     * an earlier profile.
     */
    private class ProfileCell extends ListCell<Configuration> {
        @Override
        protected void updateItem(Configuration item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                return;
            }
            boolean isDefault = Strings.equals(preferences.defaultLauncher, item.getUUID());
            // Two lines are shown: the name, with a marker when its UUID is the default, and below
            // it the id or an empty string.
            setText(item.getName() + (isDefault ? "  (default)" : "") + "\n" + Strings.coalesce(item.getId(), ""));
            if (item.getIcon() != null) {
                // The icon is loaded at 32x32 with its ratio kept and smoothing on, in the
                // background, so scrolling does not wait for it.
                setGraphic(new ImageView(new Image(item.getIcon(), 32, 32, true, true, true)));
            } else {
                // With no icon, SSH profiles get a cloud symbol and all others a desktop one.
                setGraphic(new AwesomeIcon(item instanceof SSHConfiguration ? AwesomeIcon.cloud : AwesomeIcon.desktop, AwesomeIcon.MEDUIM_SIZE));
            }
        }
    }
}
