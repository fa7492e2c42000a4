/*
 * Runs an SSH configuration on the common ForkJoinPool. start opens an SSH session, sets up every
 * configured local forward, and then either runs the configured command as a local process that
 * echoes its output to the console, or opens the address when the command is an http(s) URL. While
 * connected, a Timeline fires every seven seconds and reconnects from a pool thread once the
 * session has dropped. stop closes the session and halts the timer. Errors from the start sequence
 * are logged and then shown on the FX thread.
 */
package uk.wellarix.mediamagic.accio.pref.ssh;

import com.jcraft.jsch.JSchException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.util.Duration;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.FXErrors;
import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.tools.SSHUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class SSHLauncher implements ApplicationLauncher {
	
	public static final Logger log = MLogger.log(SSHLauncher.class);
	
	private final SSHConfiguration config;
	private final SSHUtils ssh;

	// periodically checks the SSH connection and reconnects when it was dropped
	private Timeline keepAlive = new Timeline(
			new KeyFrame(
					Duration.seconds(7), 
					e -> ForkJoinPool.commonPool().execute(() -> checkConnection()), 
					new KeyValue[]{ }));

	public SSHLauncher(SSHConfiguration config) {
		this.config = config;
		ssh = new SSHUtils();
		// Setting the cycle count makes the timeline repeat every 7 s until stop; only connect
		// starts it.
		keepAlive.stop();
		keepAlive.setCycleCount(Timeline.INDEFINITE);
	}
	
	@Override
	public void start() {
		String command = config.getExecute();
		// The whole sequence runs on a pool thread because connecting and reading process output
		// both block; any exception from connect, launch or doURI goes to doException.
		ForkJoinPool.commonPool().execute(() -> {
			try {
				connect();
				URI uri = launch(command);
				if (uri != null) {
					doURI(uri);
				}
			} catch (Exception e) {
				doException(e);
			}			
		});

	}
	
	/**
	 * Called from pool threads, so the dialog is handed to the FX application thread with runLater
	 * after logging.
	 */
	public static void doException(final Throwable e) {
		log.error("While launching", e);
		javafx.application.Platform.runLater(()->{
			FXErrors.exception(e);
		});
	}

	
	/**
	 * Opens a connection only to read its Content-Type. HTML is passed to the host's browser. A
	 * JNLP response is copied to a temp file, deleted at JVM exit, and opened with the system
	 * handler. Any other type is only logged.
	 */
	public static void doURI(final URI uri) throws IOException, MalformedURLException {
		URL url = uri.toURL();
		log.info("URL Protocol {}", url.getProtocol());
		URLConnection con =  url.openConnection();
		String contentType = con.getContentType();
		if (contentType.contains("text/html")) {
			AccioFx.getApplication().getHostServices().showDocument(uri.toString());
		} else if (contentType.contains("application/x-java-jnlp-file")) {
			File tempJnlp = File.createTempFile("load_jnlp", ".jnlp");
			tempJnlp.deleteOnExit();
			Files.copy(con.getInputStream(), tempJnlp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			AccioFx.getApplication().getHostServices().showDocument(tempJnlp.toString());
		} else {
			log.warn("Content Type: {} not known", contentType);
		}
	}
	
	@Override
	public void stop() {
		log.info("Disconnecting from server...");
		if (ssh != null) {
			ssh.closeConnection();
		}
		// Halting the timer keeps later ticks from reopening the closed session; reconnect relies
		// on connect to start it again.
		keepAlive.stop();
	}

	protected void doURI() {
		// empty
	}
	
	private void checkConnection() {
		try {
			// Only a closed session triggers a reconnect, and any failure from it is logged here
			// rather than rethrown into the pool.
			if (ssh.isOpen() == false) {
				reconnect();
			}
		} catch (IOException | JSchException e) {
			log.error("Reconnecting SSH", e);
		}
	}
	
	
	/**
	 * stop must run before connect, because connect throws IllegalStateException on an open
	 * session; if the session is still open, the warnings record its state first.
	 */
	public void reconnect() throws JSchException, IOException {
		if (ssh.isOpen()) {
			log.warn("Closing connection while ssh is open.");
			log.atWarn()
				.addKeyValue("null", () -> ssh == null)
				.addKeyValue("Session Open", () -> ssh.getSession().isConnected())
				.addKeyValue("SSH Open", () -> ssh.isOpen())
				.log("SSH");
		}
		stop();
		connect();
	}
	
	public void connect() throws JSchException, IOException {
		connect("localhost");
	}

	/**
	 * Rejects an already open session, then opens one with the configured host, port and user,
	 * checks it, and binds each forward on localHost. For example, 8432 -> localhost:5432 listens
	 * on local port 8432 and reaches port 5432 as seen from the server. If one forward throws, the
	 * earlier ones stay and the timer is not started.
	 */
	public void connect(String localHost) throws JSchException, IOException {
		if (ssh.isOpen())
			throw new IllegalStateException();
		
		log.info("Connecting to server...");
		ssh.openConnection(config.getHost(), config.getPort(), config.getUsername());
		log.info("Connection established.");
		log.info("Checking connection to server...");
		ssh.checkConnection();
		log.info("Check complete");
		log.info("");
		log.info("Opening tunnels...");
		for (PortForward p : config.getLocalPortForward()) {
			ssh.getSession().setPortForwardingL(localHost, p.getLocalPort(), p.getHost(), p.getRemotePort());
			log.error(p.getDescription() + " established");
		}
		keepAlive.play();
	}
	
	public URI launch(String command) throws IOException {
		log.info("");								
		if (command != null && command.length() > 0 && !command.startsWith("https://") && !command.startsWith("http://")) {		
			List<String> commandList = Strings.splitQuotedString(command);
			log.info("Launching Application...");
			log.info(commandList.stream().collect(Collectors.joining(" ")));
			ProcessBuilder pb = new ProcessBuilder();
			// Merging stderr lets the single reader below see all the output, and the process
			// cannot stall on an unread error pipe.
			pb.redirectErrorStream(true);
			pb.command(commandList);
			Process p = pb.start();
			Consumer<String> write = AccioFx.getApplication().getOutputToConsole();
			try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {					
				log.info("Standard Out is redirected to console window");
				String readLine;
				// Blocks this pool thread until the process closes its output, so launch returns
				// only after that.
				while ((readLine = out.readLine()) != null) {
					write.accept(readLine);
					Thread.onSpinWait();
				}
			}
			return null;

		} else if (command != null && (command.startsWith("https://") || command.startsWith("http://"))) { 
			try {
				return new URI(command);
			} catch (URISyntaxException e) {
				log.error("ERROR: Malforned url, {}\n{}", e.getMessage(), command);
				return null;
			}
		} else {
			log.warn("Application command not set.");
			return null;
		}		
	}

}
