/*
 * Launcher for SshTunnelsLauncher settings. It opens the tunnels bound on "*" rather than
 * localhost, then logs this machine's IPv4 address with port 8080 and a notice to keep the window
 * open. start only connects; it never runs launch or opens a URL.
 */
package uk.wellarix.mediamagic.accio.pref.ssh;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ForkJoinPool;

import uk.wellarix.mediamagic.common.util.NetUtils;

class SSHTunnelsLauncher extends SSHLauncher {

	public SSHTunnelsLauncher(SshTunnelsLauncher config) {
		super(config);
	}

	@Override
	public void connect() throws JSchException, IOException {
		// The "*" bind address makes JSch listen on all interfaces, so other machines can reach
		// the forwarded ports.
		super.connect("*");
		log.error("Recovery connection established");

		log.error("Available server addresses are:");
		InetAddress addr = NetUtils.getAddress();
		if (addr != null) {
			log.error("Server: " + addr.getHostAddress() + ":8080");

		} else {
			log.error("Opps.. No IPv4 address found: " + NetUtils.getHost());
		}
		log.error("\n\n******** DO NOT CLOSE THIS WINDOW *******");
	}

	@Override
	public void start() {
		// Connect only, on the common pool. Errors go through the shared doException.
		ForkJoinPool.commonPool().execute(() -> {
			try {
				connect();
			} catch (Exception e) {
				doException(e);
			}
		});
	}

}
