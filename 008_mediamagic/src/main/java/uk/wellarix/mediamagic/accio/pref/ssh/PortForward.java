/*
 * Holds one local port forward (local port, remote host, remote port and description) as JavaFX
 * properties, so table cells and editors can bind to each value and edit it in place.
 * SSHConfiguration keeps a list of these, and SSHLauncher reads each one when it opens tunnels.
 * isEmpty marks the entries that SSHConfiguration.check drops.
 */
package uk.wellarix.mediamagic.accio.pref.ssh;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PortForward {
	
	public PortForward(){}
	
	/**
	 * Builds the description from the values, e.g. (8432, "db", 5432) gives "8432 -> db:5432".
	 */
	public PortForward(int local, String host, int remote) {
		this(local + " -> " + host + ":" + remote, local, host, remote);
	}
	
	public PortForward(String description, int local, String host, int remote) {
		this();
		this.description.set(description);
		this.localPort.set(local);
		this.host.set(host);
		this.remotePort.set(remote);
	}
	
	/**
	 * True when either port is zero, which is the default of an unset SimpleIntegerProperty, so an
	 * instance made with the no-argument constructor counts as empty; host and description are not
	 * checked.
	 */
	public boolean isEmpty() {
		return (getLocalPort() == 0 || getRemotePort() == 0);
	}

	/**
	 * Local Port
	 */
	final IntegerProperty localPort = new SimpleIntegerProperty();
	public final IntegerProperty localPortProperty() {
		return this.localPort;
	}
	public final int getLocalPort() {
		return this.localPortProperty().get();
	}
	public final void setLocalPort(final int localPort) {
		this.localPortProperty().set(localPort);
	}

	/**
	 * Remote Host
	 */
	final StringProperty host = new SimpleStringProperty();
	public final StringProperty hostProperty() {
		return this.host;
	}
	public final String getHost() {
		return this.hostProperty().get();
	}
	public final void setHost(final String host) {
		this.hostProperty().set(host);
	}

	/**
	 * Remote Port
	 */
	final IntegerProperty remotePort = new SimpleIntegerProperty();
	public final IntegerProperty remotePortProperty() {
		return this.remotePort;
	}
	public final int getRemotePort() {
		return this.remotePortProperty().get();
	}
	public final void setRemotePort(final int remotePort) {
		this.remotePortProperty().set(remotePort);
	}

	/**
	 * Description
	 */
	final StringProperty description = new SimpleStringProperty();
	public final StringProperty descriptionProperty() {
		return this.description;
	}
	public final String getDescription() {
		return this.descriptionProperty().get();
	}
	public final void setDescription(final String description) {
		this.descriptionProperty().set(description);
	}

}
