/*
 * Shares one physical database connection among threads, one borrower at a time. getConnection
 * takes a lock and returns the logical connection while still holding it; the lock is released
 * only by the connection-closed or error event that the pooled connection sends back to this
 * listener. Before a connection is handed out, it is checked for liveness and replaced after a
 * pause if it is dead. On Postgres, every new physical connection LISTENs on the channels that
 * MagicConnectionPool registers. Notifications that are waiting are drained on each checkout and
 * passed to MagicConnectionPool.fireNotification.
 */
package uk.wellarix.mediamagic.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.postgresql.ds.PGConnectionPoolDataSource;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class MSingleConnectionPool implements ConnectionEventListener {

	private static final Logger log = MLogger.log(MSingleConnectionPool.class);

	private final ConnectionPoolDataSource source;

	/**
	 * The physical connection is null until first use and after closePooledConnection;
	 * getPooledConnection recreates it lazily.
	 */
	private PooledConnection _pooledConnection;

	/**
	 * Held from getConnection until the handed-out connection is closed or fails, so only one
	 * thread uses the connection at a time.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * The time in milliseconds of the last liveness check, which isActive uses to skip repeat
	 * checks.
	 */
	private long lastConnectionTest = 0L;
	/**
	 * The version stays zero until the first physical connection is made, and
	 * hasMinimumServerVersion treats zero as not yet known.
	 */
	private int majorVersion = 0;
	private int minorVersion = 0;
	/**
	 * Filled only at debug level, and logged when another thread cannot get the lock.
	 */
	public StackTraceElement[] lastConnectionStack;
	/**
	 * getConnection sleeps this many milliseconds before each replacement attempt; with
	 * RETRY_LIMIT this makes a dead database fail after about a minute (31 sleeps of 2 s).
	 */
	public final int RETRY_INTERVAL = 2000;
	public final int RETRY_LIMIT = 30;
	public final int ACTIVE_TEST_TIME_OUT = 1000;
	public final int DELAY_CONNECTION_FETCH = 0;

	public MSingleConnectionPool(ConnectionPoolDataSource s) {
		source = s;
	}

	public boolean isSSL() {
		if (source instanceof PGConnectionPoolDataSource) {
			return ((PGConnectionPoolDataSource) source).getUrl().toLowerCase().contains("ssl=true");
		} else {
			return false;
		}
	}

	// The lock taken in getConnection() is held until the handed out connection is closed.
	@Override
	public void connectionClosed(ConnectionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("Connection closed by {}", event.getSource().getClass().getName());
		}
		lock.unlock();
	}

	@Override
	public void connectionErrorOccurred(ConnectionEvent event) {
		closePooledConnection();
		lock.unlock();
	}

	/**
	 * Each attempt waits 2 s; the counter runs 0 to 10, so a busy lock fails after 11 attempts,
	 * about 22 s. An interrupt is rethrown as SQLException.
	 */
	private void lock() throws SQLException {
		try {
			for (int i = 0; !lock.tryLock(2, TimeUnit.SECONDS); i++) {
				log.info("Unable to aquire lock, trying again..... {}", i);
				if (i >= 10) {
					if (lastConnectionStack != null) {
						log.error("Connection is being held by \n" + MLogger.format(lastConnectionStack) + "\n\n");
					}
					throw new SQLException("Data base connection is unavailable...");
				}
			}
			if (!lock.isLocked()) {
				throw new SQLException("Unable to lock Connection");
			}
		} catch (InterruptedException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * On success the lock stays held; the caller must close the returned connection to release it
	 * for other threads.
	 */
	public Connection getConnection(final boolean autoCommit) throws SQLException {
		// A ReentrantLock would let the same thread in again and hand out the same physical
		// connection twice, so nested calls are rejected instead.
		if (lock.isHeldByCurrentThread()) {
			if (lastConnectionStack != null) {
				log.error("Connection is being held by \n" + MLogger.format(lastConnectionStack) + "\n\n");
			}
			throw new SQLException("Multiple getConnections() within the same thread");
		}
		lock();
		try {
			PooledConnection pc = getPooledConnection();
			Connection con = pc.getConnection();
			int tries = 0;
			do {
				if (con != null && isActive(con, ACTIVE_TEST_TIME_OUT)) {
					con.setAutoCommit(autoCommit);
					// Notifications that arrived since the last checkout are drained here and
					// forwarded by channel name to the registered listeners.
					if (con instanceof PGConnection) {
						PGConnection pgCon = (PGConnection) con;
						PGNotification[] notifications = pgCon.getNotifications();
						if (notifications != null) {
							for (PGNotification n : notifications) {
								String name = n.getName();
								MagicConnectionPool.fireNotification(name);
							}
						}
					}
					if (log.isDebugEnabled()) {
						lastConnectionStack = Thread.currentThread().getStackTrace();
					}
					return con;
				}
				// A dead or null connection: wait, throw away the pooled connection and open a
				// fresh one, then test it again.
				tries++;
				try {
					Thread.sleep(RETRY_INTERVAL);
					log.error("Connection Dead: Trying to get another connection");
					closePooledConnection();
					pc = getPooledConnection();
					con = pc.getConnection();
				} catch (SQLException e) {
					con = null;
					throw e;
				}
			} while (tries <= RETRY_LIMIT);
			throw new SQLException("Unable to establish connection with database.");
		} catch (RuntimeException e) {
			if (lock.isLocked()) {
				lock.unlock();
			}
			throw e;
		} catch (SQLException e) {
			if (lock.isLocked()) {
				lock.unlock();
			}
			throw e;
		} catch (InterruptedException e) {
			if (lock.isLocked()) {
				lock.unlock();
			}
			throw new SQLException("Interrupted while try to get a connection");
		}
	}

	/**
	 * Registering this as a listener is what lets close and error events release the lock. The
	 * server version is recorded once per physical connection. If the Postgres setup batch fails,
	 * the connection is discarded so the next call starts over.
	 */
	private PooledConnection getPooledConnection() throws SQLException {
		if (_pooledConnection == null) {
			_pooledConnection = source.getPooledConnection();
			_pooledConnection.addConnectionEventListener(this);
			Connection c = _pooledConnection.getConnection();
			majorVersion = c.getMetaData().getDatabaseMajorVersion();
			minorVersion = c.getMetaData().getDatabaseMinorVersion();

			if (c instanceof PGConnection) {
				try {
					Statement stmt = c.createStatement();
					try {
						// One LISTEN statement for each registered channel name, followed by
						// fixing the session time zone.
						stmt.addBatch(MagicConnectionPool.getNotifyQuery());
						stmt.addBatch("SET TIMEZONE TO 'localtime'");
						stmt.executeBatch();
					} finally {
						stmt.close();
					}
				} catch (Throwable e) {
					try {
						c.close();
					} finally {
						closePooledConnection();
					}
					throw new SQLException(e);
				}
			}
		}
		return _pooledConnection;
	}

	/**
	 * With a 9.6 server: (9,5) and (9,6) are true, and (10,0) is false. The check throws until a
	 * physical connection has been made.
	 */
	public boolean hasMinimumServerVersion(int major, int minor) {
		if (majorVersion == 0) {
			throw new IllegalStateException("We have not created a connection yet. Do this check after the first query.");
		}
		if (majorVersion > major) {
			return true;
		}
		if (majorVersion == major && minorVersion >= minor) {
			return true;
		}
		return false;
	}

	private void closePooledConnection() {
		try {
			if (_pooledConnection != null) {
				// The listener is removed first so that no further events from the discarded
				// connection reach this pool.
				_pooledConnection.removeConnectionEventListener(this);
				_pooledConnection.close();
			}
		} catch (SQLException e) {
			log.error("Error while closing connection", e);
		}
		// The field is cleared even if close failed, so the next use always opens a new
		// connection.
		_pooledConnection = null;
	}

	public void shutdown() {
		closePooledConnection();
	}

	/**
	 * If the connection is open and was tested less than ACTIVE_TEST_TIME_OUT ms ago, it returns
	 * true without a round trip and refreshes the timestamp. A connection checked out at least
	 * once a second is therefore never retested.
	 */
	public boolean isActive(Connection con, int timeout) throws SQLException {
		// skip the round trip if the connection was tested very recently
		if (!con.isClosed() && lastConnectionTest + ACTIVE_TEST_TIME_OUT > System.currentTimeMillis()) {
			lastConnectionTest = System.currentTimeMillis();
			return true;
		}

		boolean connectionValid = con.isValid(timeout);
		lastConnectionTest = System.currentTimeMillis();
		log.info("Testing connection {}", connectionValid);
		return connectionValid;
	}

	/**
	 * True while any thread has a connection checked out.
	 */
	public boolean isLocked() {
		return lock.isLocked();
	}
}
