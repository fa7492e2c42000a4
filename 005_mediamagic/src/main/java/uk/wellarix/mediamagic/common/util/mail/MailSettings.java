/*
 * Holds one row of SMTP sending settings: host, port, login, security mode, reply address and
 * signature. A row with a null username is global, and a row with a username belongs to that user.
 * The two override methods build a new object in which the argument's non-empty values win and
 * this object's values fill the gaps. This is how a user row is laid over the global row for its
 * domain. Readers then turn INHERIT into NO and pass the stored password through CryptoObject
 * before returning it.
 */
package uk.wellarix.mediamagic.common.util.mail;

import uk.wellarix.mediamagic.common.crypto.CryptoObject;
import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.core.utils.Strings;

public class MailSettings {

	@Column("id")
	private int id;

	@Column("priority")
	private int orderBy;

	@Column("username")
	private String username;

	@Column("smtp_security")
	private SecureConnection transport;

	@Column("smtp_host")
	private String smtp_host;

	@Column("smtp_user")
	private String smtp_user;

	@Column("smtp_pass")
	private String smtp_pass;

	@Column("smtp_port")
	private Integer smtp_port;

	@Column("reply_address")
	private String replyAddress;

	@Column("mail_signature")
	private String signature;

	@Column("cc_mail")
	private boolean ccMail;

	/**
	 * INHERIT marks a row that takes its mode from the settings it is merged over; getTransport
	 * reads it as NO when nothing replaces it.
	 */
	public enum SecureConnection {
		INHERIT, NO, TLS, SSL, SSL_TLSv1
	}

	public MailSettings() {
	}

	public MailSettings(int id, String username, SecureConnection transport, String host, String smtp_user,
			String smtp_pass, Integer port, String replyTo, String signature, boolean ccMail) {
		this.id = id;
		this.username = username;
		this.transport = transport;
		this.smtp_host = host;
		this.smtp_user = smtp_user;
		this.smtp_pass = smtp_pass;
		this.smtp_port = port;
		this.replyAddress = replyTo;
		this.signature = signature;
		this.ccMail = ccMail;
	}

	/**
	 * The username and password parameters fill smtp_user and smtp_pass, while the account
	 * username stays null and id is 0; neither constructor sets orderBy.
	 */
	public MailSettings(SecureConnection transport, String host, String username, String password, Integer port,
			String replyTo, String signature, boolean ccMail) {
		this(0, null, transport, host, username, password, port, replyTo, signature, ccMail);
	}

	/**
	 * Null or empty arguments keep this object's value, and a null port keeps this port, but
	 * ccMail is always taken from the argument. The result is built with the 8-argument
	 * constructor, so its id is 0, its username is null and its orderBy is 0.
	 */
	public MailSettings override(SecureConnection transport, String host, String username, String password,
			Integer port, String replyTo, String signature, boolean ccMail) {
		return new MailSettings(transport == null ? this.transport : transport,
				(host == null || host.isEmpty()) ? this.smtp_host : host,
				(username == null || username.isEmpty()) ? this.smtp_user : username,
				(password == null || password.isEmpty()) ? this.smtp_pass : password, port == null ? this.smtp_port : port,
				(replyTo == null || replyTo.isEmpty()) ? this.replyAddress : replyTo,
				(signature == null || signature.isEmpty()) ? this.signature : signature, ccMail);
	}
	/**
	 * id, username and ccMail always come from other. For example, if this has host "smtp.a" and
	 * TLS, and other has an empty host and INHERIT, the result has "smtp.a" and TLS with other's
	 * id. Its orderBy is 0 because the constructor does not copy it.
	 */
	public MailSettings override(MailSettings other) {
		return new MailSettings(other.id, other.username,
				(other.transport == null || other.transport == SecureConnection.INHERIT) ? this.transport : other.transport,
				(other.smtp_host == null || other.smtp_host.isEmpty()) ? this.smtp_host : other.smtp_host,
				(other.smtp_user == null || other.smtp_user.isEmpty()) ? this.smtp_user : other.smtp_user,
				(other.smtp_pass == null || other.smtp_pass.isEmpty()) ? this.smtp_pass : other.smtp_pass,
						other.smtp_port == null ? this.smtp_port : other.smtp_port,
						(other.replyAddress == null || other.replyAddress.isEmpty()) ? this.replyAddress : other.replyAddress,
						(other.signature == null || other.signature.isEmpty()) ? this.signature : other.signature,
								other.ccMail);
	}

	@Override
	public String toString() {
		// A null port is shown as 25, and the password is reported only by the length of its
		// stored form, never its text.
		return "Username: " + this.username + "\nHost: " + this.smtp_host + ":" + ((smtp_port == null) ? 25 : smtp_port)
				+ "\nTransport: " + this.transport + "\nUsername: " + this.smtp_user + "\nPassword: "
				+ ((smtp_pass == null) ? "null" : (smtp_pass.length() + " chars")) + "\nFrom Address: "
				+ this.replyAddress;
	}

	public int getId() {
		return id;
	}
	/**
	 * True when s contains this row's domain as computed by Strings.contains.
	 */
	public boolean isDomain(String s) {
		return Strings.contains(s, getDomain());
	}

	/**
	 * The domain is whatever Strings.after returns for the reply address split at '@'.
	 */
	public String getDomain() {
		return Strings.after(getReplyTo(), '@');
	}
	public SecureConnection getTransport() {
		return transport == SecureConnection.INHERIT ? SecureConnection.NO : transport;
	}

	public void setTransport(SecureConnection transport) {
		this.transport = transport;
	}

	public String getSmtpHost() {
		return smtp_host;
	}

	public void setSmtpHost(String smtp_host) {
		this.smtp_host = smtp_host;
	}

	public String getSmtpUser() {
		return smtp_user;
	}

	public void setSmtpUser(String smtp_user) {
		this.smtp_user = smtp_user;
	}

	/**
	 * Returns the stored value passed through CryptoObject.tryToDecryptFromJson, whereas
	 * setSmtpPass stores its argument unchanged.
	 */
	public String getSmtpPass() {
		return CryptoObject.tryToDecryptFromJson(smtp_pass);
	}

	public void setSmtpPass(String smtp_pass) {
		this.smtp_pass = smtp_pass;
	}

	public Integer getSmtpPort() {
		return smtp_port;
	}

	public void setSmtpPort(Integer smtp_port) {
		this.smtp_port = smtp_port;
	}

	public void setReplyTo(String replyTo) {
		this.replyAddress = replyTo;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setCcMail(boolean ccMail) {
		this.ccMail = ccMail;
	}

	public String getReplyTo() {
		return replyAddress;
	}

	public String getSignature() {
		return signature;
	}

	public boolean isCcMail() {
		return ccMail;
	}

	public String getUsername() {
		return username;
	}

	public int getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(int priority) {
		this.orderBy = priority;
	}

}
