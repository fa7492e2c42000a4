/*
 * Launches a Java application described by a JSON config for one id, behind an undecorated splash
 * window with a progress bar. process() builds that window on the calling thread, then a worker
 * thread syncs the config and resources into a per-id cache directory, runs the java binary with
 * the resulting args file, and forwards the child's merged output to writeToConsole. When the
 * child prints its startup marker, the launcher hides its own window and can mirror the child's
 * exit code. keepLive and writeToConsole are shared between the FX thread and the worker, so they
 * are read through synchronized accessors.
 */
package uk.wellarix.mediamagic.accio.nativelauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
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
import uk.wellarix.mediamagic.accio.tools.DialogProgress;
import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.utils.OS;

public class MagicBootLoader {

	private static final Logger log=Logger.getLogger("HeadlessMainLauncher");
	public static final File HOME_DIR=new File(System.getProperty("user.home"));
	/**
	 * Every id's cache lives under ~/.accio/cache, and CACHE itself is the working directory of
	 * the launched process.
	 */
	public static final File APP_DIR=new File(HOME_DIR,".accio");
	public static final File CACHE=new File(APP_DIR,"cache");
	private ProgressBar progressBar=new ProgressBar();
	private Label label=new Label();
	/**
	 * Assigned on the worker thread in process and read later inside the splash runLater callback.
	 */
	private JsonConfigFile configFile;
	
	private final URI base;
	private final String id;
	private final String configFilename;
	private final File cacheDir;

	/**
	 * When true, no exit hook is registered, so this JVM stays up after the child ends.
	 */
	private boolean keepLive=false;
	private Consumer<String> writeToConsole=System.out::println;
	/**
	 * Created by createPreloaderScene; setSplashScreen puts the image on this label, so the scene
	 * must exist first.
	 */
	private Label splashImage;

	public MagicBootLoader(String id, URI base, String file)
	{
		this.base=base;
		this.id=id;
        this.configFilename=file;
        // Each id gets its own directory under CACHE; clean removes exactly this directory.
        this.cacheDir=new File(CACHE,Files.escape(id));
	}
	
	/**
	 * Synchronized because the worker thread in process reads this while another thread may set
	 * it.
	 */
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
	 * Deletes cacheDir and everything under it; an IOException from the delete reaches the caller.
	 */
	public void clean() throws IOException
	{
		log.severe("Cleaning cache files in "+cacheDir);
		Files.deleteRecursively(cacheDir);
	}
	
	/**
	 * Must run on the JavaFX application thread because it constructs and shows a Stage; it
	 * returns at once and leaves the download and launch to a new thread.
	 */
	public void process() {
		log.info("Cache dir: "+cacheDir);
		Stage preloader=new Stage();
		preloader.initStyle(StageStyle.UNDECORATED);
		// The scene is built before createProgress because createProgress binds the label text,
		// and setting a bound property's value throws in JavaFX.
		preloader.setScene(createPreloaderScene());
		AccioFx app=AccioFx.getApplication();
		preloader.initOwner(app.getPrimaryStage());
		preloader.centerOnScreen();
		preloader.show();
		
		IProgress progress=createProgress();
		Thread startThread=new Thread( ()->{
			try
			{
				configFile=new JsonConfigFile(cacheDir,base, configFilename);
				// The splash URI is only known after syncConfiguration, and node changes go
				// through runLater because this is not the FX thread.
				configFile.syncConfiguration(progress);
				Platform.runLater(()->{
					setSplashScreen(configFile.getSplashScreen());
					preloader.sizeToScene();
				});
				File argsFile=configFile.syncResources(progress);
				ArrayList<String> command=new ArrayList<>();
				// The command is two elements, e.g. ["javaw", "@<absolute args path>"]; the java
				// launcher reads its options and main class from the @ file.
				command.add(getJavaBinary());
				command.add("@"+argsFile.getAbsolutePath());
				//allow the console to be accesed now
				Platform.runLater(()->preloader.hide());
				
				log.severe("COMMAND: "+command.stream().collect(Collectors.joining(" ")));
				ProcessBuilder pb=new ProcessBuilder();
				pb.command(command);
				pb.directory(CACHE);
				// Merging stderr into stdout lets the single reader loop below see and forward
				// both streams.
				pb.redirectErrorStream(true);
				
				Process p=pb.start();
				// Starts false, so a child that exits before printing the startup marker only has
				// its exit code printed.
				AtomicBoolean killWhenDone=new AtomicBoolean(false);
				if(!isKeepLive())
				{
					p.onExit().thenAccept( pr->{
						System.out.println("Exited with "+pr.exitValue());
						if(killWhenDone.get()) System.exit(pr.exitValue());
					});
				}
				Consumer<String> write=getWriteToConsole();
				try(BufferedReader out=new BufferedReader(new InputStreamReader(p.getInputStream())))
				{
					// readLine blocks until a line arrives and returns null at end of stream; that
					// null is also passed to write.
					while(p.isAlive())
					{
						String readLine=out.readLine();
						write.accept(readLine);
						if(readLine!=null && readLine.contains("Application startup complete"))
						{
							// Only after the startup marker does the exit hook become allowed to
							// call System.exit, and only if the app is set to hide its console on
							// launch.
							killWhenDone.set(app.isHideConsoleOnLaunch());
				        	break;
				        }
					}
				}
				// Reached after the marker, or after the child has already died; in the first case
				// the main window is hidden and this thread waits for the child.
				if(p.isAlive())
				{
					Platform.runLater(()->app.hide());
					p.waitFor();
				}
			}
			catch(Exception e)
			{
				log.log(Level.SEVERE,e.getMessage(),e);
				// The exception is logged first because the rethrow only ends this worker thread;
				// the finally still hides the preloader.
				throw new RuntimeException(e);
			}
			finally
			{
				Platform.runLater(()->preloader.hide());
			}
		});
		startThread.start();
	}


