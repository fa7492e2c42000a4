/*
 * Connection-pool data source that reaches a database through an SSH tunnel. Before each
 * pooled-connection request, openDataSource reconnects the SSH session if it is closed or dead.
 * Whenever no inner data source exists, it opens a local port forward to the configured database
 * host and uses the factory to build an inner source aimed at localhost and that port. Pooled
 * connections then come from the inner source. The login timeout is stored here so it can be
 * applied to inner sources created later. The log writer can be read or set only once an inner
 * source exists.
 */
package uk.wellarix.mediamagic.sql;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.function.Function;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.SSHUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.sql.connect.DBConfig;
import uk.wellarix.mediamagic.sql.connect.SSHConfig;

/**
 * Provides support for connections via SSH.
 *
 */
public class SSHConnectionPoolDataSource implements ConnectionPoolDataSource, ConnectionEventListener {
	private static final Logger log = MLogger.log(SSHConnectionPoolDataSource.class);
	
	private Function<DBConfig,ConnectionPoolDataSource> dataSourceFactory;
	/**
	 * Null until the first openDataSource call and reset to null whenever the SSH session is
	 * reopened, which forces a new port forward.
	 */
	private ConnectionPoolDataSource dataSource=null;
	/**
	 * Kept here so the value outlives any replacement of dataSource.
	 */
	private int loginTimeout;

	/**
	 * SSH session helper, reused across reconnects.
	 */
	private final SSHUtils u = new SSHUtils();

	private final SSHConfig config;


	/**
	 * Instantiates a new SSH connection pool data source.
	 *
	 * @param factory the factory to create DB connections.
	 * @param config the configuration for the connection
	 */
	public SSHConnectionPoolDataSource(Function<DBConfig, ConnectionPoolDataSource> factory, SSHConfig config) {
		this.config = config;
		this.dataSourceFactory = factory;
	}

	/**
	 * Applies the stored login timeout to each newly created inner source.
	 */
	private ConnectionPoolDataSource createDataSource(DBConfig config) throws SQLException{
		var ds = dataSourceFactory.apply(config);
		ds.setLoginTimeout(loginTimeout);
		return ds;
	}

	private void openDataSource() throws SQLException{
		try {
			// Reopens the session when it was never opened or is no longer alive.
			if (!u.isOpen() || !u.isAlive()) {
				// Dropping the inner source makes the block below create a new port forward over
				// the new session.
				dataSource = null;
				// The key pair, labelled user@host, is registered only when a private key is
				// configured.
				if (config.getPrivateKey() != null)
					SSHUtils.addKey(new SSHUtils.SshKeyPair(config.getUsername() + "@" + config.getHost(), config.getPrivateKey(), config.getPublicKey()));
				u.create(config.getHost(), config.getPort(), config.getUsername());
				u.connect();
				log.info("SSH Connection to {}@{} is now open",config.getUsername(),config.getHost());
			}

			if (dataSource == null) {
				// Local port chosen by createPortForwardL, which is then used as the database
				// port.
				final int localPort = u.createPortForwardL(config.getDbConfig().getHostname(), config.getDbConfig().getPort());
				log.info("Creating port forward on {} -> {} : {}",localPort,config.getDbConfig().getHostname(),config.getDbConfig().getPort());
				// The database config is rebuilt to point at localhost and the forwarded port
				// instead of the remote host.
				dataSource = createDataSource(config.getDBConfig("localhost", localPort));
			}
		} catch (JSchException e) {
			// SSH failures are wrapped in an SQLException that names the SSH user, host and port.
			throw new SQLException("While creating SSH connection to " + config.getUsername() + "@" + config.getHost() + ":" + config.getPort(), e);
		} catch (IOException e) {
			throw new SQLException("While opening port forward", e);
		}
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return java.util.logging.Logger.getLogger(getClass().getName());
	}

	@Override
	public PooledConnection getPooledConnection() throws SQLException {
		openDataSource();
		final PooledConnection con = dataSource.getPooledConnection();
		// This object registers itself as a listener on the connection; its event handlers below
		// do nothing.
		con.addConnectionEventListener(this);
		return con;
	}

	@Override
	public PooledConnection getPooledConnection(final String user, final String password) throws SQLException {
		openDataSource();
		return dataSource.getPooledConnection(user, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		// no log writer until the underlying data source has been opened
		if (dataSource == null)
			return null;
		return dataSource.getLogWriter();
	}

	@Override
	public void setLogWriter(final PrintWriter out) throws SQLException {
		if (dataSource == null)
			return;
		dataSource.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(final int seconds) throws SQLException {
		// Stored first so that an inner source created later also gets the value.
		loginTimeout = seconds;
		if (dataSource != null)
			dataSource.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}

	/**
	 * Closing and error events are ignored.
	 */
	@Override
	public void connectionClosed(final ConnectionEvent event) {
	}

	@Override
	public void connectionErrorOccurred(final ConnectionEvent event) {
	}
}
