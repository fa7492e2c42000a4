/*
 * Runs a JNLP application through an SSH connection described by a JnlpOverSshLauncher
 * configuration. start connects on a background pool thread, reads the local ends of the Webserver
 * and Database forwards, rewrites the configured URL to use them, and then calls launch. launch
 * builds a JnlpBootLoader and runs it on the JavaFX thread; stop kills that loader.
 */
package uk.wellarix.mediamagic.accio.pref.jnlp;

import com.jcraft.jsch.JSchException;

import java.net.URI;
import java.util.concurrent.ForkJoinPool;

import javafx.application.Platform;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.jnlplauncher.JnlpBootLoader;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHLauncher;
import uk.wellarix.mediamagic.core.utils.Strings;

class JnlpOverSSHLauncher extends SSHLauncher
{
	private final JnlpOverSshLauncher config;
    private JnlpBootLoader jnlpBoot;

    public JnlpOverSSHLauncher(JnlpOverSshLauncher config)
    {
    	super (config);
    	this.config = config;
    }
    
    @Override
    public void start()
    {
        // Checked before scheduling, so a missing URL is reported without opening a connection.
        if (config.getUrl() == null) {
            log.error("Missing url in config");
            return;
        }

    	ForkJoinPool.commonPool().execute(() -> 
    	{
	        try
	        {
	        	connect();
	        	String url = null;
	        	try 
	        	{
					int httpPort = getLocalPort(JnlpOverSshLauncher.WEBSERVER_CONNECTION);
					int postgresPort = getLocalPort(JnlpOverSshLauncher.DATABASE_CONNECTION);
					url = config.getUrl();
					// Example: with forwards on local ports 50000 and 50001, the default URL gets
					// port 50000 after localhost, then the slash from ensureTrailing and then
					// ?port=50001&loopback=true.
					url = url.replace("http://localhost/", "http://localhost:" + httpPort + "/");
                    url = Strings.ensureTrailing(url, "/") + "?port=" + postgresPort + "&loopback=true";
				} 
	        	catch (JSchException e) 
				{
					// If a forwarded port cannot be read, the configured URL is used unchanged.
					url = config.getUrl();
				}
	        	launch(url);
	        }
	        catch (Exception e)
	        {
	        	doException(e);
	        }
    	});
    }


    @Override
    public void stop()
    {
        if (jnlpBoot != null)
            jnlpBoot.kill();
    }


    @Override
    public URI launch(String url)
    {
        log.info ("Launching Application...");
        jnlpBoot = new JnlpBootLoader(config.getId(), url, config.getArgs());
        jnlpBoot.setKeepLive(true);
        jnlpBoot.setWriteToConsole(AccioFx.getApplication().getOutputToConsole());
        // process is queued on the JavaFX application thread, so launch returns null before the
        // application runs.
        Platform.runLater(() -> jnlpBoot.process());
        return null;
    }

}
