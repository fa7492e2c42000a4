package uk.wellarix.mediamagic.accio.pref.jnlp;

import java.net.URI;
import java.util.concurrent.ForkJoinPool;

import javafx.application.Platform;

import uk.wellarix.mediamagic.accio.jnlplauncher.JnlpBootLoader;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHLauncher;

/**
 * Starts a Web Start descriptor over the inherited SSH connection without blocking the caller.
 * start reads the URL first; connect and launch then run on the common fork-join pool, and any
 * exception from them goes to doException.
 */
class JnlpOverSSHLauncher extends SSHLauncher {
	
	private final JnlpOverSshLauncher config;
	
	public JnlpOverSSHLauncher( JnlpOverSshLauncher config ) {
		super( config );
		this.config = config;
	}
	
	@Override
	public void start() {
		String url = config.getUrl();
		ForkJoinPool.commonPool().execute( () -> {
			try {
				connect();
				launch( url );
			} catch ( Exception e ) {
				doException( e );
			}
		} );
	}
	
	@Override
	public URI launch( String url ) {
		log.info( "Launching Application..." );
		JnlpBootLoader jnlpBoot = new JnlpBootLoader( config.getId(), url, config.getArgs() );
		jnlpBoot.setKeepLive( true );
		// process runs later on the JavaFX application thread, after launch has already returned
		// null, so its failures do not reach the try in start.
		Platform.runLater( () -> jnlpBoot.process() );
		return null;
	}
	
}
