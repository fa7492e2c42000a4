/*
 * Holds the settings for running a Web Start descriptor through SSH. It adds a descriptor URL and
 * an argument string to the inherited SSH fields. createLauncher wraps this object in a
 * JnlpOverSSHLauncher, which reads the URL and arguments from it only when it starts.
 */
package uk.wellarix.mediamagic.accio.pref.jnlp;

import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.FXMLEditor;
import uk.wellarix.mediamagic.accio.pref.LauncherName;
import uk.wellarix.mediamagic.accio.pref.ssh.PortForward;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHConfiguration;
import uk.wellarix.mediamagic.core.debug.MLogger;

@FXMLEditor( "JnlpOverSshLauncher.fxml" )
@LauncherName( "JNLP over Secure Shell" )
public class JnlpOverSshLauncher extends SSHConfiguration {
	
	public static final Logger log = MLogger.log( JnlpOverSshLauncher.class );
	
	private final SimpleStringProperty url = new SimpleStringProperty();
	private final SimpleStringProperty args = new SimpleStringProperty();
	
	@Override
	public void setToDefault() {
		super.setToDefault();
		setUsername( "remote" );
		setPort( 22 );
		setExecute( "" );
		setUrl( "http://localhost:8080/jnlp/generate.php/AutoMagicFx.jnlp?loopback=1" );
		getLocalPortForward().add( new PortForward( "Database connection", 8432, "localhost", 5432 ) );
		getLocalPortForward().add( new PortForward( "Webserver connection", 8080, "localhost", 80 ) );
	}
	
	public final SimpleStringProperty urlProperty() {
		return this.url;
	}
	
	
	public final String getUrl() {
		return this.urlProperty().get();
	}
	
	
	public final void setUrl( final String url ) {
		this.urlProperty().set( url );
	}
	
	
	public final SimpleStringProperty argsProperty() {
		return this.args;
	}
	
	
	public final String getArgs() {
		return this.argsProperty().get();
	}
	
	
	/**
	 * Sets the args property despite its name. The editor otherwise changes args only through its
	 * binding.
	 */
	public final void setArgsUrl( final String args ) {
		this.argsProperty().set( args );
	}
	
	@Override
	public ApplicationLauncher createLauncher() {
		// Each call returns a new launcher that shares this object, so edits made before it starts
		// are seen.
		return new JnlpOverSSHLauncher( this );
	}
}
