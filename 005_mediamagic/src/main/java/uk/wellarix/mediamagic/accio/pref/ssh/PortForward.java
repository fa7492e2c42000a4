/*
 * Holds one local port-forward rule (local port, remote host, remote port and a description) as
 * JavaFX properties, so table cells and bindings can read and change it in place. The
 * three-argument constructor makes the description from the numbers. isEmpty marks a rule whose
 * ports were never set, and SSHConfiguration.check drops such rules before use.
 */
package uk.wellarix.mediamagic.accio.pref.ssh;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PortForward {
	/**
	 * A new instance has both ports at 0 and null strings, so isEmpty is true until both ports are
	 * set.
	 */
	final IntegerProperty localPort = new SimpleIntegerProperty();
	final StringProperty host = new SimpleStringProperty();
	final IntegerProperty remotePort = new SimpleIntegerProperty();
	final StringProperty description = new SimpleStringProperty();

	public PortForward() {
		super();
	}

	public PortForward(int localPort, String host, int remotePort) {
		// For example, (8000, "localhost", 80) gets the description "8000 -> localhost:80".
		this(localPort + " -> " + host + ":" + remotePort, localPort, host, remotePort);
	}

	public PortForward(String description, int localPort, String host, int remotePort) {
		this();
		this.description.set(description);
		this.localPort.set(localPort);
		this.host.set(host);
		this.remotePort.set(remotePort);
	}

	public boolean isEmpty() {
		// A zero in either port counts as empty, and the host is not checked. A rule with a null
		// host but two non-zero ports is therefore kept.
		return getLocalPort() == 0 || getRemotePort() == 0;
	}

	public final IntegerProperty localPortProperty() {
		return this.localPort;
	}

	public final int getLocalPort() {
		return this.localPortProperty().get();
	}

	public final void setLocalPort(final int localPort) {
		this.localPortProperty().set(localPort);
	}

	public final StringProperty hostProperty() {
		return this.host;
	}

	public final String getHost() {
		return this.hostProperty().get();
	}

	public final void setHost(final String host) {
		this.hostProperty().set(host);
	}

	public final IntegerProperty remotePortProperty() {
		return this.remotePort;
	}

	public final int getRemotePort() {
		return this.remotePortProperty().get();
	}

	public final void setRemotePort(final int remotePort) {
		this.remotePortProperty().set(remotePort);
	}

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
