/*
 * Holds what an EmailService send call needs: security mode, host, port, credentials, reply-to
 * address, signature and the ccMail flag. Every field is set once in the constructor and only read
 * through getters.
 */
package uk.wellarix.mediamagic.util.mail;

public class MailSettings {
	public enum SecureConnection {
		NO,
		TLS,
		SSL,
		SSL_TLSv1
	}

	private final SecureConnection transport;
	private final String host;
	private final String username;
	private final String password;
	/**
	 * Boxed, so it may be null; the constructor stores it without substituting a default.
	 */
	private final Integer port;
	private final String replyTo;
	private final String signature;
	private final boolean ccMail;

	public MailSettings(SecureConnection transport, String host, String username, String password, Integer port,
			String replyTo, String signature, Boolean ccMail) {
		super();
		this.transport = transport;
		this.host = host;
		this.username = username;
		this.password = password;
		this.port = port;
		this.replyTo = replyTo;
		this.signature = signature;
		// A null ccMail argument becomes false, so isCcMail can return a primitive.
		this.ccMail = ccMail == null ? false : ccMail.booleanValue();
	}

	public String getReplyTo() {
		return replyTo;
	}

	public String getSignature() {
		return signature;
	}

	public boolean isCcMail() {
		return ccMail;
	}

	public SecureConnection getTransport() {
		return transport;
	}
	
	public String getHost() {
		return host;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public Integer getPort() {
		return port;
	}

}
