/*
 * Runs the JavaFX desktop client. init moves identity and rc files from older locations into the
 * per-user .accio directory. start then loads preferences, builds a ProfileChooser whose launcher
 * callback sets logPane's current launcher, and lays out a menu bar, a console text area, the
 * chooser overlay and a status bar in one stage. The chooser is visible only while no launcher is
 * current and the debug toggle is off, and each visibility change animates a blur on the console.
 * A static INSTANCE is set in start and cleared by hide, which tears the window down and exits the
 * platform when "Hide console on launch" is checked.
 */
package uk.wellarix.mediamagic.accio;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.Effect;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.logging.TextAreaOutputHandler;
import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.pref.Configuration;
import uk.wellarix.mediamagic.accio.tools.Toast;
import uk.wellarix.mediamagic.accio.wizard.ModeSelectionStep;
import uk.wellarix.mediamagic.accio.wizard.SetupWizardPane;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.common.util.SSHUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.OS;
import uk.wellarix.mediamagic.core.utils.Strings;

public class AccioFx extends Application {

    public static final Logger log = MLogger.log(AccioFx.class);

    /**
     * Set by the static block from the APP_HOME environment variable; null when that variable is
     * unset.
     */
    public static File APP_HOME;

    /**
     * Per-user directory under the home folder; init creates it, and it is the target of every
     * file moved by upgrade.
     */
    public static final File APP_DIR = new File(System.getProperty("user.home"), ".accio");

    /**
     * Directory for cached files; its contents are removed by clearApplicationCache.
     */
    public static final File CACHE_DIR = new File(OS.CACHE, "accio");

    /**
     * Configuration file; upgrade fills it from an older .accio2rc when it is absent.
     */
    public static final File ACCIORC = new File(APP_DIR, "acciorc");

    /**
     * Private identity file handed to SSHUtils.reloadIdentities in start.
     */
    public static final File ACCIOID_PRIVATE_FILE = new File(APP_DIR, ".accioid");

    /**
     * Public half of the identity pair, moved into place by upgrade like the private file.
     */
    public static final File ACCIOID_PUBLIC_FILE = new File(APP_DIR, "accioid.pub");

    static {
        String appHome = System.getenv("APP_HOME");
        if (appHome != null) {
            APP_HOME = new File(appHome);
        } else {
            APP_HOME = null;
        }
    }

    /**
     * Turned true by stop and exposed through getConsoleClosed, so holders of the flag can see
     * that the application has shut down.
     */
    private final AtomicBoolean consoleClosed = new AtomicBoolean(false);

    public static String getVersionName() {
        return "Accio-4.1";
    }

    /**
     * Returns the instance set by start; null before start runs and after hide has torn the window
     * down.
     */
    public static final AccioFx getApplication() {
        return INSTANCE;
    }

    /**
     * Root layout with the menu bar on top, centerPane in the middle and the status bar at the
     * bottom. hide sets this and the other UI fields to null, so code running after hide must not
     * rely on them.
     */
    private BorderPane borderPane = new BorderPane();
    private AnchorPane centerPane = new AnchorPane();
    /**
     * Holds the console text area and the current-launcher property that drives the chooser's
     * visibility.
     */
    private AccioMain logPane = new AccioMain();
    /**
     * start points both primaryStage and accioStage at the one stage JavaFX passes in.
     */
    private Stage primaryStage;

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    // console output sink
    private Consumer<String> outputToConsole = (s) -> System.out.println(s);

    private ApplicationPreferences preferences;

    private Stage accioStage;

    /**
     * Hides at once if the primary stage is already showing. Otherwise it registers a
     * showing-property listener that calls hide the first time the stage shows, holding this
     * application only through a weak reference.
     */
    public void hideWhenPrimaryStageIsVisible() {
        if (getPrimaryStage().isShowing()) {
            hide();
        } else {
            getPrimaryStage().showingProperty().addListener(new OnMainStageHide(this));
        }
    }

