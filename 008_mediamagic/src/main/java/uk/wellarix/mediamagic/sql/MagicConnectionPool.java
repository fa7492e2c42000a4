/*
 * Keeps a static registry of named single-connection pools that share the Postgres notification
 * state. initialise configures a Postgres data source for a name without connecting; the first
 * getConnection opens it. Initialising the DEFAULT name also records the application name and
 * points SQLBuilder at the default pool. The channel names in notifyEvents become LISTEN
 * statements on each new physical connection. Received notifications go to weakly held
 * ActionListeners on the Swing event thread.
 */
package uk.wellarix.mediamagic.sql;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.SwingUtilities;

import org.postgresql.ds.PGConnectionPoolDataSource;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class MagicConnectionPool {

	private static final Logger log = MLogger.log(MagicConnectionPool.class);

	/**
	 * Keyed by the name passed to initialise; the overloads without a name use DEFAULT.
	 */
	private static Map<String, MSingleConnectionPool> pool = Collections.synchronizedMap(new HashMap<String, MSingleConnectionPool>());
	/**
	 * Weak references keep registration from holding listeners alive; cleared entries are pruned
	 * in fireNotification.
	 */
	private static CopyOnWriteArrayList<WeakReference<ActionListener>> notifyListeners = new CopyOnWriteArrayList<WeakReference<ActionListener>>();
	/**
	 * A set, so each channel name is LISTENed to only once per connection.
	 */
	private static CopyOnWriteArraySet<String> notifyEvents = new CopyOnWriteArraySet<String>();

	public static final String DEFAULT = "uk.wellarix.mediamagic.sql.MagicConnectionPool.default";
	public static final String LICENCE = "uk.wellarix.mediamagic.sql.MagicConnectionPool.licence";

	public static final int DEFAULT_PORT = 5432;

	/**
	 * Replaced by appName when the DEFAULT connection is initialised.
	 */
	public static String applicationName = "AutoMagic(VERSION)";

	private MagicConnectionPool() {
		// hide the constructor
	}

	public static boolean isInitialised(String conName) {
		return pool.containsKey(conName);
	}

	public static boolean hasMinimumServerVersion(int major, int minor) {
		return hasMinimumServerVersion(DEFAULT, major, minor);
	}

	/**
	 * An unknown name makes pool.get return null, so this throws NullPointerException.
	 */
	public static boolean hasMinimumServerVersion(String conName, int major, int minor) {
		return pool.get(conName).hasMinimumServerVersion(major, minor);
	}

	public static void initialiseDefault(String appName, String host, String dName, String user, String pass, int port, boolean ssl) throws SQLException {
		initialise(appName, DEFAULT, host, dName, user, pass, port, ssl);
	}

	public static void initialiseDefault(String appName, String host, String dName, String user, String pass, boolean ssl) throws SQLException {
		initialiseDefault(appName, host, dName, user, pass, DEFAULT_PORT, ssl);
	}

	/**
	 * A name that is already registered throws IllegalArgumentException. No connection is opened
	 * here, and the login timeout is 15 seconds. For DEFAULT, SQLBuilder gets a factory that
	 * borrows from this pool with the requested auto-commit setting.
	 */
	public static void initialise(String appName, String conName, String host, String dName, String user, String pass, int port, boolean ssl) throws SQLException {
		if (pool.containsKey(conName)) {
			throw new IllegalArgumentException("This connection already exists.");
		}

		PGConnectionPoolDataSource source = new PGConnectionPoolDataSource();
		source.setServerNames(new String[] { host });
		source.setDatabaseName(dName);
		source.setUser(user);
		source.setPortNumbers(new int[] { port });
		source.setPassword(pass);
		source.setLoginTimeout(15);
		source.setSsl(ssl);
		source.setApplicationName(appName);

		log.info("Connecting to: " + source.getUrl());

		pool.put(conName, new MSingleConnectionPool(source));
		if (Strings.equals(DEFAULT, conName)) {
			applicationName = appName;
			SQLBuilder.setConnectionFactory((autocommit) -> {
				return getConnection(autocommit);
			});
		}
	}

	public static String getApplicationName() {
		return applicationName;
	}

	public static void initialise(String appName, String conName, String host, String dName, String user, String pass) throws SQLException {
		initialise(appName, conName, host, dName, user, pass, DEFAULT_PORT, false);
	}

	/**
	 * Reads only the DEFAULT pool, which must already be initialised.
	 */
	public static boolean isSSL() {
		return pool.get(DEFAULT).isSSL();
	}

	public static Connection getConnection(String conName, boolean autoCommit) throws SQLException {
		if (!pool.containsKey(conName)) {
			throw new SQLException("Data source connection has not been initialised -- " + conName);
		}
		// The returned connection keeps this name's lock until it is closed.
		Connection con = pool.get(conName).getConnection(autoCommit);
		return con;
	}

	public static Boolean isLocked(String conName) {
		if (!pool.containsKey(conName)) {
			throw new IllegalArgumentException("Data source connection has not been initialised");
		}
		return pool.get(conName).isLocked();
	}

	/**
	 * Auto-commit is on by default.
	 */
	public static Connection getConnection() throws SQLException {
		return getConnection(true);
	}

	public static Connection getConnection(boolean autoCommit) throws SQLException {
		return getConnection(DEFAULT, autoCommit);
	}

	/**
	 * For channels registered as a then b, this returns "LISTEN a;LISTEN b;", because
	 * CopyOnWriteArraySet keeps insertion order.
	 */
	public static String getNotifyQuery() {
		StringBuilder sb = new StringBuilder();
		for (String name : notifyEvents) {
			sb.append("LISTEN ").append(name).append(";");
		}
		return sb.toString();
	}

	public static void fireNotification(String name) {
		// The event source is the boxed integer 1, and the action command carries the channel name
		// for listeners to test.
		final ActionEvent e = new ActionEvent(1, ActionEvent.ACTION_PERFORMED, name);
		for (WeakReference<ActionListener> wr : notifyListeners) {
			final ActionListener l = wr.get();
			if (l == null) {
				// the listener has been garbage collected
				notifyListeners.remove(wr);
				continue;
			}
			// Listeners run later on the Swing event thread, not on the caller, which still holds
			// the database lock inside getConnection.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					l.actionPerformed(e);
				}
			});
		}
	}
}
