/*
 * Transaction is an Sql root bound to the builder's connection, with commit and rollback passed
 * straight to that connection. close() rolls back whatever is uncommitted, so commit() must come
 * before close() for changes to persist. The connection is closed afterwards only when
 * autoCloseConnection is set. It also reads the database clock through callFunction and
 * executeQuery.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public class Transaction extends Sql {


	/**
	 * When false, close() still rolls back but leaves the connection open for its owner.
	 */
	final boolean autoCloseConnection;
	
	Transaction(KeywordBase parent, boolean autocCloseConnection) {
		super(parent);
		this.autoCloseConnection = autocCloseConnection;
	}

	Transaction(KeywordBase parent) {
		this(parent, true);
	}
	
	public Connection getConnection() throws SQLException {
		return getBuilder().getConnection();
	}
	
	public void commit() throws SQLException {
		getBuilder().getConnection().commit();
	}

	public void rollback() throws SQLException {
		getBuilder().getConnection().rollback();
	}
	
	/**
	 * The compatibility transaction is given a supplier of this same connection and is begun
	 * before being returned.
	 */
	public uk.wellarix.mediamagic.sql.Transaction toCompat() throws SQLException {
		uk.wellarix.mediamagic.sql.Transaction t = new uk.wellarix.mediamagic.sql.Transaction(() -> getConnection());
		t.begin();
		return t;
	}

	@Override
	public void close() throws SQLException {
		if (!getBuilder().getConnection().isClosed()) {
			rollback();
			if (autoCloseConnection) {
				getBuilder().getConnection().close();
			}
		}
	}
	
	public LocalDateTime now() throws SQLException {
		Timestamp ts = callFunction(Types.TIMESTAMP, "now");
		
		return ts.toLocalDateTime();
	}
	
	/**
	 * @return a timestamp in local time with the timezone set appropriately
	 * @throws SQLException
	 */
	public ZonedDateTime getZonedDateTime() throws SQLException {
		return executeQuery("SELECT now()::TIMESTAMP, EXTRACT(TIMEZONE FROM now())").asOptional(r -> {
			// EXTRACT(TIMEZONE) yields the offset in seconds, e.g. 3600 becomes UTC+01:00;
			// orElseThrow throws NoSuchElementException if no row returns.
			return ZonedDateTime.of(r.getTimestamp(1).toLocalDateTime(), ZoneId.ofOffset("UTC", ZoneOffset.ofTotalSeconds(r.getInt(2))));
		}).orElseThrow();

	}
	
	public interface TransactionSupplier<T extends Transaction, R> {
		R apply(T TransactionBase) throws SQLException;
	}

	public interface TransactionCall<T extends Transaction> {
		void apply(T TransactionBase) throws SQLException;
	}


}
