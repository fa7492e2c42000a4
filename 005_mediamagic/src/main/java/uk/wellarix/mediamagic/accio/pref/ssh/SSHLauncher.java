/*
 * Opens the configured SSH session, forwards each configured local port through it, and then runs
 * the configured command or opens its URL. connect opens and checks the session, opens every
 * forward on the given bind address, logs them, and starts a 7-second timer that reconnects on a
 * background thread if the link has closed. start runs connect, then launch, then doURI on the
 * common pool. Failures are logged and shown through FXErrors on the FX thread. stop closes the
 * connection and halts the timer. getLocalPort reads the bound port back from the session.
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.FXErrors;
import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.tools.SSHUserInfo;
import uk.wellarix.mediamagic.common.util.SSHUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class SSHLauncher implements ApplicationLauncher {
	/**
	 * Public and static so the subclass logs through the same logger.
	 */
	public final static Logger log = MLogger.log(SSHLauncher.class);

	private final static int CONNECT_TIMEOUT_MILLIS = 3000;

	private final SSHConfiguration config;
	private final SSHUtils ssh;

	/**
	 * The timeline ticks on the FX thread, so the SSH check is passed to the common pool and
	 * blocking network calls do not stall the UI.
	 */
	private Timeline keepAlive = new Timeline(new KeyFrame(Duration.seconds(7), e -> {
		ForkJoinPool.commonPool().execute(this::checkConnection);

	}));

	public SSHLauncher(SSHConfiguration config) {
		this.config = config;
		this.ssh = new SSHUtils();
		keepAlive.stop();
		// With an indefinite cycle count, the check repeats every 7 seconds from the play in
		// connect until stop is called in disconnect.
		keepAlive.setCycleCount(Timeline.INDEFINITE);
	}

	@Override
	public void start() {
		String command = config.getExecute();
		// The order matters: launch runs only after connect has opened the tunnels the command may
		// need. An exception at any step skips the rest and goes to doException.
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

	public String getPassphrase() {
		// Valid only after connect, because the session and its user info are created by
		// openConnection.
		return ssh.getSession().getUserInfo().getPassphrase();
	}

	public static void doException(Throwable e) {
		log.error("While launching", e);
		// This is called from pool threads, so the error dialog is posted to the FX thread with
		// runLater.
		Platform.runLater(() -> FXErrors.exception(e));
	}

	public static void doURI(URI uri) throws IOException, MalformedURLException {
		URL url = uri.toURL();
		log.info("URL Protocol {}", url.getProtocol());
		URLConnection con = url.openConnection();
		String contentType = con.getContentType();
		// HTML is passed to the host browser. A JNLP body is copied to a temp file, deleted at JVM
		// exit, and that file is opened. Any other type is only logged.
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

	protected void doURI() {
	}

	@Override
	public void stop() {
		disconnect();
	}

	/**
	 * Runs on a pool thread for each timer tick. Errors are logged and not rethrown, so later
	 * ticks still try again.
	 */
	private void checkConnection() {
		try {
			if (!ssh.isOpen()) {
				reconnect();
			}
		} catch (IOException | JSchException e) {
			log.error("Reconnecting SSH", e);
		}
	}

	public void reconnect() throws JSchException, IOException {
		if (ssh.isOpen()) {
			log.warn("Closing connection while ssh is open.");
			// The key-value suppliers are evaluated only if warn logging is enabled.
			log.atWarn().addKeyValue("null", () -> ssh == null)
					.addKeyValue("Session Open", () -> ssh.getSession().isConnected())
					.addKeyValue("SSH Open", () -> ssh.isOpen()).log("SSH");
		}
		// stop comes first because connect throws IllegalStateException on an open session. stop
		// also halts the timer, and connect starts it again.
		stop();
		connect();
	}

	public void connect() throws JSchException, IOException {
		// Binds the forwards to localhost only. SSHTunnelsLauncher passes "*" instead.
		connect("localhost");
	}

	public void disconnect() {
		log.info("Disconnecting from server...");
		if (ssh != null) {
			ssh.closeConnection();
		}
		keepAlive.stop();
	}

	public void connect(String localHost) throws JSchException, IOException {
		if (ssh.isOpen()) {
			throw new IllegalStateException(); // Already open
		}
		log.info("Connecting to server...");

		ssh.openConnection(config.getHost(), config.getPort(), config.getUsername(),
				new SSHUserInfo(() -> !SSHUtils.hasIdentities()), CONNECT_TIMEOUT_MILLIS);

		log.info("Connection established.");

		log.info("Checking connection to server...");
		ssh.checkConnection();
		log.info("Check complete");

		log.info("");
		log.info("Opening tunnels...");

		for (PortForward p : config.getLocalPortForward()) {
			int localPort = p.getLocalPort();
			// JSch returns the port it actually bound. getLocalPort later reads ports back from
			// the session's forwarding list rather than from the PortForward.
			localPort = ssh.getSession().setPortForwardingL(localHost, localPort, p.getHost(), p.getRemotePort());
		}

		// Entries look like "localPort:host:remotePort", the form getLocalPort parses. They are
		// logged at error level.
		Arrays.stream(ssh.getSession().getPortForwardingL()).map(s -> "Local port forward: " + s).forEach(log::error);
		// The keep-alive starts only once every tunnel is open.
		keepAlive.play();
	}

	public int getLocalPort(final String description) throws JSchException {
		// Uses the first forward whose description matches, and throws JSchException if none does.
		PortForward pf = config.getLocalPortForward().stream().filter(p -> Strings.equals(description, p.getDescription()))
				.findFirst().orElseThrow(() -> new JSchException("Cannot find port forward for " + description));

		return getLocalPort(pf.getHost(), pf.getRemotePort());
	}

	public int getLocalPort(String host, int remotePort) throws JSchException {
		String[] l = ssh.getSession().getPortForwardingL();

		// Example: the entry "8432:localhost:5432" with host "localhost" and port 5432 gives the
		// suffix ":localhost:5432". Stripping the suffix leaves "8432", which parses to 8432. If
		// several entries match, findAny returns any one of them.
		final String suffix = ":" + host + ":" + remotePort;
		return Arrays.stream(l).filter(s -> s.endsWith(suffix)).map(s -> s.substring(0, s.length() - suffix.length()))
				.mapToInt(Integer::parseInt).findAny()
				.orElseThrow(() -> new JSchException("Cannot find port forward for " + host + "L" + remotePort));
	}

	public URI launch(final String command) throws IOException {
		log.info("");
		// A non-empty command that is not http or https runs as a local process. An http or https
		// command becomes a URI. A null or empty command only logs a warning and returns null.
		if (command != null && command.length() > 0 && !command.startsWith("https://") && !command.startsWith("http://")) {
			List<String> commandList = Strings.splitQuotedString(command);

			log.info("Launching Application...");

			log.info(commandList.stream().collect(Collectors.joining(" ")));

			ProcessBuilder pb = new ProcessBuilder();
			// Merging stderr into stdout lets one reader drain both streams.
			pb.redirectErrorStream(true);
			pb.command(commandList);
			Process p = pb.start();

			Consumer<String> write = AccioFx.getApplication().getOutputToConsole();
			try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				log.info("Standard Out is redirected to console window");

				String readLine;
				// The loop ends only when the process closes its output, so the pool thread stays
				// busy for the process's lifetime. The null returned after it keeps start from
				// calling doURI.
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
				// A malformed URL is logged, and the method then falls through to return null.
				log.error("ERROR: Malforned url, {}\n{}", e.getMessage(), command);
			}
		} else {
			log.warn("Application command not set.");
		}

		return null;
	}

}
