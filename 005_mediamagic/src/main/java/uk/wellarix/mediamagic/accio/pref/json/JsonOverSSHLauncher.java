/*
 * Starts an application described in JSON for a JsonOverSshLauncher after opening its SSH
 * connection. start reads the command, URL and clean flag, then connects and calls launch on the
 * common ForkJoin pool. launch builds a MagicBootLoader from the configuration's UUID, homepage
 * and URL and hands its process call to the JavaFX application thread.
 */
package uk.wellarix.mediamagic.accio.pref.json;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ForkJoinPool;

import javafx.application.Platform;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.nativelauncher.MagicBootLoader;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHLauncher;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * The program which actually does the SSH tunneling. 
 */
class JsonOverSSHLauncher extends SSHLauncher {
	private final JsonOverSshLauncher config;

	public JsonOverSSHLauncher(JsonOverSshLauncher config) {
		super(config);
		this.config = config;
	}

	@Override
	public void start() {
		String command = config.getExecute();	
		String url = this.config.getUrl();
		// The clean flag is read once here, so its value when start is called decides whether the
		// loader cache is cleared.
		boolean emptyCache = this.config.isClean();
		
		ForkJoinPool.commonPool().execute(() -> {
			try {
				connect();
				URI uri = launch(command, url, emptyCache);
				if( uri != null ) {
					doURI(uri);
				}
			} catch (Exception e) {
				doException(e);
			}
		});
	}
	

	public URI launch(String command, String url, boolean emptyCache) throws IOException {
		log.info("Launching Application...");
		try {
			URI full = new URI(config.getUrl());
			URI base = new URI(Strings.ensureTrailing(config.getHomepage(), "/"));
			
			MagicBootLoader launcher = new MagicBootLoader(config.getUUID(), base, full.toString());
			if( emptyCache ) {
				launcher.clean();
			}
			launcher.setKeepLive(false);
			launcher.setWriteToConsole(AccioFx.getApplication().getOutputToConsole());
			// process is queued with Platform.runLater, so launch returns before the application
			// loads, and errors inside process are not caught by this try block.
			Platform.runLater(launcher::process);
		} catch (Exception e) {
			log.error("Running {}", config.getName(), e);
		}
		return null;
	}
}
