/*
 * Holds one immutable set of mail server connection settings. `override` derives a copy where each
 * non-null, non-empty argument replaces the stored value and the others are kept. `toString`
 * prints a summary that shows the password only as its length. `getTransport` reports INHERIT as
 * NO.
 */
package uk.wellarix.mediamagic.util.mail;

public class MailSettings {

  public enum SecureConnection {
    INHERIT, NO, TLS, SSL, SSL_TLSv1,
  }

  private final SecureConnection transport;
  private final String host;
  private final String username;
  private final String password;
  private final Integer port;
  private final String replyTo;
  private final String signature;
  private final boolean ccMail;

  public MailSettings(SecureConnection transport, String host, String username, String password, Integer port, String replyTo, String signature,
      Boolean ccMail) {

    this.transport = transport;
    this.host = host;
    this.username = username;
    this.password = password;
    this.port = port;
    this.replyTo = replyTo;
    this.signature = signature;
    // A null flag is stored as false.
    this.ccMail = ccMail == null ? false : ccMail;
  }

  public MailSettings override(SecureConnection transport, String host, String username, String password, Integer port, String replyTo,
      String signature, Boolean ccMail) {

    // Empty strings count as absent, so `override(null, "", ...)` keeps the current host. An
    // explicit `Boolean.FALSE` replaces a stored true. The raw transport is copied, so INHERIT
    // carries over into the new object.
    return new MailSettings(transport == null ? this.transport : transport,
        host == null || host.isEmpty() ? this.host : host,
        username == null || username.isEmpty() ? this.username : username,
        password == null || password.isEmpty() ? this.password : password,
        port == null ? this.port : port,
        replyTo == null || replyTo.isEmpty() ? this.replyTo : replyTo,
        signature == null || signature.isEmpty() ? this.signature : signature,
        ccMail == null ? this.ccMail : ccMail);
  }

  @Override
  public String toString() {

    // A null port is shown as 25 only in this text. `getPort` still returns null.
    return "Host: " + host + ":" + (port == null ? 25 : port) + "\n"
        + "Transport: " + transport + "\n"
        + "Username: " + username + "\n"
        + "Password: " + (password == null ? 0 : password.length()) + "\n"
        + "From Address: " + replyTo;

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

    // Only this getter maps INHERIT to NO; the field itself keeps INHERIT.
    return transport == SecureConnection.INHERIT ? SecureConnection.NO : transport;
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
