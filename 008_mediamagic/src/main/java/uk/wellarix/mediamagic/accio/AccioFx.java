/*
 * Runs the JavaFX launcher window. init creates the app data folder and moves key and rc files
 * from older locations. start then loads preferences, builds the profile chooser, routes
 * java.util.logging output into the console text area, and assembles the menu bar, chooser overlay
 * and status bar. A static instance reference, set in start and cleared in hide, lets other code
 * reach the running application. The chooser overlay's visibility is bound to the current launcher
 * and the debug toggle, and each visibility change animates a blur on the console behind it.
 */
package uk.wellarix.mediamagic.accio;

import java.io.File;
import java.lang.ref.WeakReference;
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

import javafx.animation.Transition;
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
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.pref.Configuration;
import uk.wellarix.mediamagic.accio.tools.Toast;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.OS;

public class AccioFx extends Application {
	
	public static final Logger log = MLogger.log(AccioFx.class);

	public static final String version = "3.1";
	
	/**
	 * Filled from the APP_HOME environment variable in the static block below, and stays null when
	 * that variable is unset.
	 */
	public static File APP_HOME;
	
	public static final File APP_DIR = new File(OS.APP_DATA, "accio");
	public static final File CACHE_DIR = new File(OS.CACHE, "accio");
	public static final File ACCIORC = new File(APP_DIR, "acciorc");
	public static final File ACCIOID_PRIVATE_FILE = new File(APP_DIR, ".accioid");
	public static final File ACCIOID_PUBLIC_FILE = new File(APP_DIR, "accioid.pub");

	/**
	 * Set at the start of start() and reset to null by hide(), so getApplication returns null
	 * before launch and after the console has been hidden.
	 */
	private static AccioFx INSTANCE;
	
	static {
		String appHome = System.getenv("APP_HOME");
		
		if (appHome != null) {
			APP_HOME = new File(appHome);
		} else {
			APP_HOME = null;
		}
	}
	
	public static final AccioFx getApplication() {
		return INSTANCE;
	}

	private Stage primaryStage;
	/**
	 * Set to true in stop() and shared through getConsoleClosed, so code holding it can see that
	 * the FX side has shut down.
	 */
	private final AtomicBoolean consoleClosed = new AtomicBoolean(false);
	/**
	 * Falls back to standard output until start() swaps in the console handler's writeln, so text
	 * written before then never reaches the window.
	 */
	private Consumer<String> outputToConsole = System.out::println;
	ProfileChooser chooser;
	/**
	 * Defaults to true and is bound both ways to the Hide console on launch menu item, so toggling
	 * the menu decides whether hide() does anything.
	 */
	BooleanProperty hideConsoleOnLaunch = new SimpleBooleanProperty(true);
	
	private ApplicationPreferences preferences; /* Loaded in start() */
	

	private Stage accioStage;
	private TextAreaOutputHandler logHandler;

	/**
	 * Only logs the error. start() installs it as the default handler during setup and replaces it
	 * with a dialog-showing handler at the end.
	 */
	Thread.UncaughtExceptionHandler exceptionHandler = (t, e) -> {
		log.error("Uncaught exception", e);
	};

	public Stage getPrimaryStage() {
		return primaryStage;
	}


	public boolean isHideConsoleOnLaunch() {
		return hideConsoleOnLaunch.get();
	}

	public AtomicBoolean getConsoleClosed() {
		return consoleClosed;
	}

	public Consumer<String> getOutputToConsole() {
		return outputToConsole;
	}


	/**
	 * If the primary stage is already showing, this hides at once, and hide() then throws unless
	 * the caller is on the FX application thread. Otherwise it registers a listener that calls
	 * hide the first time the stage becomes visible.
	 */
	public void hideWhenPrimaryStageIsVisible() {
		if (getPrimaryStage().isShowing()) {
			hide();
		} else {
			getPrimaryStage().showingProperty().addListener(new OnMainStageHide(this));
		}
	}

	/** Hides the console window, releases its resources and exits the FX platform, if hideConsoleOnLaunch is set. */
	public void hide() {
		if (!Platform.isFxApplicationThread()) {
			throw new IllegalStateException("This method must be called on the FxApplicationThread");
		}


		// With the option off, nothing is hidden or released and the platform keeps running.
		if (hideConsoleOnLaunch.get()) {

			accioStage.hide();

			centerPane = null;
			borderPane = null;
			logPane = null;
			preferences = null;
			accioStage = null;

			// accioStage is the same object as primaryStage (see start), so this clears the scene
			// from the window just hidden.
			primaryStage.setScene(null);

			INSTANCE = null;

			java.util.logging.Logger.getLogger("").removeHandler(logHandler);

			Platform.exit();
		}
	}

