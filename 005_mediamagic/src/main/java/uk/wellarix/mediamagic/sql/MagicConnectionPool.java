/*
 * Keeps a process-wide registry of named PostgreSQL connection pools, each an
 * MSingleConnectionPool keyed by a name string and built either from a direct DBConfig or through
 * an SSH data source. A name must be initialised before getConnection, isLocked, isSSL or shutdown
 * can use it, and initialising a name twice throws. The DEFAULT name gets the shared on-connected
 * callback, sets applicationName and becomes SQLBuilder's connection factory. Each connection
 * request also asks every pool to close itself if idle, while a separate set of LISTEN event names
 * and weakly held listeners carries notifications to the Swing event thread.
 */
package uk.wellarix.mediamagic.sql;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

import javax.sql.ConnectionPoolDataSource;
import javax.swing.SwingUtilities;

import org.postgresql.ds.PGConnectionPoolDataSource;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.functions.BgConsumer;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.connect.DBConfig;
import uk.wellarix.mediamagic.sql.connect.SSHConfig;

@SuppressWarnings("UnusedReturnValue")
public class MagicConnectionPool {
	private static final Logger log = MLogger.log(MagicConnectionPool.class);
	/**
	 * Starts as a no-op and is only read or replaced through the synchronized accessors below.
	 */
	private static BgConsumer<Connection> onDatabaseConnected = $->{};
	/**
	 * Individual map calls are synchronized on the map itself; sequences such as containsKey
	 * followed by put take no further lock.
	 */
	private static Map<String, MSingleConnectionPool> pool = Collections.synchronizedMap(new HashMap<>());
	// listener, event
	private static CopyOnWriteArrayList<WeakReference<ActionListener>> notifyListeners = new CopyOnWriteArrayList<>();
	/**
	 * A set, so getNotifyQuery emits at most one LISTEN per event name.
	 */
	private static CopyOnWriteArraySet<String> notifyEvents = new CopyOnWriteArraySet<>();

	public static final String DEFAULT = "uk.wellarix.mediamagic.sql.MagicConnectionPool.default";
	public static final String BRANCH_PREFIX= "uk.wellarix.mediamagic.sql.MagicConnectionPool.branch.";
	public static final String LICENCE= "uk.wellarix.mediamagic.sql.MagicConnectionPool.licence";
	public static final int DEFAULT_PORT = 5432;

	public static String getApplicationName() { return applicationName; }
	/**
	 * Overwritten by initialise whenever the DEFAULT connection is set up.
	 */
	public static String applicationName = "AutoMagic(VERSION)";

	private MagicConnectionPool(){}

	public static boolean isInitialised(String conName) {
		return pool.containsKey(conName);
	}

	public static boolean hasMinimumServerVersion(int major, int minor){
		return hasMinimumServerVersion(DEFAULT, major, minor);
	}

	public static boolean hasMinimumServerVersion(String conName, int major, int minor){
		// An uninitialised name makes get return null, so this throws NullPointerException.
		return pool.get(conName).hasMinimumServerVersion(major, minor);
	}

	public static void shutdown(){
		// iterate over a copy, shutdown(name) removes entries from the pool
		for (String name : new ArrayList<>(pool.keySet())){
			try {
				shutdown(name);
			} catch(Throwable e){
				log.error("While shutting down connection {}", name, e);
			}
		}
	}

	public static void shutdown(String conName) throws SQLException {
		// A missing name gives IllegalArgumentException here, whereas getConnection reports the
		// same case as SQLException.
		if (!pool.containsKey(conName)){ throw new IllegalArgumentException("Connection "+conName+" not found"); }
		MSingleConnectionPool con = pool.remove(conName);

		con.shutdown();
	}

	/**
	 * Only DEFAULT forwards to the global callback, and it re-reads getOnDatabaseConnected on
	 * every call, so a later setOnDatabaseConnected still takes effect for an existing pool.
	 */
	public static BgConsumer<Connection> createOnConnected(String conName) {
		if (DEFAULT.equals(conName)){
			return c -> MagicConnectionPool.getOnDatabaseConnected().consume(c);
		}
		return $->{};
	}

	public static void initialise(String conName, DBConfig config) throws SQLException{
		if (pool.containsKey(conName)) {
			throw new IllegalArgumentException("This connection already exists.");
		}
		// The port is passed through unchanged here, unlike the SSH path, which maps port 0 to
		// DEFAULT_PORT.
		PGConnectionPoolDataSource source = new org.postgresql.ds.PGConnectionPoolDataSource();
		source.setServerNames(new String[]{config.getHostname()});
		source.setDatabaseName(config.getDatabase());
		source.setUser(Strings.coalesce(config.getUsername(), "magic"));
		source.setPortNumbers(new int[]{config.getPort()});
		source.setPassword(Strings.coalesce(config.getPassword(), "DB_PASSWORD_PLACEHOLDER"));
		// JDBC login timeout, in seconds.
		source.setLoginTimeout(5);
		source.setSsl(config.isUseSSL());
		source.setApplicationName(config.getApplication());
		log.info("Connecting to: " + source.getUrl());

		pool.put(conName, new MSingleConnectionPool(source, createOnConnected(conName)));

		// From now on SQLBuilder obtains its connections from the DEFAULT pool via
		// getConnection(autocommit).
		if (Strings.equals(DEFAULT, conName)){
			applicationName = config.getApplication();
			SQLBuilder.setConnectionFactory(autocommit -> getConnection(autocommit));
		}
	}