    /**
     * Must run on the FX thread. With hideConsoleOnLaunch unchecked it does nothing. When checked,
     * it hides the stage, drops the UI and preferences references, clears INSTANCE, detaches the
     * log handler and calls Platform.exit, which in turn leads JavaFX to call stop.
     */
    public void hide() {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("This method must be called on the FxApplicationThread");
        }
        if (hideConsoleOnLaunch.get()) {
            accioStage.hide();
            centerPane = null;
            borderPane = null;
            logPane = null;
            preferences = null;
            accioStage = null;
            primaryStage.setScene(null);
            INSTANCE = null;
            // Detaching the handler stops log records from being written into the text area whose
            // pane was just dropped.
            java.util.logging.Logger.getLogger("uk").removeHandler(logHandler);
            Platform.exit();
        }
    }

    public boolean isHideConsoleOnLaunch() {
        return hideConsoleOnLaunch.get();
    }

    private static AccioFx INSTANCE;

    /**
     * Created in start from the loaded preferences; createMenuBar binds menu actions to its
     * methods, so it must exist before the menu bar is built.
     */
    private ProfileChooser chooser;

    private MenuBar menuBar;

    /**
     * The wizard overlay currently in centerPane, or null when none is shown.
     */
    private Node setupWizard;

    /**
     * Defaults to a no-op so getOnConsoleClosed returns something runnable until a caller sets its
     * own action.
     */
    private Runnable onConsoleClosed = () -> {
    };

    /**
     * Writes log records into the console text area. It is created in start and read by
     * createMenuBar to preselect a log level, so start must create it before building the menus.
     */
    private TextAreaOutputHandler logHandler;

    public AtomicBoolean getConsoleClosed() {
        return consoleClosed;
    }

    public Consumer<String> getOutputToConsole() {
        return outputToConsole;
    }

    public void setOnConsoleClosed(Runnable onConsoleClosed) {
        this.onConsoleClosed = onConsoleClosed;
    }

    public Runnable getOnConsoleClosed() {
        return onConsoleClosed;
    }

    /**
     * Both flags start true and are bound both ways to the check items in the Log menu.
     */
    BooleanProperty hideConsoleOnLaunch = new SimpleBooleanProperty(true);
    BooleanProperty verifySignitures = new SimpleBooleanProperty(true);

    /**
     * Installed as the default handler early in start, then replaced near the end of start by one
     * that shows an error dialog.
     */
    Thread.UncaughtExceptionHandler exceptionHandler = (t, e) -> log.error("Uncaught exception", e);

    public boolean getVerifySignitures() {
        return verifySignitures.get();
    }

    /**
     * JavaFX runs this before start and off the FX thread. It ensures the app directory exists and
     * then moves older files into it.
     */
    @Override
    public void init() throws Exception {
        super.init();
        APP_DIR.mkdirs();
        upgrade();
    }

    /**
     * Handles the private key, public key and rc file alike. If the new file is missing, the old
     * locations are checked in array order, .accio first and then the home folder. The first one
     * found is renamed to the new path and the search stops, so an existing new file is never
     * overwritten. For example, with no ~/.accio/.accioid but a ~/.accioid present, the latter is
     * moved into ~/.accio.
     */
    public void upgrade() throws Exception {
        File HOME_DIR = new File(System.getProperty("user.home"));
        File[] OLD_ACCIOID_PRIVATE_FILE = new File[]{new File(new File(HOME_DIR, ".accio"), ".accioid"),
                                                     new File(HOME_DIR, ".accioid")};
        File[] OLD_ACCIOID_PUBLIC_FILE = new File[]{new File(new File(HOME_DIR, ".accio"), "accioid.pub"),
                                                    new File(HOME_DIR, "accioid.pub")};
        File[] OLD_RC = new File[]{new File(new File(HOME_DIR, ".accio"), ".accio2rc"),
                                   new File(HOME_DIR, ".accio2rc")};

        if (!ACCIOID_PRIVATE_FILE.exists()) {
            for (File oldId : OLD_ACCIOID_PRIVATE_FILE) {
                if (oldId.exists()) {
                    ACCIOID_PRIVATE_FILE.getParentFile().mkdirs();
                    oldId.renameTo(ACCIOID_PRIVATE_FILE);
                    break;
                }
            }
        }

        if (!ACCIOID_PUBLIC_FILE.exists()) {
            for (File oldId : OLD_ACCIOID_PUBLIC_FILE) {
                if (oldId.exists()) {
                    ACCIOID_PUBLIC_FILE.getParentFile().mkdirs();
                    oldId.renameTo(ACCIOID_PUBLIC_FILE);
                    break;
                }
            }

        }

        if (!ACCIORC.exists()) {
            for (File oldRC : OLD_RC) {
                if (oldRC.exists()) {
                    ACCIORC.getParentFile().mkdirs();
                    oldRC.renameTo(ACCIORC);
                    break;
                }
            }
        }

    }

    /**
     * JavaFX calls this on the FX thread. The order of steps matters: preferences feed the
     * chooser, the chooser starts its default launcher, and logHandler must exist before
     * createMenuBar reads its level.
     */
    @Override
    public void start(Stage primaryStage) throws Exception {

        // Set first so that getApplication works for everything built during the rest of start.
        INSTANCE = this;
        MLogger.setLevel(Level.INFO);

        this.primaryStage = primaryStage;
        this.accioStage = primaryStage;

        preferences = ApplicationPreferences.loadPreferences();
        chooser = new ProfileChooser(preferences);

        // Loads the private identity, which upgrade may just have moved into place.
        SSHUtils.reloadIdentities(ACCIOID_PRIVATE_FILE);

        // start the launchers.
        chooser.setLauncher(logPane.currentLauncherProperty()::setValue);
        // The chooser reports its pick by setting logPane's current launcher, and the binding
        // below then hides the chooser.
        chooser.startDefaultLauncher();

        // Sits in the top-right corner of centerPane. While it is selected the chooser stays
        // hidden so the console can be read, and a double-click copies the whole console to the
        // clipboard.
        ToggleButton debugIcon = new ToggleButton(null, Icons.createIcon(
                "M2.021,9.748L2.021,9.748V9.746V9.748zM2.022,9.746l5.771,5.773l-5.772,5.771l2.122,2.123l7.894-7.895L4.143,7.623L2.022,9.746zM12.248,23.269h14.419V20.27H12.248V23.269zM16.583,17.019h10.084V14.02H16.583V17.019zM12.248,7.769v3.001h14.419V7.769H12.248z",
                Icons.Size.Medium));

        debugIcon.setOnMouseClicked((e) -> {
            if (e.getClickCount() == 2) {
                // copy console.
                logPane.getTextArea().selectAll();
                logPane.getTextArea().copy();
                Toast.show("Console has been copied to clipboard", debugIcon);
                // Consuming the click keeps the double-click from travelling on to other handlers.
                e.consume();
            }
        });
        AnchorPane.setTopAnchor(debugIcon, 5d);
        AnchorPane.setRightAnchor(debugIcon, 5d);

        // Set false before the listener and binding are attached. When the binding then makes the
        // chooser visible at start-up, the listener fires and the blur plays.
        chooser.setVisible(false);
        chooser.visibleProperty().addListener((v, o, n) -> {
            blurMainPanel(logPane, chooser);
            ApplicationLauncher launcher = logPane.currentLauncherProperty().get();
            // A current launcher is stopped only on the change that makes the chooser visible, not
            // when it hides.
            if (n && launcher != null) {
                launcher.stop();
            }
        });
        // For example, with no current launcher and the debug toggle off the chooser shows;
        // selecting the toggle hides it even though no launcher is set.
        chooser.visibleProperty().bind(logPane.currentLauncherProperty().isNull().and(debugIcon.selectedProperty().not()));

        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        // Registers the icon font used by AwesomeIcon; the size argument only affects the Font
        // returned, which is not kept.
        Font.loadFont(AwesomeIcon.class.getResource("fontawesome-webfont.ttf").toExternalForm(), 12);

        // At first only SEVERE records reach the text area, and the Log menu can change that. From
        // here on, outputToConsole writes into the text area instead of standard output.
        logHandler = new TextAreaOutputHandler(logPane.getTextArea());
        outputToConsole = logHandler::writeln;
        logHandler.setLevel(Level.SEVERE);
        java.util.logging.Logger.getLogger("uk").addHandler(logHandler);


        anchorAll(borderPane, 0);
        accioStage.setTitle("Accio remote access client");

        // The BorderPane, anchored at zero on all sides, is wrapped in an AnchorPane so it fills
        // the scene at any window size.
        accioStage.setScene(new Scene(new AnchorPane(borderPane)));
        accioStage.setHeight(600);
        accioStage.setWidth(800);
        accioStage.getScene().getStylesheets().addAll(getStyleSheets());
        accioStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/logo.png")));
        accioStage.show();
        printLicences();

        // An event filter sees every click in the window before its target does, so any click
        // stops the chooser's timer.
        borderPane.addEventFilter(MouseEvent.MOUSE_CLICKED, (e) -> {
            chooser.stopTimer();
        });

        // 'autostart' must appear as a raw command-line argument. Without a default configuration
        // nothing is launched.
        if (getParameters().getRaw().contains("autostart")) {
            Optional<Configuration> c = preferences.getDefaultConfiguration();
            if (c.isPresent()) {
                chooser.execute(c.get());
            }
        }
        anchorAll(logPane, 0);
        // Children are stacked back to front: the console, then the centred chooser over it, then
        // the debug toggle on top.
        centerPane.getChildren().addAll(logPane, anchorAll(new CenteredPanel(chooser), 0), debugIcon);
        menuBar = createMenuBar();

        MStatusBar statusBar = new MStatusBar();

        borderPane.setCenter(centerPane);
        borderPane.setTop(menuBar);
        borderPane.setBottom(statusBar);

        // A first run, with the mode still Unknown, opens the setup wizard over the centre pane.
        if (preferences.appMode.get() == ApplicationPreferences.AppMode.Unknown)
            showSetupWizard();

        // From here on, uncaught exceptions on any thread are shown in an error dialog posted to
        // the FX thread with runLater.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> Platform.runLater(() -> FXErrors.exception("Error", e)));

        primaryStage.toFront();
    }

    /**
     * Removes any wizard already shown so only one sits in centerPane. It then builds a wizard
     * with a single mode-selection step, lays it over the whole centre pane and disables the menu
     * bar until the wizard is skipped or finished.
     */
    private void showSetupWizard() {
        hideSetupWizard();
        var wizard = new SetupWizardPane();
        wizard.setOnSkip(this::hideSetupWizard);
        wizard.setOnFinish(this::finishSetupWizard);
        wizard.setSteps(List.of(new ModeSelectionStep(wizard, wizard.getDraft())));
        setupWizard = wizard;
        anchorAll(setupWizard, 0d);
        centerPane.getChildren().add(setupWizard);
        menuBar.setDisable(true);
    }

    /**
     * Copies the wizard draft into preferences. Each draft configuration is added unless one of
     * the same class and id already exists, in which case it is logged and skipped. A null draft
     * mode becomes Unknown, so the wizard opens again on the next start. Preferences are then
     * saved and the wizard removed.
     */
    private void finishSetupWizard() {
        if (setupWizard instanceof SetupWizardPane wizard) {
            var draft = wizard.getDraft();
            for (var c : new ArrayList<>(draft.getConfigurations())) {
                boolean known = preferences.getConfigurations().stream().
                        anyMatch(p -> c.getClass() == p.getClass() && Strings.equals(p.getId(), c.getId()));
                if (!known)
                    preferences.getConfigurations().add(c);
                else
                    log.error("Profile for {} already exists", c.getId());
            }
            preferences.appMode.set(draft.appMode.get() == null ? ApplicationPreferences.AppMode.Unknown : draft.appMode.get());
            // For example, a first run that adds one configuration to empty preferences makes it
            // the default launcher; with two configurations the default is left alone.
            if (preferences.getConfigurations().size() == 1) {
                preferences.defaultLauncher = preferences.getConfigurations().get(0).getUUID();
            }
            preferences.markChanged();
            preferences.savePreferences();
        }
        hideSetupWizard();
    }

    /**
     * Changes nothing in centerPane when no wizard is shown, but always re-enables the menu bar.
     * menuBar must already exist; start builds it before the first call.
     */
    private void hideSetupWizard() {
        if (setupWizard instanceof SetupWizardPane wizard)
            wizard.dispose();
        if (setupWizard != null) {
            centerPane.getChildren().remove(setupWizard);
            setupWizard = null;
        }
        menuBar.setDisable(false);
    }

    /**
     * Builds the New, Tools and Log menus. Their actions call chooser methods and methods of this
     * class, so chooser and logHandler must be set first.
     */
    public MenuBar createMenuBar() {
        Menu newMenu = new Menu("New");
        newMenu.getItems().addAll(
                createMenu("Setup Wizard", AwesomeIcon.magic, this::showSetupWizard),
                new SeparatorMenuItem(),
                createMenu("Local AutoMagic Launcher", AwesomeIcon.plus, chooser::addLocalProfile),
                createMenu("Remote AutoMagic Launcher", AwesomeIcon.plus, chooser::addRemoteProfile)
        );

        Menu tools = new Menu("Tools");
        tools.getItems().addAll(
                createMenu("Generate Key Pair", AwesomeIcon.key, chooser::generateKeyPair),
                createMenu("Scan for local servers", AwesomeIcon.search, chooser::scanForServersLater),
                createMenu("Probe automagic server", AwesomeIcon.database, chooser::probeServer),
                new SeparatorMenuItem(),
                createMenu("Clear application cache folder", AwesomeIcon.database, this::clearApplicationCache)
        );

        // Makes one radio item per level name. The item whose level equals the handler's current
        // level starts selected; if none matches, none is selected. Choosing an item sets both the
        // console handler and MLogger to that level.
        List<RadioMenuItem> logLevels = Stream.of("Error", "Info", "Debug", "All")
                .map((s) -> {
                    RadioMenuItem i = new RadioMenuItem(s);
                    Level level = MLogger.stringToLevel(s);
                    i.setSelected(logHandler.getLevel() == level);
                    i.setOnAction((e) -> {
                        logHandler.setLevel(level);
                        MLogger.setLevel(level);
                    });
                    return i;
                }).collect(Collectors.toList());
        // The group makes the level items mutually exclusive.
        ToggleGroup logLevelGroup = new ToggleGroup();
        logLevelGroup.getToggles().addAll(logLevels);

        CheckMenuItem hideConsole = new CheckMenuItem("Hide console on launch");
        // The bidirectional binding lets hide read the menu's current check state directly from
        // hideConsoleOnLaunch.
        hideConsole.selectedProperty().bindBidirectional(hideConsoleOnLaunch);

        CheckMenuItem verifySignitures = new CheckMenuItem("Verify Application");
        verifySignitures.selectedProperty().bindBidirectional(this.verifySignitures);


        Menu log = new Menu("Log");
        log.getItems().addAll(logLevels);
        log.getItems().add(new SeparatorMenuItem());
        log.getItems().add(hideConsole);
        log.getItems().add(verifySignitures);

        log.getItems().add(createMenu("Dump enviroment", AwesomeIcon.envelope, this::logDebugMessages));

        return new MenuBar(newMenu, tools, log);
    }

    private void logDebugMessages() {
        log.error("Cache dir: {}", CACHE_DIR);
        log.error("Configuration dir: {}", ACCIORC);
    }

    /**
     * Wraps a Runnable as a menu item with an icon glyph; the action event itself is not passed
     * on.
     */
    public static MenuItem createMenu(String name, char icon, Runnable r) {
        MenuItem i = new MenuItem(name, new AwesomeIcon(icon));
        i.setOnAction((e) -> r.run());
        return i;
    }

    /**
     * Sets all four AnchorPane anchors to d and returns the node so it can be used inline. With d
     * = 0 the node fills its AnchorPane parent.
     */
    public static <T extends Node> T anchorAll(T n, double d) {
        AnchorPane.setTopAnchor(n, d);
        AnchorPane.setBottomAnchor(n, d);
        AnchorPane.setLeftAnchor(n, d);
        AnchorPane.setRightAnchor(n, d);
        return n;
    }

    /**
     * Called on each chooser visibility change. Showing the chooser fades it in and blurs main;
     * hiding it removes the blur over half a second.
     */
    public void blurMainPanel(Node main, Node chooser) {
        if (chooser.isVisible()) {
            main.setEffect(createBlurEffect(chooser));
        } else {
            main.setEffect(createReverseBlurEffect());
        }
    }

    /**
     * Makes n fully transparent, then over two seconds raises its opacity from 0 to 1 and the blur
     * radius from 0 to 10; at frac 0.5, opacity is 0.5 and radius is 5. The effect is returned
     * while still animating.
     */
    public Effect createBlurEffect(final Node n) {
        n.setOpacity(0);
        final GaussianBlur b = new GaussianBlur(0);
        javafx.animation.Transition t = new javafx.animation.Transition() {
            {
                setCycleDuration(Duration.seconds(2));
                setAutoReverse(false);
                setCycleCount(1);
            }

            @Override
            protected void interpolate(final double frac) {
                n.setOpacity(frac);
                b.setRadius(10 * frac);
            }
        };
        t.setCycleCount(1);

        t.play();
        return b;
    }

    /**
     * Starts at radius 10 and falls to 0 over 500 ms; at frac 0.25 the radius is 7.5.
     */
    public Effect createReverseBlurEffect() {
        final GaussianBlur b = new GaussianBlur(10);
        javafx.animation.Transition t = new javafx.animation.Transition() {
            {
                setCycleDuration(Duration.millis(500));
                setAutoReverse(false);
                setCycleCount(1);
            }

            @Override
            protected void interpolate(final double frac) {
                b.setRadius(10 * (1 - frac));
            }
        };
        t.setCycleCount(1);
        t.play();
        return b;
    }

    /**
     * JavaFX calls this when the platform exits, including after hide's Platform.exit. logPane may
     * already be null by then, hence the check before reading the launcher.
     */
    @Override
    public void stop() throws Exception {
        super.stop();
        consoleClosed.set(true);
        System.out.println("Accio Launcher has shutdown");
        ApplicationLauncher launcher = logPane == null ? null : logPane.currentLauncherProperty().get();
        if (launcher != null) {
            launcher.stop();
        }
    }

    /**
     * The single stylesheet is resolved as a resource next to this class.
     */
    public static List<String> getStyleSheets() {
        return Collections.singletonList(AccioFx.class.getResource("style.css").toString());
    }

    /**
     * Logs the bundled licence notices and a banner at info level, right after the stage is shown.
     */
    public void printLicences() {
        String licenses = "JSch 0.0.* was released under the GNU LGPL license.  Later, we have switched\n"
                + "over to a BSD-style license.\n" + "\n" + "------------------------------------------------------------------------------\n"
                + "Copyright (c) 2002-2015 Kenji Placeholder, JCraft,Inc.\n" + "All rights reserved.\n" + "\n"
                + "Redistribution and use in source and binary forms, with or without\n" + "modification, are permitted provided that the following conditions are met:\n"
                + "\n"
                + "1. Redistributions of source code must retain the above copyright notice,\n"
                + "this list of conditions and the following disclaimer.\n"
                + "\n"
                + "2. Redistributions in binary form must reproduce the above copyright\n"
                + "notice, this list of conditions and the following disclaimer in\n"
                + "the documentation and/or other materials provided with the distribution.\n"
                + "\n"
                + "3. The names of the authors may not be used to endorse or promote products\n"
                + "derived from this software without specific prior written permission.\n"
                + "\n"
                + "THIS SOFTWARE IS PROVIDED ``AS IS'' AND ANY EXPRESSED OR IMPLIED WARRANTIES,\n"
                + "INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND\n"
                + "FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL JCRAFT,\n"
                + "INC. OR ANY CONTRIBUTORS TO THIS SOFTWARE BE LIABLE FOR ANY DIRECT, INDIRECT,\n"
                + "INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT\n"
                + "LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA,\n"
                + "OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF\n"
                + "LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING\n"
                + "NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE,\n"
                + "EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE." + "\n"
                + "\n"
                + " ***********************************************************************\n"
                + " *                                                                     *\n"
                + " *                    Accio from Sample Works Co                       *\n"
                + " *                                                                     *\n"
                + " *             Accio is Sample Works' remote access client.            *\n"
                + " *                                                                     *\n"
                + " *                                                                     *\n"
                + " ***********************************************************************\n" + "\n";

        log.info(licenses);
    }

    /**
     * Queues call on the FX thread and blocks until it finishes, returning its result or throwing
     * ExecutionException with its failure. It must not be called from the FX thread, since the
     * queued task could not run while that thread waits.
     */
    public static final <T> T invokeAndWait(Callable<T> call) throws ExecutionException, InterruptedException {
        FutureTask<T> f = new FutureTask<>(call);
        Platform.runLater(f);
        return f.get();
    }

    /**
     * Listens on the primary stage's showing property and calls hide once the stage is showing,
     * then removes itself. The weak reference lets the application be collected, after which the
     * listener just removes itself.
     */
    private static class OnMainStageHide implements InvalidationListener {
        private final WeakReference<AccioFx> accioFx;

        public OnMainStageHide(AccioFx app) {
            this.accioFx = new WeakReference<AccioFx>(app);
        }

        @Override
        public void invalidated(Observable o) {
            if (accioFx.get() == null) {
                o.removeListener(this);
            } else {
                AccioFx app = accioFx.get();
                if (app.getPrimaryStage().isShowing()) {
                    o.removeListener(this);
                    app.hide();
                }
            }
        }
    }

    /**
     * Asks for confirmation on the calling thread, then deletes each entry of CACHE_DIR
     * recursively on the common pool so the UI is not blocked; the directory itself stays. Any
     * failure, including listFiles returning null for a missing directory, is caught and logged,
     * and the completion line is logged either way.
     */
    private void clearApplicationCache() {
        boolean yes = FXErrors.showYesNoDialog(this, "Clear Cache", "Remove all temporary files from local storage?");
        if (!yes)
            return;
        ForkJoinPool.commonPool().execute(() -> {
            try {
                log.error("Deleting files in the cache dir {}", CACHE_DIR);
                log.error(Arrays.toString(CACHE_DIR.list()));
                for (File f : CACHE_DIR.listFiles()) {
                    log.error("Deleting {}", f);
                    Files.deleteRecursively(f);
                }
            } catch (Throwable e) {
                log.error("While deleting cache dir", e);
            }
            log.error("Deleting files in the cache complete.");

        });
    }

    /**
     * Loads the two Outfit font faces and prints the class loader name, every environment variable
     * and every system property to standard output. It then calls launch, which runs init and
     * start.
     */
    public static void main(String[] args) throws Exception {
        Font.loadFont(AccioFx.class.getResourceAsStream("Outfit-Regular.ttf"), 10);
        Font.loadFont(AccioFx.class.getResourceAsStream("Outfit-Bold.ttf"), 10);

        System.out.println("Class Loader is : " + ClassLoader.getSystemClassLoader().getClass().getName());

        Map<String, String> env = System.getenv();
        log.error("****************** ENV ********************");
        for (String envName : env.keySet()) {
            System.out.format("%s = %s%n", envName, env.get(envName));
        }
        System.out.format("****************** PROPERTIES ********************");
        Properties props = System.getProperties();
        for (Object envName : props.keySet()) {
            System.out.format("%s = %s%n", envName, props.get(envName));
        }
        launch(args);
    }

}
