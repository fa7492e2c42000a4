/*
 * Holds the settings for one SSH launcher: user, host, port, the command to run, a list of local
 * port forwards and one more string. The launcher built by createLauncher reads these values each
 * time it connects, so edits made through the bound properties take effect on the next connection.
 * check prunes unset forwards. The id is the host, and the display text is the name kept by
 * LauncherBase. Homepage, icon and editor node are returned as null.
 */
package uk.wellarix.mediamagic.accio.pref.ssh;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;

import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.LauncherBase;

public class SSHConfiguration extends LauncherBase {

	private final SimpleStringProperty username = new SimpleStringProperty();
	private final SimpleStringProperty host = new SimpleStringProperty();
	private final SimpleIntegerProperty port = new SimpleIntegerProperty();
	private final SimpleStringProperty execute = new SimpleStringProperty();
	/**
	 * Starts as an empty observable list, so getLocalPortForward is non-null until
	 * setLocalPortForward replaces it. SshTunnelsEditor binds its table items to this property, so
	 * table adds and removes change this list.
	 */
	private final ListProperty<PortForward> localPortForward = new SimpleListProperty<>(FXCollections.observableArrayList());
	private final SimpleStringProperty sensitiveArgs = new SimpleStringProperty();

	@Override
	public String getId() {
		// The id follows the host, so it is null until a host is set, and two configurations with
		// the same host share an id.
		return getHost();
	}

	@Override
	public String getHomepage() {
		return null;
	}

	@Override
	public String getIcon() {
		return null;
	}

	@Override
	public void check() {
		// Drops every forward with a zero local or remote port. A default-constructed PortForward
		// that was never filled in is one example.
		localPortForward.removeIf(p -> p.isEmpty());
	}

	@Override
	public Node createConfigurationEditor() {
		return null;
	}

	@Override
	public ApplicationLauncher createLauncher() {
		// Each call builds a separate launcher with its own SSH connection and keep-alive timer.
		return new SSHLauncher(this);
	}

	@Override
	public String toString() {
		return getName();
	}

	public final SimpleStringProperty usernameProperty() {
		return this.username;
	}

	public final String getUsername() {
		return this.usernameProperty().get();
	}

	public final void setUsername(final String username) {
		this.usernameProperty().set(username);
	}

	public final SimpleStringProperty hostProperty() {
		return this.host;
	}

	public final String getHost() {
		return this.hostProperty().get();
	}

	public final void setHost(final String host) {
		this.hostProperty().set(host);
	}

	public final SimpleIntegerProperty portProperty() {
		return this.port;
	}

	public final int getPort() {
		return this.portProperty().get();
	}

	public final void setPort(final int port) {
		this.portProperty().set(port);
	}

	public final SimpleStringProperty executeProperty() {
		return this.execute;
	}

	public final String getExecute() {
		return this.executeProperty().get();
	}

	public final void setExecute(final String execute) {
		this.executeProperty().set(execute);
	}

	public final ListProperty<PortForward> localPortForwardProperty() {
		return this.localPortForward;
	}

	public final ObservableList<PortForward> getLocalPortForward() {
		return this.localPortForwardProperty().get();
	}

	public final void setLocalPortForward(final ObservableList<PortForward> localPortForward) {
		// Replacing the list fires the list property, so a table bound to it switches to the new
		// list.
		this.localPortForwardProperty().set(localPortForward);
	}

	public final SimpleStringProperty sensitiveArgsProperty() {
		return this.sensitiveArgs;
	}

	public final String getSensitiveArgs() {
		return this.sensitiveArgsProperty().get();
	}

	public final void setSensitiveArgs(final String sensitiveArgs) {
		this.sensitiveArgsProperty().set(sensitiveArgs);
	}

}