	/**
	 * Built when the application object is constructed. start() fills them in, and hide() sets
	 * them to null.
	 */
	private BorderPane borderPane = new BorderPane();
	private AnchorPane centerPane = new AnchorPane();
	private AccioMain logPane = new AccioMain();

	/**
	 * Runs before start(). It creates the data folder and runs upgrade() here, so migrated files
	 * are in place before start() loads preferences.
	 */
	@Override
	public void init() throws Exception {
		super.init();
		APP_DIR.mkdirs();


		upgrade();
	}

	/**
	 * Handles the private key, the public key and the rc file in turn. A file is skipped if it
	 * already exists in APP_DIR; otherwise the first old copy found is moved in, checking the
	 * .accio folder under user.home before user.home itself. For example, with ~/.accio/.accioid
	 * and ~/.accioid both present and no APP_DIR copy, only the first is moved and the second is
	 * left alone.
	 */
	public void upgrade() throws Exception {
		File HOME_DIR = new File(System.getProperty("user.home"));

		/* Older locations of the key files and the rc file: the .accio folder and the user.home dir */
		File[] OLD_ACCIOID_PRIVATE_FILE = new File[] {new File(new File(HOME_DIR, ".accio"), ".accioid"),new File(HOME_DIR, ".accioid")};
		File[] OLD_ACCIOID_PUBLIC_FILE = new File[] {new File(new File(HOME_DIR, ".accio"), "accioid.pub"), new File(HOME_DIR, "accioid.pub")};
		File[] OLD_RC = new File[] {new File(new File(HOME_DIR, ".accio"), ".accio2rc"),new File(HOME_DIR, ".accio2rc")};

		if (!ACCIOID_PRIVATE_FILE.exists()) {
			for(File oldId: OLD_ACCIOID_PRIVATE_FILE) {
				if (oldId.exists()) {
					ACCIOID_PRIVATE_FILE.getParentFile().mkdirs();
					oldId.renameTo(ACCIOID_PRIVATE_FILE);
					break;
				}
			}
		}

		if (!ACCIOID_PUBLIC_FILE.exists()) {
			for(File oldId: OLD_ACCIOID_PUBLIC_FILE) {
				if (oldId.exists()) {
					ACCIOID_PUBLIC_FILE.getParentFile().mkdirs();
					oldId.renameTo(ACCIOID_PUBLIC_FILE);
					break;
				}
			}
		}

		if (!ACCIORC.exists()) {
			for(File oldRC: OLD_RC) {
				if (oldRC.exists()) {
					ACCIORC.getParentFile().mkdirs();
					oldRC.renameTo(ACCIORC);
					break;
				}
			}
		}
	}

