/*
 * Downloads an application through the fxlauncher base class and starts it inside the JVM that
 * already runs AccioFx. launch turns a URL, app name and extra arguments into launcher parameters,
 * and process shows an undecorated preloader owned by the AccioFx primary stage. It then runs
 * syncFiles on a worker thread and hops back to the FX thread to call the downloaded class's
 * static launch method. Progress reaches the shared progressBar and label only through
 * Platform.runLater. launchApp needs appClass, which only createApplication assigns.
 */
package uk.wellarix.mediamagic.accio.jfxlauncher;

import fxlauncher.AbstractLauncher;
import fxlauncher.LauncherParams;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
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

/**
 * Launcher that downloads the app and starts it inside the running JavaFX application.
 */
public class JavaFxApplicationLauncher extends AbstractLauncher<Object> {

	private static final Logger log = Logger.getLogger("HeadlessMainLauncher");
	private LauncherParams parameters;
	private Class<?> appClass;

	private ProgressBar progressBar = new ProgressBar();
	private Label label = new Label();

	public JavaFxApplicationLauncher(LauncherParams parameters) {
		this.parameters = parameters;
	}

	public static void launch(String url, String appName, List<String> args) throws Exception {
		List<String> mainArgs = new ArrayList<>();
		if (url.endsWith(".xml")) {
			mainArgs.add("--app="+url);
			url = url.substring(0, Math.min(url.lastIndexOf('/'),url.length()));
		}
		mainArgs.add("--uri="+url);
		mainArgs.add("--cache-dir=USERLIB/accio/" + appName);

		// Caller arguments come after the generated ones and are parsed by LauncherParams together
		// with them.
		mainArgs.addAll(args);
		LauncherParams parameters = new LauncherParams(mainArgs);

		JavaFxApplicationLauncher jfxLauncher = new JavaFxApplicationLauncher(parameters);

		jfxLauncher.process();
	}


	/**
	 * Must run on the JavaFX application thread, because it creates and shows a Stage.
	 */
	protected void process() throws Exception {
		syncManifest();
		Stage preloader = new Stage();
		preloader.initStyle(StageStyle.UNDECORATED);
		preloader.setScene(createPreloaderScene());

		AccioFx app = AccioFx.getApplication();
		preloader.initOwner(app.getPrimaryStage());
		preloader.centerOnScreen();
		preloader.show();

		// Rebuilds the parameters from the originals plus the manifest just synced, so later steps
		// see both.
		parameters = new LauncherParams(parameters, getManifest());
		setupLogFile();
		checkSSLIgnoreflag();
		updateManifest();

		// syncFiles runs off the FX thread so the preloader keeps repainting. Failures are logged
		// and rethrown, which ends only this worker or the queued FX task, not the caller of
		// process.
		Thread startThread = new Thread(() -> {
			try {
				syncFiles();
				Platform.runLater(() -> {
					try {
						createApplicationEnvironment();
						preloader.hide();
						launchApp();
					} catch (Exception e1) {
						log.log(Level.SEVERE, e1.getMessage(), e1);
						throw new RuntimeException(e1);
					}
				});
			} catch (Exception e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				throw new RuntimeException(e);
			}
		});
		startThread.start();
	}

	@Override
	public LauncherParams getParameters() {
		return parameters;
	}

	@Override
	protected void updateProgress(double progress) {
		// The phase is read before posting, so the label shows the phase current at the time of
		// the call, not when the FX thread runs the task.
		String phrase = getPhase();
		Platform.runLater(() -> {
			progressBar.setProgress(progress);
			label.setText(phrase);
		});
	}

	@Override
	protected void createApplication(Class<Object> appClass) {
		this.appClass = appClass;
	}

	private void launchApp() throws Exception {
		setPhase("Application Start");
		// The target must declare a public static launch(HostServices, Stage, List), since invoke
		// is called with a null receiver.
		Method mainMethod = appClass.getMethod("launch", new Class<?>[] {HostServices.class, Stage.class, List.class});
		AccioFx app = AccioFx.getApplication();
		mainMethod.invoke(null, new Object[] {app.getHostServices(), app.getPrimaryStage(), getParameters().getRaw()});
		app.hideWhenPrimaryStageIsVisible();
	}

	@Override
	protected void reportError(String title, Throwable error) {
		log.log(Level.SEVERE,title, error);
	}

	@Override
	protected void setupClassLoader(ClassLoader classLoader) {
		FXMLLoader.setDefaultClassLoader(classLoader);
		// The context class loader is set on the FX thread, because that is where the downloaded
		// application runs after launchApp.
		Platform.runLater(() -> Thread.currentThread().setContextClassLoader(classLoader));
	}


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
			// A missing splash image is only logged, and the scene is still built without a
			// graphic.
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
