package uk.wellarix.mediamagic.accio.pref.json;

import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.FXMLEditor;
import uk.wellarix.mediamagic.accio.pref.LauncherName;
import uk.wellarix.mediamagic.accio.pref.ssh.PortForward;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHConfiguration;
import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * The Configuraiton of launching a Auto Magic app over SSH. 
 */
@FXMLEditor("JsonOverSshLauncher.fxml")
@LauncherName("Json over Secure Shell")
public class JsonOverSshLauncher extends SSHConfiguration {
	public static final Logger log = MLogger.log(JsonOverSshLauncher.class);

	/**
	 * A JNLP URL
	 * <p>
	 * a wee hack - the URL refers to the  localhost webserver (port 80 on *REMOTE*) which we map to a local port.
	 */
	private final SimpleStringProperty url = new SimpleStringProperty();
	private final SimpleStringProperty homepage = new SimpleStringProperty();

	
	
	private boolean clean = false;

	@Override
	public void setToDefault() {
		super.setToDefault();

		setUsername("remote");
		setPort(22);
		setExecute("javaws");
		// No URL rewriting happens for this launcher, so the URL must name the forwarded local
		// port itself. Here that is 8000, matching the webserver forward below.
		setUrl("http://localhost:8000/jnlp/AutoMagic_local.jnlp");

		getLocalPortForward().add(new PortForward("Database connection", 8432, "localhost", 5432)); // run on port 8432 on local.host
		// Changing this local port requires changing the default URL to match.
		getLocalPortForward().add(new PortForward("Webserver connection", 8000, "localhost", 80)); // run on port 8000 on local.host
	}

	public boolean isClean() {
		return clean;
	}
	@Override
	public void clean() {
		// This only sets a flag, which the launcher reads at start. Nothing in this class resets
		// it.
		this.clean = true;
	}

	public final SimpleStringProperty urlProperty() {
		return this.url;
	}

	public final SimpleStringProperty homepageProperty() {
		return this.homepage;
	}
	/**
	 * setToDefault sets no homepage. It stays null until set through homepageProperty.
	 */
	@Override
	public String getHomepage() {
		return this.homepageProperty().get();
	}
	
	public final String getUrl() {
		return this.urlProperty().get();
	}

	public final void setUrl(final String url) {
		this.urlProperty().set(url);
	}

	@Override
	public ApplicationLauncher createLauncher() {
		// Each call creates a new launcher, which reads the configuration when it starts.
		return new JsonOverSSHLauncher(this);
	}
}