	/**
	 * Order matters here: the log handler must exist before createMenuBar reads its level, and the
	 * fallback exception handler is replaced only after the whole window is built.
	 */
	@Override
	public void start(Stage primaryStage) throws Exception {
		// Set first so code reached during the rest of startup can already call getApplication().
		INSTANCE = this;
		MLogger.setLevel(Level.INFO);
		
		this.primaryStage = primaryStage;

		
		try {
			primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/logo.png")));
			
		} catch (Throwable e1) {
			log.error("Loading application icon",e1);
		}

		// The console uses the primary stage itself rather than opening a new window.
		this.accioStage = primaryStage;

		preferences = ApplicationPreferences.loadPreferences();

		// The chooser needs the loaded preferences. Its launcher callback writes into the log
		// pane's current-launcher property, which drives the overlay binding below.
		chooser = new ProfileChooser(preferences);
		chooser.loadPrivateKeys();
		chooser.setLauncher(logPane.currentLauncherProperty()::setValue);
		chooser.startDefaultLauncher();


		ToggleButton debugIcon = new ToggleButton(null, Icons.createIcon("M2.021,9.748L2.021,9.748V9.746V9.748zM2.022,9.746l5.771,5.773l-5.772,5.771l2.122,2.123l7.894-7.895L4.143,7.623L2.022,9.746zM12.248,23.269h14.419V20.27H12.248V23.269zM16.583,17.019h10.084V14.02H16.583V17.019zM12.248,7.769v3.001h14.419V7.769H12.248z", Icons.Size.Medium));
		// A single click only toggles the button. A double click also copies the whole console
		// text to the clipboard and consumes the event.
		debugIcon.setOnMouseClicked(e -> {
			if (e.getClickCount() == 2) {
				logPane.getTextArea().selectAll();
				logPane.getTextArea().copy();
				Toast.show("Console has been copied to clipboard", debugIcon);
				e.consume();
			}
		});
		AnchorPane.setTopAnchor(debugIcon, 5d);
		AnchorPane.setRightAnchor(debugIcon, 5d);

		// Set to false before the listener and binding are attached. When the binding then makes
		// it visible (no launcher yet, toggle off), the change fires the listener and the blur
		// animation plays.
		chooser.setVisible(false);
		chooser.visibleProperty().addListener((observable, oldValue, newValue) -> blurMainPanel(logPane, chooser));
		chooser.visibleProperty().bind(logPane.currentLauncherProperty().isNull().and(debugIcon.selectedProperty().not())); /* hidden while a launcher is set or the debug toggle is selected */



		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

		/* Load the icon font */
		Font.loadFont(AwesomeIcon.class.getResource("fontawesome-webfont.ttf").toExternalForm(), 12);

		/* Now set up the console */
		logHandler = new TextAreaOutputHandler(logPane.getTextArea());
		// From here on, outputToConsole writes to the console text area instead of standard
		// output.
		outputToConsole = logHandler::writeln;
		
		// Starts at SEVERE, so only errors reach the console until the user picks another level in
		// the Log menu.
		logHandler.setLevel(Level.SEVERE);

		// Attached to the uk logger, so it receives records from loggers named under uk that pass
		// records to their parents.
		java.util.logging.Logger.getLogger("uk").addHandler(logHandler);


		accioStage.setTitle("Accio remote access client");
		accioStage.setScene(new Scene(borderPane));
		accioStage.setHeight(600);
		accioStage.setWidth(800);

		accioStage.getScene().getStylesheets().addAll(getStyleSheets());

		accioStage.getIcons().add(new Image(getClass().getResourceAsStream("/logo.png")));

		accioStage.show();

		printLicences();


		/* Any click in the window stops the chooser's timer */
		borderPane.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> chooser.stopTimer());

		/* autostart parameter: start the default profile */
		if (getParameters().getRaw().contains("autostart")) {
			// Only runs when the raw launch arguments include autostart. If no default
			// configuration is set, nothing is started.
			Optional<Configuration> c = preferences.getDefaultConfiguration();
			if (c.isPresent()) {
				chooser.execute(c.get());
			}
		}

		/* Attach to the screen */
		anchorAll(logPane, 0d);

		// Child order sets the stacking: the log pane at the back, the centred chooser over it,
		// and the debug toggle drawn on top of both.
		centerPane.getChildren().addAll(logPane, anchorAll(new CenteredPanel(chooser), 0d), debugIcon);
		
		
		// Must come after the log handler is created, since the Log menu reads its current level.
		MenuBar menuBar = createMenuBar();
		MStatusBar statusBar = new MStatusBar();
		
		borderPane.setCenter(centerPane);
		borderPane.setTop(menuBar);
		borderPane.setBottom(statusBar);
		
