/*
 * Downloads an application through the fxlauncher base class and runs it as a separate Java
 * process whose output is relayed to a consumer. The constructor builds launcher parameters from
 * the URL and app name but keeps the caller's arguments apart, for the child's command line only.
 * process shows a preloader, syncs the manifest and builds a classpath of platform-matching
 * library files relative to the cache directory. A worker thread then syncs files, starts the
 * child in that directory and forwards its output until a startup marker appears, then hides
 * AccioFx and waits. keepLive and writeToConsole are synchronized because that worker reads them.
 */
package uk.wellarix.mediamagic.accio.jfxlauncher;

import fxlauncher.AbstractLauncher;
import fxlauncher.FXManifest;
import fxlauncher.LauncherParams;
import fxlauncher.LibraryFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.core.utils.OS;

public class OutOfJRELauncher extends AbstractLauncher<Object> {

	private static final Logger log = Logger.getLogger("HeadlessMainLauncher");

	private ProgressBar progressBar = new ProgressBar();
	private Label label = new Label();

	private LauncherParams parameters;

	/**
	 * These go to the child process, after the launch class, and not to LauncherParams.
	 */
	private final List<String> applicationArgs;

	/**
	 * When true, no exit hook is registered, so this JVM does not exit when the child ends.
	 */
	private boolean keepLive = false;
	private Consumer<String> writeToConsole = System.out::println;

	public OutOfJRELauncher(String url, String appName, List<String> args) {

		List<String> mainArgs = new ArrayList<>();
		if (url.endsWith(".xml")) {
			mainArgs.add("--app="+url);
			url = url.substring(0, Math.min(url.lastIndexOf('/'),url.length()));
		}
		mainArgs.add("--uri="+url);
		mainArgs.add("--cache-dir=USERLIB/accio/" + appName);

		parameters = new LauncherParams(mainArgs);
		applicationArgs = args;
	}

	public synchronized boolean isKeepLive() {
		return keepLive;
	}

	public synchronized void setKeepLive(boolean keepLive) {
		this.keepLive = keepLive;
	}

	public synchronized Consumer<String> getWriteToConsole() {
		return writeToConsole;
	}

	public synchronized void setWriteToConsole(Consumer<String> writeToConsole) {
		this.writeToConsole = writeToConsole;
	}

