/*
 * Sql is the root node of a chain of SQL builder objects. Its select, insert, update, delete, with
 * and prepare methods each start a new node with this object as parent. Each node renders by
 * prefixing its parent's toSQL() text, and this root renders as an empty string. It also runs
 * statements directly through getBuilder().withStatement: plain updates, JDBC escape-syntax
 * function calls and sequence lookups. close() closes the builder's connection only in auto-close
 * mode.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;

public class Sql extends KeywordBase implements AutoCloseable {

	/**
	 * Shared logger; execute and both callFunction overloads log the SQL text they run at info
	 * level.
	 */
	public static final Logger log = MLogger.log(Sql.class);

	public Sql(KeywordBase parent) {
		super(parent);
	}

	public Prepare prepare(String query, Object... args) {
		return new Prepare(this, query, args);
	}

	/**
	 * The function gets a fresh SQLBuilder.query() root rather than this object, and only its
	 * rendered text is kept; the resulting Prepare is still bound to this node's builder.
	 */
	public Prepare prepare(Function<Sql, FinisherBase> getQuery, Object... args) {
		String query = getQuery.apply(SQLBuilder.query()).toSQL();
		return new Prepare(this, query, args);
	}

	public PrepareBatch prepareBatch(String query) {
		return new PrepareBatch(this, query);
	}

	public PrepareBatch prepareBatch(Function<Sql, FinisherBase> getQuery) {
		String query = getQuery.apply(SQLBuilder.query()).toSQL();
		return new PrepareBatch(this, query);
	}

	public Select selectAll() {
		return select().columns("*");
	}

	public Select select() {
		return new Select(this);
	}

	public Select select(String... cols) {
		return select().columns(cols);
	}

	public Select select(List<String> cols) {
		return select().columns(cols);
	}

	public Select select(Class<?> cls) {
		return select().columns(cls);
	}

	public Select select(String prefix, Class<?> cls) {
		return select().columns(prefix, cls);
	}

	@SafeVarargs
	public final <E extends Enum<E>> Select select(E... cols) {
		return select().columns(cols);
	}

	public Select selectDistinct() {
		return select().distinct().columns("*");
	}

	public Select selectDistinct(String... cols) {
		return select().distinct().columns(cols);
	}

	public Select selectDistinct(List<String> cols) {
		return select().distinct().columns(cols);
	}

	public Select selectDistinct(Class<?> cls) {
		return select().distinct().columns(cls);
	}

	public With.WithAs with(String table) {
		return new With(this).with(table);
	}

	@SafeVarargs
	public final <E extends Enum<E>> Select selectDistinct(E... cols) {
		return select().distinct().columns(cols);
	}

	/**
	 * Parameters are formatted into the text by SQL.format before execution, so no placeholders
	 * reach the driver; the result is executeUpdate's row count.
	 */
	public int execute(String query, Object... params) throws SQLException {
		return getBuilder().withStatement(stmt -> {
			String q = SQL.format(query, params);
			log.info(q);
			return stmt.executeUpdate(q);
		});
	}

	public void callFunction(String name, Object... args) throws SQLException {
		getBuilder().withStatement(stmt -> {
			Connection con = stmt.getConnection();

			String argsStr = Arrays.stream(args).map(arg -> {
				if (arg instanceof InetAddress) {
					return "?::TEXT::INET";
				} else {
					return "?";
				}
			}).collect(Collectors.joining(", "));

			// JDBC escape syntax for calling a function; the name is concatenated verbatim.
			String query = "{ call " + name + "(" + argsStr + ") }";
			try (CallableStatement call = con.prepareCall(query)) {
				if (log.isInfoEnabled()) {
					log.info(query);
					// The second line repeats the call with the actual argument values in place of
					// the placeholders.
					log.info("{ call " + name + "(" + Arrays.toString(args) + ") }");
				}
				// JDBC parameter indexes start at 1, so argument i binds to index i + 1.
				for (int i = 0; i < args.length; i++) {
					if (args[i] instanceof InetAddress) {
						String host = args[i] == null ? null : ((InetAddress) args[i]).getHostAddress();
						call.setObject(i + 1, host);
					} else {
						call.setObject(i + 1, args[i]);
					}
				}

				// The boolean from execute only feeds withStatement; this void method discards it.
				return call.execute();
			}

		});

	}

	/**
	 * returnType is a java.sql.Types constant for the out parameter; the result is cast unchecked
	 * to T, so a type mismatch only shows when the caller uses the value.
	 */
	public <T> T callFunction(int returnType, String name, Object... args) throws SQLException {
		return getBuilder().withStatement(stmt -> {
			String argsStr = Arrays.stream(args).map(arg -> {
				if (arg instanceof InetAddress) {
					return "?::TEXT::INET";
				} else {
					return "?";
				}
			}).collect(Collectors.joining(", "));
			// The leading "? =" makes parameter 1 the return value, so inputs start at index 2:
			// two arguments bind to 2 and 3.
			String query = "{ ? = call " + name + "(" + argsStr + ") }";
			CallableStatement call = stmt.getConnection().prepareCall(query);

			try {
				if (log.isInfoEnabled()) {
					log.info(query);
					log.info("{ ? = call " + name + "(" + Arrays.toString(args) + ") }");
				}

				call.registerOutParameter(1, returnType);
				for (int i = 0; i < args.length; i++) {
					if (args[i] instanceof InetAddress) {
						String host = args[i] == null ? null : ((InetAddress) args[i]).getHostAddress();
						call.setObject(i + 2, host);
					} else {
						call.setObject(i + 2, args[i]);
					}
				}

				call.execute();
				Object result = call.getObject(1);
				// wasNull refers to the getObject(1) just read, so an SQL NULL return yields null.
				if (!call.wasNull()) {
					return (T) result;
				} else {
					return null;
				}
			} finally {
				call.close();
			}
		});
	}

	/**
	 * The sequence name follows the table_column_seq pattern, e.g. ("media", "id") reads
	 * media_id_seq; an empty result becomes an SQLException.
	 */
	public long lastval(String tableName, String columnName) throws SQLException {
		return executeQuery("SELECT last_value FROM " + tableName + "_" + columnName + "_seq").asLong()
				.orElseThrow(() -> new SQLException("Sequence did not return a value!"));
	}

	public long nextval(String sequenceName) throws SQLException {
		// A BIGINT out parameter comes back as Long, which is unboxed here.
		return (Long) callFunction(Types.BIGINT, "nextval", sequenceName);
	}

	/**
	 * Narrowing cast: a sequence value above Integer.MAX_VALUE wraps to a negative int.
	 */
	public int nextval(String tableName, String columnName) throws SQLException {
		return (int) nextvalLong(tableName, columnName);
	}

	public long nextvalLong(String tableName, String columnName) throws SQLException {
		return getBuilder().withStatement(stmt -> {
			String query = "{ ? = call nextval(pg_get_serial_sequence(?,?)) }";
			// pg_get_serial_sequence looks up the sequence owned by the column, so unlike lastval
			// no naming pattern is assumed.
			try (CallableStatement call = stmt.getConnection()
					.prepareCall("{ ? = call nextval(pg_get_serial_sequence(?,?)) }")) {
				if (log.isInfoEnabled()) {
					log.info("{ ? = call nextval(pg_get_serial_sequence(?,?)) }[" + tableName + ", " + columnName + "]");
				}
				call.registerOutParameter(1, Types.BIGINT);
				call.setString(2, tableName);
				call.setString(3, columnName);
				call.execute();
				return call.getLong(1);
			}
		});
	}

	/**
	 * Params are substituted only when toSQL() is called on the returned Finisher; nothing runs
	 * until one of its execution methods is used.
	 */
	public Finisher executeQuery(String query, Object... params) throws SQLException {
		return new Finisher(this) {

			@Override
			String toSQL() {
				return SQL.format(query, params);
			}

		};
	}

	public Insert insert(String table) {
		return new Insert(this, table);
	}

	public Update update(String table) {
		return new Update(this, table);
	}

	public Delete delete(String table) {
		return new Delete(this, table);
	}

	public int[] executeBatch() throws SQLException {
		return getBuilder().executeBatch();
	}

	/**
	 * An empty string lets every child node prepend parent.toSQL() without a special case for the
	 * root.
	 */
	@Override
	public String toSQL() {
		return "";
	}

	/**
	 * The connection is left open unless the builder is in auto-close mode, and it is checked
	 * before closing to avoid a second close.
	 */
	@Override
	public void close() throws SQLException {
		if (getBuilder().isAutoClose()) {
			if (!getBuilder().getConnection().isClosed()) {
				getBuilder().getConnection().close();
			}
		}
	}

	/**
	 * Nested builder nodes are inlined as their SQL text, which allows subqueries as values; every
	 * other value goes through SQL.formatValue.
	 */
	public static String formatValue(Object value) {
		if (value instanceof KeywordBase) {
			return ((KeywordBase) value).toSQL();
		} else {
			return SQL.formatValue(value);
		}
	}

}
