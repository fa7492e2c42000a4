/*
 * Preset configuration named "Disaster Recover over SSH", edited through an FXML form. Its
 * defaults set a user, port 62442, an empty command and three local forwards. createLauncher
 * returns SSHTunnelsLauncher, which only opens the tunnels, binding them on all interfaces.
 */
package uk.wellarix.mediamagic.accio.pref.ssh;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.FXMLEditor;
import uk.wellarix.mediamagic.accio.pref.LauncherName;
import uk.wellarix.mediamagic.core.debug.MLogger;

@FXMLEditor("SshTunnelLauncher.fxml")
@LauncherName("Disaster Recover over SSH")
public class SshTunnelsLauncher extends SSHConfiguration {
	public final static Logger log = MLogger.log(SshTunnelsLauncher.class);

	@Override
	public void setToDefault() {
		super.setToDefault();
		setUsername("remote");
		setPort(62442);
		// The empty command is never run, because SSHTunnelsLauncher.start does not call launch.
		setExecute("");
		// These forwards are appended to the existing list. Here, local 8432 goes to port 5432 on
		// the remote side's localhost.
		getLocalPortForward().add(new PortForward("Database connection", 8432, "localhost", 5432));
		getLocalPortForward().add(new PortForward("Webserver connection", 8000, "localhost", 80));
		getLocalPortForward().add(new PortForward("WMS and WebServices", 8080, "localhost", 8080));
	}

	@Override
	public ApplicationLauncher createLauncher() {
		return new SSHTunnelsLauncher(this);
	}

}