		// With no saved configurations, the chooser runs its first-time setup.
		if (preferences.getConfigurations().isEmpty()) {
			chooser.initialSetup();
		}
				
		
		// Installed last, so from here on uncaught exceptions go to FXErrors dialogs instead of
		// only the log.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			FXErrors.exception("Error", e);
		});

		primaryStage.toFront();
	}
	
	
	/**
	 * The Log menu's radio items share one toggle group. The item whose level is the same object
	 * (==) as the handler's current level starts selected, and choosing an item sets the handler
	 * to that level.
	 */
	public  MenuBar createMenuBar() {
		Menu newMenu = new Menu("New");
		
		
		newMenu.getItems().addAll(createMenu("Local AutoMagic Launcher", '\uf067', chooser::addLocalProfile), 
				createMenu("Remote AutoMagic Launcher", '\uf067', chooser::addRemoteProfile));

		
		Menu tools = new Menu("Tools");
		tools.getItems().addAll(
				createMenu("Generate Key Pair", '\uf084', chooser::generateKeyPair),
				createMenu("Scan for local servers", '\uf002', chooser::scanForServersLater),
				createMenu("Probe automagic server", '\uf1c0', chooser::probeServer),
				new SeparatorMenuItem(),
				createMenu("Clear application cache folder", '\uf1c0', this::clearApplicationCache));
		
		/* Logging */
		List<RadioMenuItem> logLevels = Stream.of("Error","Info","Debug","All").map(s -> {
			RadioMenuItem i = new RadioMenuItem(s);
			java.util.logging.Level level = MLogger.stringToLevel(s);
			i.setSelected(logHandler.getLevel() == level);
			i.setOnAction(e -> logHandler.setLevel(level));
			return i;
		}).collect(Collectors.toList());
		
		
		ToggleGroup logLevelGroup = new ToggleGroup();
		logLevelGroup.getToggles().addAll(logLevels);

		CheckMenuItem hideConsole = new CheckMenuItem("Hide console on launch");
		// The bidirectional binding keeps the check item and hideConsoleOnLaunch in step whichever
		// side changes.
		hideConsole.selectedProperty().bindBidirectional(hideConsoleOnLaunch);
		
		Menu log = new Menu("Log");
		log.getItems().addAll(logLevels);
		log.getItems().add(new SeparatorMenuItem());
		log.getItems().add(hideConsole);
		log.getItems().add(createMenu("Dump enviroment", '\uf0e0', this::logDebugMessages));
		
		MenuBar bar = new MenuBar(newMenu, tools, log);

		return bar;
	}
	
	private void logDebugMessages() {
		log.error("Cache dir: {}", CACHE_DIR);
		log.error("Configuration dir: {}", ACCIORC);
	}
	
	/**
	 * Wraps a Runnable as a menu action with the icon character handed to AwesomeIcon as the
	 * graphic. The event is ignored, so r runs with no arguments on each activation.
	 */
	public  static MenuItem createMenu(String name, char icon, Runnable r) {
		MenuItem i = new MenuItem(name, new AwesomeIcon(icon));
		i.setOnAction(e -> r.run());
		return i;
	}

	/**
	 * Pins all four sides at distance d and returns the same node so it can be used inline, as
	 * start() does. With d = 0 the node fills its AnchorPane.
	 */
	public <T extends Node> T anchorAll(T n, double d) {
		AnchorPane.setTopAnchor(n,d);
		AnchorPane.setBottomAnchor(n,d);
		AnchorPane.setLeftAnchor(n,d);
		AnchorPane.setRightAnchor(n,d);

		return n;
	}



	/**
	 * Called on every change of the chooser's visibility. Showing the chooser starts a fade-in
	 * plus blur, and hiding it starts an unblur. Each call installs a new effect on main,
	 * replacing the previous one.
	 */
	public void blurMainPanel(Node main, Node chooser) {
		if (chooser.isVisible()) {
			main.setEffect(createBlurEffect(chooser));
		} else {
			main.setEffect(createReverseBlurEffect());
		}
	}

	/**
	 * Makes the chooser fully transparent, then over 2 seconds raises its opacity from 0 to 1 and
	 * the blur radius from 0 to 10 together. Halfway through (frac 0.5), opacity is 0.5 and the
	 * radius is 5. The returned blur is live, so the panel updates as the transition runs.
	 */
	public Effect createBlurEffect(Node n) {
		n.setOpacity(0d);
		GaussianBlur b = new GaussianBlur(0d);

		Transition t = new Transition() {

			{
				setCycleDuration(Duration.seconds(2));
				setAutoReverse(false);
				setCycleCount(1);
			}

			@Override
			protected void interpolate(double frac) {
				n.setOpacity(frac);
				b.setRadius(10 * frac);
			}
		};

		t.setCycleCount(1);
		t.play();
		
		return b;
	}

	/**
	 * Starts at radius 10 and shrinks it to 0 over 500 ms; at frac 0.25 the radius is 7.5. The
	 * chooser's opacity is not touched here.
	 */
	public Effect createReverseBlurEffect() {
		GaussianBlur b = new GaussianBlur(10d);

		Transition t = new Transition() {

			{
				setCycleDuration(Duration.millis(500));
				setAutoReverse(false);
				setCycleCount(1);
			}

			@Override
			protected void interpolate(double frac) {
				b.setRadius(10 * (1 - frac));
			}
		};

		t.setCycleCount(1);
		t.play();
		
		
		return b;
	}


	/**
	 * Runs when the platform exits. The flag lets code holding getConsoleClosed() see that the
	 * window is gone.
	 */
	@Override
	public void stop() throws Exception {
		super.stop();

		consoleClosed.set(true);

		System.out.println("Accio Launcher has shutdown");
	}

	/**
	 * The stylesheet is resolved relative to this class's package.
	 */
	public static List<String> getStyleSheets() {
		return Collections.singletonList(AccioFx.class.getResource("style.css").toString());
	}
	
	/**
	 * Writes the third-party licence notices to the log
	 */
	public void printLicences() {

		
		String licenses = "\nThis application uses JSch.\n\nJSch 0.0.* was released under the GNU LGPL license.  Later, we have switched\nover to a BSD-style license.\n\n------------------------------------------------------------------------------\nCopyright (c) 2002,2003,2004,2005,2006,2007,2008 Kenji Sample, JCraft,Inc.\nAll rights reserved.\n\nRedistribution and use in source and binary forms, with or without\nmodification, are permitted provided that the following conditions are met:\n\n1. Redistributions of source code must retain the above copyright notice,\nthis list of conditions and the following disclaimer.\n\n2. Redistributions in binary form must reproduce the above copyright\nnotice, this list of conditions and the following disclaimer in \nthe documentation and/or other materials provided with the distribution.\n\n3. The names of the authors may not be used to endorse or promote products\nderived from this software without specific prior written permission.\n\nTHIS SOFTWARE IS PROVIDED ``AS IS'' AND ANY EXPRESSED OR IMPLIED WARRANTIES,\nINCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND\nFITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL JCRAFT,\nINC. OR ANY CONTRIBUTORS TO THIS SOFTWARE BE LIABLE FOR ANY DIRECT, INDIRECT,\nINCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT\nLIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA,\nOR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF\nLIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING\nNEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE,\nEVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n\n\n\n\n"
				+ " *********************************************************************** \n"
				+ " *                                                                     * \n"
				+ " *                    Accio from Northwind Labs                        * \n"
				+ " *                                                                     * \n"
				+ " *             Accio is Northwind Labs' remote access client.          * \n"
				+ " *                                                                     * \n"
				+ " *                                                                     * \n"
				+ " *********************************************************************** ";
		
		
		log.info(licenses);
	}


	/**
	 * Dumps the class loader name, every environment variable and every system property before
	 * handing the arguments to launch, which blocks until the platform exits.
	 */
	public static void main(final String[] args) throws Exception {
		System.out.println("Class Loader is : " + ClassLoader.getSystemClassLoader().getClass().getName());

		Map<String, String> env = System.getenv();
		log.error("****************** ENV ********************");
		for (String envName : env.keySet()) {
			System.out.format("%s = %s%n", envName, env.get(envName));
		}
		System.out.format("****************** PROPERTIES ********************");
		Properties props = System.getProperties();
		for( Object envName : props.keySet()) {
			System.out.format("%s = %s%n", envName, props.get(envName));
		}

		launch(args);
	}
	
	
	/**
	 * Queues the call on the FX thread and blocks the caller until it finishes, returning its
	 * result or throwing an ExecutionException that wraps its failure. It must be called off the
	 * FX thread, because the queued task can only run after the current one returns.
	 */
	public static final <T> T invokeAndWait(Callable<T> call) throws ExecutionException, InterruptedException {
		FutureTask<T> f = new FutureTask<>(call);
		Platform.runLater(f);
		return f.get();
	}

	/** After confirmation, deletes the contents of the cache dir on a background thread. */
	private void clearApplicationCache() {


		// The dialog runs on the menu action's FX thread. Only the deletion goes to the common
		// pool, so the window is not held up while files are removed.
		boolean yes = FXErrors.showYesNoDialog(this, "Clear Cache", "Remove all temporary files from local storage?");

		if (!yes) {
			return; /* do nothing */
		}

		ForkJoinPool.commonPool().execute(() -> {
			try {
				log.error("Deleting files in the cache dir {}", CACHE_DIR);
				log.error(Arrays.toString(CACHE_DIR.list()));

				// listFiles returns null when the folder is missing. The resulting
				// NullPointerException is caught below and logged, and the completion line is
				// still written.
				for(File f: CACHE_DIR.listFiles()) {
					log.error("Deleting {}",f);
					Files.deleteRecursively(f);
				}

			} catch(Throwable t) {
				log.error("While deleting cache dir", t);
			}
			log.error("Deleting files in the cache complete.");
		});
	}

	/**
	 * Holds the application weakly, so this listener on the stage's showing property does not keep
	 * it alive. It removes itself on the first run after either the application has been collected
	 * or the stage is showing.
	 */
	private static class OnMainStageHide implements InvalidationListener {

		private final WeakReference<AccioFx> accioFx;

		public OnMainStageHide(AccioFx app) {
			accioFx = new WeakReference<>(app);
		}

		@Override
		public void invalidated(Observable o) {
			if (accioFx.get() == null) { /* the app is gone, so remove this listener */
				o.removeListener(this);

			} else {
				AccioFx app = accioFx.get();
				// Invalidation also fires when the stage stops showing. In that case the listener
				// stays attached and waits for the next change.
				if (app.getPrimaryStage().isShowing()) {
					o.removeListener(this);
					app.hide();
				}
			}


		}
	}

}
