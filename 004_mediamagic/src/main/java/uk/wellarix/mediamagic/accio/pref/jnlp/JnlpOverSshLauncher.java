/*
 * Stored settings for the legacy JNLP-over-SSH launcher: SSH connection data from SSHConfiguration
 * plus a JNLP URL and extra arguments. createLauncher turns them into a JnlpOverSSHLauncher, which
 * reads them when it starts.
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

@FXMLEditor("JnlpOverSshLauncher.fxml")
@LauncherName("JNLP over Secure Shell (legacy)")
public class JnlpOverSshLauncher extends SSHConfiguration
{
	/**
	 * Used both as port-forward descriptions in the defaults and as the names the launcher passes
	 * to getLocalPort, so the two uses must match.
	 */
	static final String WEBSERVER_CONNECTION = "Webserver";
	static final String DATABASE_CONNECTION = "Database";
	public static final Logger log = MLogger.log(JnlpOverSshLauncher.class);
    private final SimpleStringProperty url = new SimpleStringProperty();
    private final SimpleStringProperty args = new SimpleStringProperty();
    
    public void setToDefault ()
    {
        super.setToDefault();
        setUsername("remote");
        setPort(22);
        setExecute("");
        setUrl("http://localhost/jnlp/generate.php/AutoMagicFx.jnlp");
        
        // Both default forwards have local port 0; after connecting, the launcher asks for the
        // local ports under these names.
        getLocalPortForward().add(new PortForward (DATABASE_CONNECTION, 0, "localhost", 5432));
        getLocalPortForward().add(new PortForward (WEBSERVER_CONNECTION, 0, "localhost", 80));
    }


    public final SimpleStringProperty urlProperty() { return this.url; }
    public final java.lang.String getUrl() { return this.urlProperty().get(); }
    public final void setUrl(final java.lang.String url) { this.urlProperty().set(url); }
    public final SimpleStringProperty argsProperty() { return this.args; }
    public final java.lang.String getArgs() { return this.argsProperty().get(); }
    /**
     * Sets args despite its name.
     */
    public final void setArgsUrl(final java.lang.String args) { this.argsProperty().set(args); }

    
	@Override
	public ApplicationLauncher createLauncher()
	{
		return new JnlpOverSSHLauncher(this);
	}
	
}
