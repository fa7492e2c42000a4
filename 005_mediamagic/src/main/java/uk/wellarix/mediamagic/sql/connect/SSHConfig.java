/*
 * Holds an SSH route (user, host, port and key strings) plus a base DBConfig, and derives from it
 * DBConfig objects aimed at a tunnel endpoint. fromConnectionString fills the route from text.
 * setDbConfig must be called before getDBConfig, which copies that base.
 */
package uk.wellarix.mediamagic.sql.connect;

public class SSHConfig {
	private DBConfig	dbConfig;
	private String		username;
	private String		host;
	private int			port;
	private String		publicKey;
	private String		privateKey;

	public DBConfig getDbConfig() {
		return dbConfig;
	}

	/**
	 * Parses user@host:port with each part optional, splitting only on the first "@" and then the
	 * first ":". For example "u@gw:2222" gives user "u", port 2222 and host "gw". Without a port,
	 * port stays 0; a non-numeric port throws NumberFormatException.
	 */
	public static SSHConfig fromConnectionString(String s) {
		SSHConfig c = new SSHConfig();
		if (s.contains("@")) {
			String[] username = s.split("@", 2);
			c.setUsername(username[0]);
			s = username[1];
		}

		if (s.contains(":")) {
			String[] port = s.split(":", 2);
			c.setPort(Integer.parseInt(port[1]));
			s = port[0];
		}

		c.setHost(s);

		return c;
	}

	public void setDbConfig(DBConfig dbConfig) {
		this.dbConfig = dbConfig;
	}

	/**
	 * Creates a new DBConfig object with the supplied host and port, SSL turned
	 * off and the application tagged with the SSH route, but copy everything
	 * else from this DBConfig
	 */
	public DBConfig getDBConfig(String host, int port) {
		DBConfig c = dbConfig.copy();
		c.setHostname(host);
		c.setPort(port);
		c.setUseSSL(false);
		// The tag uses the host and port passed in, not this object's SSH host: application "mm",
		// user "u", localhost and 5433 give "mm/ssh:u@localhost:5433".
		c.setApplication(dbConfig.getApplication() + "/ssh:" + username + "@" + host + ":" + port);

		return c;
	}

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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public String toString() {
		// The key fields are left out of the text.
		return "SSHConfig [username=" + username + ", host=" + host + ", port=" + port
				+ ", \npublicKey=\n\n, privateKey=\n";
	}

}
