/*
 * Holds one account's outgoing mail configuration, with each field mapped to a database column by
 * @Column. Both override methods layer values over this instance and return a new one, leaving
 * both inputs unchanged. Getters normalise values: getTransport reports INHERIT as NO and
 * getSmtpPass decrypts the stored password. override and toString read the raw fields.
 */
package uk.wellarix.mediamagic.common.util.mail;

import uk.wellarix.mediamagic.common.crypto.CryptoObject;
import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.core.utils.Strings;

public class MailSettings {

  /**
   * INHERIT means "use the base transport" in override(MailSettings). Everywhere else it reads as
   * NO.
   */
  public enum SecureConnection {
    INHERIT, NO, TLS, SSL, SSL_TLSv1
  }

  @Column("id")
  private int id;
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

  public MailSettings() {

  }

  public MailSettings(int id, String username, SecureConnection transport, String host, String smtp_user, String smtp_pass, Integer port, String replyTo, String signature,
      boolean ccMail) {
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
   * The username and password given here become the SMTP credentials. The id is 0 and the account
   * username is null.
   */
  public MailSettings(SecureConnection transport, String host, String username, String password, Integer port, String replyTo, String signature, boolean ccMail) {
    this(0, null, transport, host, username, password, port, replyTo, signature, ccMail);
  }

  /**
   * Keeps this value for each null or empty argument and takes ccMail as given. The result has id
   * 0 and no username, and an INHERIT transport stays INHERIT.
   */
  public MailSettings override(SecureConnection transport, String host, String smtp_user, String smtp_pass, Integer port, String replyTo, String signature, boolean ccMail) {
    return new MailSettings(//
        transport == null ? this.transport : transport, //
        host == null || host.isEmpty() ? this.smtp_host : host, //
        smtp_user == null || smtp_user.isEmpty() ? this.smtp_user : smtp_user, //
        smtp_pass == null || smtp_pass.isEmpty() ? this.smtp_pass : smtp_pass, //
        port == null ? this.smtp_port : port, //
        replyTo == null || replyTo.isEmpty() ? this.replyAddress : replyTo, //
        signature == null || signature.isEmpty() ? this.signature : signature, //
        ccMail);
  }

  /**
   * w's id, username and ccMail always win. Any other field of w that is null or empty, or an
   * INHERIT transport, falls back to this instance. For example, base TLS with port 587, overlaid
   * with w set to INHERIT and a null port, gives TLS with port 587.
   */
  public MailSettings override(MailSettings w) {
    return new MailSettings(//
        w.id, //
        w.username, //
        w.transport == null || w.transport == SecureConnection.INHERIT ? this.transport : w.transport, //
        w.smtp_host == null || w.getSmtpHost().isEmpty() ? this.smtp_host : w.getSmtpHost(), //
        w.smtp_user == null || w.smtp_user.isEmpty() ? this.smtp_user : w.smtp_user, //
        w.smtp_pass == null || w.smtp_pass.isEmpty() ? this.smtp_pass : w.smtp_pass, //
        w.smtp_port == null ? this.smtp_port : w.smtp_port, //
        w.replyAddress == null || w.replyAddress.isEmpty() ? this.replyAddress : w.replyAddress, //
        w.signature == null || w.signature.isEmpty() ? this.signature : w.signature, //
        w.ccMail);
  }

  @Override
  public String toString() {
    // A null port is shown as 25, and the password only as its length.
    return "Username: " + username + "\nHost: " + smtp_host + ":" + (smtp_port == null ? 25 : smtp_port) + "\nTransport: " + transport + "\nUsername: " + smtp_user + "\nPassword: "
        + (smtp_pass == null ? "null" : smtp_pass.length() + " chars") + "\nFrom Address: " + replyAddress;
  }

  public int getId() {
    return id;
  }


  public boolean isDomain(String s) {
    return Strings.contains(s, getDomain());
  }

  public String getDomain() {
    return Strings.after(getReplyTo(), '@');
  }

  public SecureConnection getTransport() {
    // The field keeps INHERIT so that override can use it.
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

  public String getSmtpPass() {
    // Returns what CryptoObject.tryToDecryptFromJson gives for the stored value. The setter stores
    // its argument unchanged.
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
}
