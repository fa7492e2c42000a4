/*
 * A plain mutable holder for the settings of one database connection: application name, host,
 * port, database, credentials and whether SSL is used. copy gives a separate instance with the
 * same values, so a caller can change one without touching the other; the fields are strings, an
 * int and a boolean, so copying them field by field is enough.
 */
package uk.wellarix.mediamagic.sql.connect;

/**
 * The settings of one database connection.
 */
public class DBConfig {
	private String	application;
	private String	hostname;
	private String	database;
	private String	username;
	private String	password;
	/**
	 * Zero until set; no default port is filled in.
	 */
	private int		port;
	private boolean	useSSL;

	public DBConfig copy() {
		DBConfig c = new DBConfig();
		c.application = application;
		c.hostname = hostname;
		c.database = database;
		c.username = username;
		c.password = password;
		c.port = port;
		c.useSSL = useSSL;
		return c;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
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

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}
}