	/**
	 * Must run on the JavaFX application thread, because it creates and shows a Stage.
	 */
	public void process() throws Exception {
		syncManifest();
		Stage preloader = new Stage();
		preloader.initStyle(StageStyle.UNDECORATED);
		preloader.setScene(createPreloaderScene());

		AccioFx app = AccioFx.getApplication();
		preloader.initOwner(app.getPrimaryStage());
		preloader.centerOnScreen();
		preloader.show();

		parameters = new LauncherParams(parameters, getManifest());
		setupLogFile();
		checkSSLIgnoreflag();
		updateManifest();

		FXManifest manifest = getManifest();
		Path cacheDir = manifest.resolveCacheDir(parameters.getNamed());
		log.info("Cache dir: " + cacheDir);
		// Each platform-matching library file becomes a path relative to the cache dir, and the
		// paths are joined with the platform separator. For example, /u/accio/app/a.jar with cache
		// dir /u/accio/app gives "a.jar". This works only because the child's working directory is
		// set to cacheDir.
		String classpath =
				manifest.files.stream()
						.filter(LibraryFile::loadForCurrentPlatform)
						.map(it -> it.toURL(cacheDir))
						.map(f->{
							try {
								// toURI throws a checked exception, which cannot escape a lambda,
								// so it is wrapped.
								return f.toURI();
							} catch (Exception e) { throw new RuntimeException(e);}})
						.map(Path::of)
						.map(p->cacheDir.relativize(p))
						.map(p-> p.toString())
						.collect(Collectors.joining(File.pathSeparator));
		ArrayList<String> command = new ArrayList<>();
		command.add(getJavaBinary());
		command.add("-classpath");
		command.add(classpath);
		command.add(manifest.launchClass);
		command.addAll(applicationArgs);

		Thread startThread = new Thread(() -> {
			try {

				syncFiles();
				Platform.runLater(() -> {
					preloader.hide();
				});

				log.severe("COMMAND: " + command.stream().collect(Collectors.joining(" ")));
				ProcessBuilder pb = new ProcessBuilder();
				pb.command(command);
				pb.directory(cacheDir.toFile());
				// Merging stderr into stdout lets one reader drain all output, so the child cannot
				// block on a full, unread error pipe.
				pb.redirectErrorStream(true);
				Process p = pb.start();
				// Set only when the startup marker is seen. The exit hook then terminates this JVM
				// with the child's exit code if AccioFx is configured to hide its console on
				// launch.
				AtomicBoolean killWhenDone = new AtomicBoolean(false);
				if (!isKeepLive()) {
					p.onExit().thenAccept(pr->{
						System.out.println("Exited with " + pr.exitValue());
						if (killWhenDone.get()) System.exit(pr.exitValue());
					});
				}
				// The consumer is read once, so calling setWriteToConsole later does not affect a
				// running child.
				Consumer<String> write = getWriteToConsole();

				// Forward the child's output until it reports that startup is complete
				try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
					while (p.isAlive()) {
						// readLine returns null at end of stream, and that null is still passed to
						// the consumer, so consumers must accept null.
						String readLine = out.readLine();
						write.accept(readLine);
						if (readLine != null && readLine.contains("Application startup complete") ) {
							killWhenDone.set(app.isHideConsoleOnLaunch());
							break;
						}
						Thread.onSpinWait();
					}
				}
				// Reached after the marker or after the child dies. Only a live child hides
				// AccioFx, and this worker then blocks until the child exits.
				if (p.isAlive()) {
					Platform.runLater(()->app.hide());
					p.waitFor();
				}

			} catch (Exception e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				throw new RuntimeException(e);
			}
		});
		startThread.start();
	}


	/**
	 * Strips one pair of surrounding double quotes, for example "\"C:\\jdk\"" becomes C:\jdk. Null
	 * is returned as null.
	 */
	public static String unquote(String s) {
		if (s == null) return s;
		if (s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length()-1);
		}
		return s;
	}

	public static File getJavaHome() {
		String javahome = unquote(System.getenv("JAVA_HOME"));
		// The JAVA_HOME environment variable wins, and the running JVM's home is the fallback.
		if (javahome == null) javahome = System.getProperty("java.home");
		log.severe("JAVA_HOME="+javahome);
		return new File(javahome);
	}

	public static String getJavaBinary() {
		// JAVA_EXE, if set, overrides everything. Otherwise the binary is <home>/bin/java, for
		// example /opt/jdk/bin/java; both switch branches build the same path.
		String javaexe = unquote(System.getenv("JAVA_EXE"));
		if (javaexe != null) {
			log.severe("JRE_BINARY="+javaexe);
			return javaexe;
		}
		File javahome = getJavaHome();
		switch (OS.current) {
			case win:
				javaexe = javahome+File.separator+"bin" + File.separator+"java";
				break;
			default:
				javaexe = javahome+File.separator+"bin" + File.separator+"java";
				break;
		}
		log.severe("JRE_BINARY="+javaexe);
		return javaexe;
	}




	@Override
	public LauncherParams getParameters() {
		return parameters;
	}

	@Override
	protected void updateProgress(double progress) {
		String phrase = getPhase();
		Platform.runLater(() -> {
			progressBar.setProgress(progress);
			label.setText(phrase);
		});
	}

	/**
	 * Left empty, together with setupClassLoader, because the application class is started through
	 * the child's command line rather than loaded here.
	 */
	@Override
	protected void createApplication(Class<Object> appClass) {
	}

	@Override
	protected void reportError(String title, Throwable error) {
		log.log(Level.SEVERE,title, error);
	}

	@Override
	protected void setupClassLoader(ClassLoader classLoader) {

	}


	/**
	 * Builds the same undecorated preloader layout as the in-process launcher: splash image from
	 * the app host's /lib/splashfx.png, phase label and full-width progress bar.
	 */
	private Scene createPreloaderScene() {
		progressBar.setMaxWidth(Double.MAX_VALUE);

		label.setText("Downloading application");
		Label graphicLabel = new Label();
		try {
			URL host = getManifest().getFXAppURI().toURL();
			URL splashScreen = new URL(host.getProtocol(), host.getHost(), "/lib/splashfx.png");
			ImageView image = new ImageView(splashScreen.toExternalForm());
			graphicLabel.setGraphic(image);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error while getting splash image", e);
		}

		label.setContentDisplay(ContentDisplay.TOP);

		StackPane sp = new StackPane(graphicLabel, label);
		StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
		StackPane.setMargin(label, new Insets(10));
		VBox p = new VBox(5, sp, progressBar);
		p.setAlignment(Pos.BOTTOM_CENTER);
		StackPane.setAlignment(graphicLabel, Pos.CENTER);

		Scene scene = new Scene(p);
		scene.setFill(Color.TRANSPARENT);
		return scene;
	}
}
