/*
 * Wraps the Apache Commons Net FTP client so callers can connect over plain FTP or FTPS, manage
 * remote directories and move files between local temp files and the server. The constructor picks
 * the underlying client from the Protocol value but does not connect; login must run next, and
 * every later call uses that session until close disconnects it. FTPConfig carries the connection
 * settings that testConnection reads, and the Listener sends raw command and reply traffic to the
 * log and, at debug level, to a progress sink.
 */
package uk.wellarix.mediamagic.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class FTPClient implements AutoCloseable {

	private static final Logger log = MLogger.log(FTPClient.class);
	/**
	 * Holds either an FTPSClient or the plain client, and setTrustAll and login test which one it
	 * is with instanceof.
	 */
	private org.apache.commons.net.ftp.FTPClient ftp;
	private final String host;
	private final int port;
	
	public static enum Protocol {
		FTP,
		FTPS,
		FTPS_TRUST_ALL,
	}
	
	/**
	 * A no-op sink by default; the file operations report through it, while monitor passes its
	 * sink only to a new Listener.
	 */
	private IProgress progress = new IProgress.Null();

	/**
	 * Logs in, lists the root and the target directory, then uploads a new temp file, so a failure
	 * at any step surfaces as an exception. getTargetDir is empty or ends in "/", so "media" gives
	 * "media/automagic-test.txt".
	 */
	public static void testConnection(FTPConfig data) throws Exception {
		try (FTPClient c = new FTPClient(data.getProtocol(), data.getHost(), data.getPort())) {
			c.login(data.getUsername(), data.getPassword());
			String targetDir = data.getTargetDir();
			File tempFile = Files.createTempFile("automagic-test", ".txt");

			log.error(c.ls("/").stream().map(f -> f.toFormattedString()).collect(Collectors.joining("\n")));
			log.error(c.ls(targetDir).stream().map(f -> f.toFormattedString()).collect(Collectors.joining("\n")));

			c.storeFile(tempFile, targetDir + "automagic-test.txt");
		}
	}
	
	public FTPClient(Protocol protocol, String host, int port) {
		if (protocol == Protocol.FTPS) {
			ftp = new FTPSClient();

		} else if (protocol == Protocol.FTPS_TRUST_ALL) {
			ftp = new FTPSClient();
			// Trust all certificates and skip the endpoint check
			setTrustAll();

		} else {
			ftp = new org.apache.commons.net.ftp.FTPClient();
		}
		// Accepts replies that do not strictly follow the multi-line reply format.
		ftp.setStrictReplyParsing(false);
		this.port = port;
		this.host = host;
	}

	/**
	 * Has no effect on a plain FTP client; for FTPS it turns off the host name check and installs
	 * a trust manager whose checks accept any certificate chain.
	 */
	public void setTrustAll() {
		if (ftp instanceof FTPSClient) {
			FTPSClient ftps = (FTPSClient) ftp;

			ftps.setEndpointCheckingEnabled(false);
			ftps.setTrustManager(new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				@Override
				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}
			});
		}
	}
	
	/**
	 * Each call registers another listener, so calling it twice logs each command twice.
	 */
	public void monitor(IProgress progress) {
		ftp.addProtocolCommandListener(new Listener(progress));
	}

	public void login(String username, String password) throws IOException {
		log.info("Opening FTP connection to {}@{}:{} ", username, host, port);
		ftp.connect(host, port);
		ftp.login(username, password);

		// The code is read after the login command, so both a refused connection and a failed
		// login lead to a disconnect and an IOException.
		int reply = ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftp.disconnect();
			throw new IOException("Connection to " + username + "@" + host + " refused");
		}

		// Send 'PBSZ' with a buffer size of zero for the data channel.
		if (ftp instanceof FTPSClient) {
			FTPSClient ftps = (FTPSClient) ftp;
			ftps.execPBSZ(0);
		}

		// Specify: MLST
		// Return these file facts: size;modify;type
		ftp.sendCommand("OPTS", "MLST size;modify;type");

		ftp.enterLocalPassiveMode();

		// The returned working directory is discarded.
		ftp.pwd();
	}

	// A path is taken to exist when the server reports a modification time for it
	public boolean exists(String file) throws IOException {
		// Any case where the server yields no time, including a missing path, counts as absent.
		String m = ftp.getModificationTime(file);
		System.out.println("***** " + file + " mod " + m);
		return m != null;
	}

	/**
	 * Creates each missing prefix in turn: "/a/b/c" checks and, if needed, creates "/a", "/a/b"
	 * and "/a/b/c". A relative "x/y" gives "x" then "x/y". The MKD results are not checked.
	 */
	public void mkdirs(String path) throws IOException {
		if (Strings.isBlank(path)) return;
		if (exists(path)) return;

		String[] parts = Strings.removeStarting(path, "/").split("/");
		StringBuilder pathBuilder = new StringBuilder(path.startsWith("/") ? "/" : "");
		for (String part : parts) {
			// Adds a separator only between segments, so the leading "/" from the builder is not
			// doubled.
			if (pathBuilder.length() > 0 && pathBuilder.charAt(pathBuilder.length() - 1) != '/') pathBuilder.append("/");
			pathBuilder.append(part);

			String myPath = pathBuilder.toString();
			if (!exists(myPath)) {
				ftp.mkd(myPath);
			}
		}
	}

	public void deleteEmptyDir(String path) throws IOException {
		if (Strings.isBlank(path)) return;
		if (!exists(path)) return;

		String[] names = ftp.listNames(path);
		// A null listing, returned when the names cannot be obtained, is also treated as an empty
		// directory.
		if (names == null || names.length == 0) {
			ftp.rmd(path);
		}
	}

	public void storeFile(File file, String remoteFile) throws IOException {
		// Binary, stream and passive settings are reapplied on every transfer, so they hold
		// regardless of earlier calls.
		ftp.setFileType(FTPSClient.BINARY_FILE_TYPE);
		ftp.setFileTransferMode(FTPSClient.STREAM_TRANSFER_MODE);
		ftp.enterLocalPassiveMode();

		try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
			log.info("Sending file {} to {}", file, remoteFile);
			if (!this.ftp.storeFile(remoteFile, input)) {
				throw new IOException(file.getCanonicalPath() + " failed to store to " + remoteFile);
			}
			
			progress.print(Level.INFO, "Uploaded {0}", remoteFile);
		}
	}

	/**
	 * The server's result is ignored, and progress is reported whether or not the delete
	 * succeeded.
	 */
	public void deleteFile(String remoteFile) throws IOException {
		this.ftp.deleteFile(remoteFile);
		progress.print(Level.INFO, "Deleting {0}", remoteFile);
	}

	public void renameFile(String remoteFile, String newRemoteFile) throws IOException {
		this.ftp.rename(remoteFile, newRemoteFile);
		progress.print(Level.INFO, "Renaming {0} -> {1}", remoteFile, newRemoteFile);
	}

	/**
	 * Downloads into a new local temp file built from elements 1 and 2 of Files.split; the caller
	 * owns the returned file.
	 */
	public File getFile(String remoteFile) throws IOException {
		ftp.setFileType(FTPSClient.BINARY_FILE_TYPE);
		ftp.setFileTransferMode(FTPSClient.STREAM_TRANSFER_MODE);
		ftp.enterLocalPassiveMode();

		String[] fileParts = Files.split(remoteFile);
		File file = Files.createTempFile(fileParts[1], "." + fileParts[2]);
		try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
			log.info("Fetching file {} to {}", file, remoteFile);
			if (!this.ftp.retrieveFile(remoteFile, output)) {
				throw new IOException(file.getCanonicalPath() + " failed to store to " + remoteFile);
			}
			
			progress.print(Level.INFO, "Downloading {0}", remoteFile);
		}
		return file;
	}
	
	public FTPFile mdtmInfo(String remoteFile) throws IOException {
		// Parses the MDTM reply into an FTPFile.
		return ftp.mdtmFile(remoteFile);
	}
	
	public List<FTPFile> ls(String remoreFile) throws IOException {
		// Returns a fixed-size list view over the server's listing array.
		return Arrays.asList(ftp.listFiles(remoreFile));
	}
	
	public static class FTPConfig {
		private String host;
		/**
		 * Defaults to port 21 with plain FTP.
		 */
		private int port = FTP.DEFAULT_PORT;
		private Protocol protocol = Protocol.FTP;
		private String username;
		private String password;
		private String targetDir = null;
		private String urlPrefix;
		
		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public Protocol getProtocol() {
			return protocol;
		}

		public void setProtocol(Protocol protocol) {
			this.protocol = protocol;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getTargetDir() {
			// A blank value becomes "", and anything else gets exactly one trailing slash, so "up"
			// becomes "up/".
			return Strings.isBlank(targetDir) ? "" : Strings.ensureTrailing(targetDir, "/"); 
		}

		public void setTargetDir(String targetDir) {
			this.targetDir = targetDir;
		}

		public String getUrlPrefix() {
			return urlPrefix;
		}

		public void setUrlPrefix(String urlPrefix) {
			this.urlPrefix = urlPrefix;
		}
	}

	@Override
	public void close() throws Exception {
		// Disconnects even if login never succeeded.
		ftp.disconnect();
	}

	private static class Listener implements ProtocolCommandListener {
		private final IProgress progress;

		Listener(IProgress p) {
			this.progress = p;
		}

		public void protocolCommandSent(ProtocolCommandEvent event) {
			// Keep the password out of the log
			String message = "PASS".equalsIgnoreCase(event.getCommand()) ? "PASS ******" : event.getMessage();
			log.info(event.getCommand() + ": " + message);
			if (log.isDebugEnabled()) {
				// Progress lines appear only when debug logging is enabled and have their trailing
				// newline removed.
				progress.print(IProgress.Level.PLAIN, "[SEND]  " + Strings.removeTrailing(message, "\n"));
			}
		}

		public void protocolReplyReceived(ProtocolCommandEvent event) {
			log.info(event.getMessage());
			if (log.isDebugEnabled()) {
				progress.print(IProgress.Level.PLAIN, "[RECV]  " + Strings.removeTrailing(event.getMessage(), "\n"));
			}
		}
	}

}