	public static void initialise(String conName, SSHConfig config) throws SQLException{
		if (pool.containsKey(conName)){
			throw new IllegalArgumentException("This connection already exists.");
		}
		// SSHConnectionPoolDataSource decides when and with which DBConfig this factory runs; a
		// config port of 0 becomes 5432.
		Function<DBConfig, ConnectionPoolDataSource> dataSourceFactory = (c)-> {
			PGConnectionPoolDataSource source = new org.postgresql.ds.PGConnectionPoolDataSource();
			source.setServerNames(new String[]{c.getHostname()});
			source.setDatabaseName(c.getDatabase());
			source.setUser(Strings.coalesce( c.getUsername(), "magic"));
			source.setPortNumbers(new int[]{ c.getPort()==0 ? DEFAULT_PORT : c.getPort()});
			source.setPassword(Strings.coalesce( c.getPassword(), "DB_PASSWORD_PLACEHOLDER"));
			source.setLoginTimeout(5);
			source.setSsl(c.isUseSSL());
			source.setApplicationName(c.getApplication());
			log.info("Connecting to: " + source.getUrl());
			return source;
		};
		pool.put(conName, new MSingleConnectionPool(new SSHConnectionPoolDataSource( dataSourceFactory, config), createOnConnected(conName)));

		if (Strings.equals(DEFAULT, conName)){
			// The application name comes from the DBConfig nested inside the SSH config.
			applicationName = config.getDbConfig().getApplication();
			SQLBuilder.setConnectionFactory(autocommit -> getConnection(autocommit));
		}
	}

	/**
	 * Packs the arguments into a DBConfig and registers it under DEFAULT, so it throws if DEFAULT
	 * already exists.
	 */
	public static void initialiseDefault(String appName, String host, String dName, String user, String pass, int port, boolean ssl) throws SQLException {
		DBConfig c = new DBConfig();
		c.setApplication(appName);
		c.setHostname(host);
		c.setDatabase(dName);
		c.setUsername(user);
		c.setPassword(pass);
		c.setPort(port);
		c.setUseSSL(ssl);

		initialise(DEFAULT, c);
	}
	public static void initialiseDefault(String appName, String host, String dName, String user, String pass, boolean ssl) throws SQLException {
		initialiseDefault(appName, host, dName, user, pass, DEFAULT_PORT, ssl);
	}

	public static void initialise(String appName, String conName, String host, String dName, String user, String pass, int port, boolean ssl) throws SQLException{
		DBConfig c = new DBConfig();
		c.setApplication(appName);
		c.setHostname(host);
		c.setDatabase(dName);
		c.setUsername(user);
		c.setPassword(pass);
		c.setPort(port);
		c.setUseSSL(ssl);

		initialise(conName, c);
	}

	/**
	 * Uses port 5432 and no SSL.
	 */
	public static void initialise(String appName, String conName, String host, String dName, String user, String pass) throws SQLException{
		initialise(appName, conName, host, dName, user, pass, DEFAULT_PORT, false);
	}

	public static boolean isSSL() {
		// Reads only the DEFAULT pool and throws NullPointerException if it has not been
		// initialised.
		return pool.get(DEFAULT).isSSL();
	}

	public static Connection getConnection(String conName, boolean autoCommit) throws SQLException{
		if (!pool.containsKey(conName)){
			throw new SQLException("Data source connection has not been initialised -- " + conName);
		}

		try {
			MSingleConnectionPool mSingleConnectionPool = pool.get(conName);

			Connection con = mSingleConnectionPool.getConnection(autoCommit);

			// Runs after every successful request and sweeps all registered pools, not just
			// conName's, so idle pools close only when some connection is requested.
			closeIdleConnections();

			return con;
		} catch (SQLException e){
			// Logged and rethrown, so callers still see the original exception.
			log.error("While opening connection {}: {} ", conName, e.getMessage());
			throw e;
		}

	}

	private static void closeIdleConnections() {
		for (MSingleConnectionPool p : pool.values()){
			p.closeIfIdle();
		}
	}

	public static Boolean isLocked(String conName) {

		if (!pool.containsKey(conName)){
			throw new IllegalArgumentException("Data source connection has not been initialised");
		}

		return pool.get(conName).isLocked();
	}

	public static Connection getConnection() throws SQLException{
		// Autocommit on, from the DEFAULT pool.
		return getConnection(true);
	}

	public static Connection getConnection(boolean autoCommit) throws SQLException{
		return getConnection(DEFAULT, autoCommit);
	}

	/**
	 * For events "a" and "b" this yields "LISTEN a;LISTEN b;". Names are appended unquoted, and an
	 * empty set yields "".
	 */
	public static String getNotifyQuery(){
		StringBuilder sb = new StringBuilder();
		for (String name : notifyEvents){
			sb.append("LISTEN ").append(name).append(";");
		}
		return sb.toString();
	}

	public static void fireNotification(String name){
		// Source is the Integer 1 and id 1001 equals ActionEvent.ACTION_PERFORMED; the command
		// string carries the notification name.
		ActionEvent e = new ActionEvent(1, 1001, name);
		for (WeakReference<ActionListener> wr : notifyListeners){
			ActionListener l = wr.get();
			if (l == null){
				// CopyOnWriteArrayList iterates over a snapshot, so removing during the loop does
				// not throw.
				notifyListeners.remove(wr);
			} else {
				// Each live listener is queued on the Swing event thread, so fireNotification
				// returns before any listener runs.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						l.actionPerformed(e);
					}
				});
			}
		}
	}

	public static synchronized BgConsumer<Connection> getOnDatabaseConnected() {
		return onDatabaseConnected;
	}

	/**
	 * Synchronized like the getter, so threads reading the callback see the replacement.
	 */
	public static synchronized void setOnDatabaseConnected(BgConsumer<Connection> onDatabaseConnected) {
		MagicConnectionPool.onDatabaseConnected = onDatabaseConnected;
	}
}
