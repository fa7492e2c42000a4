/*
 * Runs a caller-written SQL string with its arguments through a PreparedStatement from the chain's
 * SQLBuilder. Each path logs the query and arguments and binds them through setArgs. It then
 * returns the update count, checks it against an expected count, or hands the result set to a
 * caller function, directly or in a future. batch instead queues the text from toSQL, with
 * arguments inlined by SQL.formatPrepared.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;

public class Prepare extends FinisherBase implements ThenExecute {
		
	private static final Logger log = MLogger.log(Prepare.class);

	private final String query;
	private final Object[] args;
	public Prepare(KeywordBase parent, String query, Object[] args) {
		super(parent);
		this.query = query;
		this.args = args;
	}

	@Override
	public void batch() {
		getBuilder().addBatch(toSQL());
	}
	
	@Override
	public int execute() throws SQLException {
		String sql = query;
		log.info(MLogger.SQL_MARKER, sql);
		// At debug level nested arrays among the arguments are expanded by deepToString; otherwise
		// only the top-level array is printed.
		if(log.isDebugEnabled()) {
			log.info(MLogger.SQL_MARKER, "Args: {}", Arrays.deepToString(args));
		} else if(log.isInfoEnabled()) {
			log.info(MLogger.SQL_MARKER, "Args: {}", Arrays.toString(args));
		}
		return getBuilder().withPreparedStatement(sql, stmt -> {
			setArgs(stmt);
			stmt.execute();
			// The count comes from getUpdateCount, so a statement that returns rows gives -1 here.
			return stmt.getUpdateCount();
		});
	}

	public void execute(int expectedCount) throws SQLException {
		String sql = query;
		log.info(MLogger.SQL_MARKER, sql);
		if(log.isDebugEnabled()) {
			log.info(MLogger.SQL_MARKER, "Args: {}", Arrays.deepToString(args));
		} else if(log.isInfoEnabled()) {
			log.info(MLogger.SQL_MARKER, "Args: {}", Arrays.toString(args));
		}

		getBuilder().<Integer>withPreparedStatement(sql, stmt -> {
			setArgs(stmt);
			int count = stmt.executeUpdate();
			// A count other than expectedCount throws SQLException inside the callback; the
			// callback returns null because no value is wanted.
			if(count != expectedCount) {
				throw new SQLException("Unexpected update count, expected "+expectedCount+" actual was "+count) ;
			}
			return null;
		});
	}

	private void setArgs(PreparedStatement stmt) throws SQLException {
		// Parameters are cleared first, then argument i binds to JDBC index i+1.
		stmt.clearParameters();
		for (int i = 0; i < args.length; i++) {
			// Collections bind as varchar SQL arrays, and an empty one gives an empty array. A
			// collection whose first element is not a String is rejected with
			// IllegalArgumentException, and only that first element is checked.
			if(args[i] instanceof Collection col) {
				if(col.isEmpty()) {
					java.sql.Array array = stmt.getConnection().createArrayOf("varchar", new Object[] {  });
					log.trace("Setting arg {} as empty array", i);
					stmt.setArray(i+1, array);
				} else {
					Object first = col.stream().findFirst().orElseThrow();
					if(first instanceof String) {
						java.sql.Array array = stmt.getConnection().createArrayOf("varchar", ((Collection)args[i]).toArray());
						log.trace("Setting arg {} as array", i);
						stmt.setArray(i+1, array);
					} else {
						throw new IllegalArgumentException("Collections of type "+col.getClass()+"<"+first.getClass().getName()+"> are not supported");
					}
				}
			} else {
				// Enums bind as their name(); everything else goes through setObject.
				if (args[i] instanceof Enum<?> e) {
					log.trace("Setting arg {} as enum", i);
					stmt.setString(i + 1, e.name());
				} else {
					log.trace("Setting arg {} as object", i);
					stmt.setObject(i + 1, args[i]);
				}
			}
		}		
	}
	
	@Override
	protected <T> CompletableFuture<T> getFuture(Executor executor, SQLFunction<ResultSet, T> get) {
		String sql = query;
		log.info(MLogger.SQL_MARKER, sql);
		if(log.isInfoEnabled()) {
			log.info(MLogger.SQL_MARKER, "Args: {}", Arrays.deepToString(args));
		}
		return getBuilder().withFuturePreparedStatement(sql, executor, stmt -> {
			setArgs(stmt);

			stmt.execute();
			// try-with-resources closes the result set once the function returns, so the function
			// must finish reading it first.
			try(
				ResultSet result = stmt.getResultSet();
			) {
				return get.apply(result);
			}
		});
	}
	
	@Override
	protected <T> T get(SQLFunction<ResultSet, T> get) throws SQLException {
		String sql = query;
		log.info(MLogger.SQL_MARKER, sql);
		if(log.isInfoEnabled()) {
			log.info(MLogger.SQL_MARKER, "Args: {}", Arrays.deepToString(args));
		}
		return getBuilder().withPreparedStatement(sql, stmt -> {
			setArgs(stmt);

			stmt.execute();
			try(
				ResultSet result = stmt.getResultSet();
			) {
				return get.apply(result);
			}
		});
	}

	@Override
	String toSQL() {
		return SQL.formatPrepared(query, args);
	}
	
}