	/**
	 * Strips one pair of surrounding double quotes, e.g. "C:\Java" in quotes becomes C:\Java; null
	 * and unquoted values come back unchanged.
	 */
	public static String unquote(String s)
	{
		if(s==null) return s;
		if(s.startsWith("\"") && s.endsWith("\""))
		{
			return s.substring(1, s.length()-1);
		}
		return s;
	}

	public static File getJavaHome()
	{
		String javahome=unquote(System.getenv("JAVA_HOME"));
		log.severe("JAVA_HOME="+javahome);
		return javahome==null?null:new File(javahome);
	}

	/**
	 * JAVA_EXE wins outright; otherwise JAVA_HOME/bin/javaw on Windows or JAVA_HOME/bin/java
	 * elsewhere, and without JAVA_HOME the bare name is left for the PATH lookup.
	 */
	public static String getJavaBinary()
	{
		String javaexe=unquote(System.getenv("JAVA_EXE"));
		if(javaexe!=null)
		{
			log.severe("JRE_BINARY="+javaexe);
			return javaexe; 
		}
		File javahome=getJavaHome();
		if(javahome==null)
		{
			switch(OS.current)
			{
			case win:
				javaexe="javaw";
				break;
			default:
				javaexe="java";
				break;
			}
			log.severe("Cannot find JAVA_HOME or JAVA_EXE using 'java'");
		}
		else
		{
			switch(OS.current)
			{
			case win:
				javaexe=javahome+File.separator+"bin"+File.separator+"javaw";
				break;
			default:
				javaexe=javahome+File.separator+"bin"+File.separator+"java";
				break;
			}
			log.severe("JRE_BINARY="+javaexe);
		}
		return javaexe;
	}


	protected void reportError(String title, Throwable error) {
		log.log(Level.SEVERE, title, error);	
	}

	/**
	 * A null URI is ignored and loading errors are only logged; it changes a scene node, so call
	 * it on the FX thread.
	 */
	public void setSplashScreen(URI imageURI)
	{
		if(imageURI==null) return;
		try {
			System.out.println("*************** SETTING SPLASH SCREEEN TO "+imageURI);
			ImageView image=new ImageView(imageURI.toURL().toExternalForm());
			splashImage.setGraphic(image);
		} catch (Exception e) {
			log.log(Level.SEVERE,"Error while getting splash image",e);
		}
	}

	/**
	 * A preloader scene for the Java program: the splash image with a label over it, above a progress bar
	 */
	private Scene createPreloaderScene()
	{
	        // Layout: the splash label is centred in a StackPane with the status label pinned to
	        // its bottom, and that pane sits above a full-width progress bar.
	        progressBar.setMaxWidth(Double.MAX_VALUE);
	        label.setText("Downloading application");
			splashImage=new Label();
			label.setContentDisplay(ContentDisplay.TOP);
			StackPane sp=new StackPane(splashImage,label);
			StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
			StackPane.setMargin(label, new Insets(10));
	        VBox p=new VBox(5,sp,progressBar);
	        p.setAlignment(Pos.BOTTOM_CENTER);
	        StackPane.setAlignment(splashImage, Pos.CENTER);
	        Scene scene=new Scene(p);
	        scene.setFill(Color.TRANSPARENT);

	        return scene;
	}
	
	/**
	 * Binds the bar and label to the returned progress, so updates made on it from the worker show
	 * in the preloader.
	 */
	public IProgress createProgress() {
        DialogProgress dp = new DialogProgress();
        progressBar.progressProperty().bind(dp.progress);
        label.textProperty().bind(dp.message);
        // The listener reads the writeToConsole field at each event, so a later setWriteToConsole
        // also redirects download output.
        dp.stdout.addListener((observable, oldValue, newValue) -> {
        	writeToConsole.accept(newValue);
        });
        return dp;
    }

}
