/*
 * Adds raw execution, stored-function calls, sequence helpers and read-only query checking to the
 * select builder, plus starting points for insert, update and delete that take this object as
 * their parent. Every database call goes through getBuilder().withStatement, and callable
 * statements are prepared on that statement's connection. The SQL text is logged with
 * MLogger.SQL_MARKER before it runs. The static helpers check an EXPLAIN plan for writes and
 * render arrays as brace-delimited literal text.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.common.jsonq.Match;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.Strings;

public class Sql extends SqlSelect {

	public static final Logger log = MLogger.log(Sql.class);

	/**
	 * NOTE!!! : This is not immutable
	 *
	 */

	public Sql(KeywordBase parent) {
		super(parent);
	}

	/**
	 * Stores the timeout on the builder shared by this chain, not on this object, and returns this
	 * so calls can be chained.
	 */
	public Sql timeout(int timeout) {
		getBuilder().setQueryTimeout(timeout);
		return this;
	}

	/**
	 * Parameters are formatted into the query text by SQL.format rather than bound, and the result
	 * is executeUpdate's row count.
	 */
	public int execute(String query, Object... params) throws SQLException {
		return getBuilder().withStatement(stmt -> {
			String q = SQL.format(query, params);
			log.info(MLogger.SQL_MARKER,q);
			return stmt.executeUpdate(q);
		});
	}

	public void callFunction(String name, Object... args) throws SQLException {
		getBuilder().withStatement(stmt -> {
			Connection con = stmt.getConnection();

			final String argsStr;
			// Each argument becomes a "?" placeholder, and an InetAddress gets a TEXT-then-INET
			// cast so the address string bound below converts on the database side; arguments
			// (name, address) give "?, ?::TEXT::INET".
			argsStr  = Arrays.stream(args).map(p -> {if (p instanceof InetAddress) return "?::TEXT::INET"; else return "?";}).collect(Collectors.joining(", "));
			String query = "{ call " + name + "(" + argsStr + ") }";

			try (CallableStatement call = con.prepareCall(query)) {
				if (log.isInfoEnabled()) {
					log.info(MLogger.SQL_MARKER,query);
					// The second log line shows the argument values in place of the placeholders,
					// for reading only.
					log.info(MLogger.SQL_MARKER,"{ call " + name + "(" + Arrays.toString(args) + ") }");
				}
				// JDBC parameter indexes start at 1, so argument i binds to index i + 1.
				for(int i=0;i<args.length;i++) {
					if (args[i] instanceof InetAddress) {
						String host = args[i] == null ? null : ((InetAddress)args[i]).getHostAddress();
						call.setObject(i + 1 , host);

					} else {
						call.setObject(i + 1 , args[i]);
					}
				}
				// execute() returns true when the first result is a ResultSet; this void variant
				// discards that value.
				return call.execute();
			}
		});
	}
	/**
	 * Slot 1 is the registered return value, so argument i binds to index i + 2; the result is
	 * cast unchecked to T, and SQL NULL gives null.
	 */
	public <T> T callFunction(int returnType, String name, Object... args) throws SQLException {
		return getBuilder().withStatement(stmt -> {

			String argsStr = Arrays.stream(args).map(p -> {if (p instanceof InetAddress) return "?::TEXT::INET"; else return "?";}).collect(Collectors.joining(", "));
			String query = "{ ? = call " + name + "(" + argsStr + ") }";

			CallableStatement call = stmt.getConnection().prepareCall(query);
			try {
				if (log.isInfoEnabled()) {
					log.info(MLogger.SQL_MARKER,query);
					log.info(MLogger.SQL_MARKER,"{ ? = call " + name + "(" + Arrays.toString(args) + ") }");
				}
				call.registerOutParameter(1, returnType);
				for(int i=0;i<args.length;i++) {
					if (args[i] instanceof InetAddress) {
						String host = args[i] == null ? null : ((InetAddress)args[i]).getHostAddress();
						call.setObject(i + 2 , host);

					} else {
						call.setObject(i + 2 , args[i]);
					}
				}
				call.execute();
				Object result = call.getObject(1);
				// wasNull reports on the last column read, so it must follow getObject(1).
				return call.wasNull() ? null : (T)result;
			} finally {
				call.close();
			}
		});
	}
	/**
	 * Reads the sequence named table_column_seq, for example lastval("item", "id") reads
	 * item_id_seq; an empty result throws SQLException.
	 */
	public long lastval(String tableName, String columnName) throws SQLException {
		return executeQuery("SELECT last_value FROM " + tableName + "_" + columnName + "_seq").asLong().orElseThrow(() -> new SQLException("Sequence did not return a value!"));
	}
	public long nextval(String sequenceName) throws SQLException {
		// The Long result is unboxed to long, so the function must not return SQL NULL.
		return callFunction(Types.BIGINT, "nextval", sequenceName);
	}
	/**
	 * Narrows the long to int by a cast, so 2147483648 becomes -2147483648; the enum's name() is
	 * used as the column name.
	 */
	public int nextval(String tableName, Enum<?> columnName) throws SQLException {
		return (int) nextvalLong(tableName,columnName.name());
	}
	public int nextval(String tableName, String columnName) throws SQLException {
		return (int) nextvalLong(tableName,columnName);
	}
	/**
	 * pg_get_serial_sequence finds the sequence that belongs to table.column, so its name need not
	 * follow the _seq pattern that lastval assumes; getLong gives 0 for SQL NULL.
	 */
	public long nextvalLong(String tableName, String columnName) throws SQLException {
		return getBuilder().withStatement(stmt -> {
			String query = "{ ? = call nextval(pg_get_serial_sequence(?,?)) }";
			try (CallableStatement call = stmt.getConnection().prepareCall("{ ? = call nextval(pg_get_serial_sequence(?,?)) }");) {
				if (log.isInfoEnabled()) {
					log.info(MLogger.SQL_MARKER,query  + "[" + tableName + ", " + columnName  + "]");
				}
				call.registerOutParameter(1, Types.BIGINT);
				// Index 1 is the return value, so the table and column names bind at 2 and 3.
				call.setString(2, tableName);
				call.setString(3, columnName);
				call.execute();
				return call.getLong(1);
			}
		});
	}
	
	public Insert insert(String table) {
		return new Insert(this,table);
	}

	public Update update(String table) {
		return new Update(this,table);
	}

	public Delete delete(String table) {
		return new Delete(this, table);
	}
	
	public int[] executeBatch() throws SQLException {
		return getBuilder().executeBatch();
	}
	
	public int getBatchSize() {
		return getBuilder().getBatchSize();
	}
	
	/**
	 * Contributes no SQL text of its own to a chain.
	 */
	public String toSQL() {
		return "";
	}

	/**
	 * Runs a query inside a read only transaction, after checking its query plan
	 * for modifying operations.
	 */
	public static <T> T executeReadonly(String q, FinisherBase.SQLFunction<ResultSet, T> dataSetFinisher) throws SQLException {
		// Closing the transaction rolls back an open connection and may close it, so nothing the
		// query did is kept.
		try (Transaction t = SQLBuilder.transaction();) {
			// Starts the READ ONLY block before anything else runs, so the plan check and the
			// query both run inside it.
			t.readonly();
			// Only the part up to the first ';' is run; its query plan is checked before execution.
			String query = Strings.upto(q, ';');
			// EXPLAIN without ANALYZE only plans the statement, returning the plan as one JSON
			// text.
			String queryPlan = t.executeQuery("EXPLAIN (FORMAT JSON) " + query + ";").asString().orElseThrow(() -> new SQLException("Did not form a correct query plan"));
			analysePlanReadonly(queryPlan);
			// The timeout is set only after the plan passes, so it applies to the real query.
			t.timeout(300);
			// The finisher consumes the ResultSet before the rollback below.
			final T ds = t.executeQuery(query).as(dataSetFinisher);
			t.rollback();
			return ds;
		}
	}
	/**
	 * Only the top "Plan" node of the first array element is examined, and a missing "Operation"
	 * counts as "". For example, a top node with Operation "Insert" throws "Illegal operation
	 * Insert", while an Operation of "ModifyTable" in any case throws with the node type in the
	 * message.
	 */
	public static void analysePlanReadonly(String queryPlan) throws SQLException {
		Match main = JsonQ.$(queryPlan);
		Match plan = main.list().get(0).get("Plan");
		String nodeType = plan.string("Node Type");
		String operation = plan.stringOptional("Operation").orElse("");
		if (Strings.equalsAny(operation.toLowerCase(),"insert","delete","update")) {
			log.error("I have an illegal query plan\n{}",queryPlan);
			throw new SQLException("Illegal operation "+ operation);
		} else if (Strings.equalsAny(operation.toLowerCase(),"modifytable")){
			log.error("I have an illegal query plan\n{}",queryPlan);
			throw new SQLException("Illegal planning node "+ nodeType);
		}

	}
	/**
	 * Builds array literal text in braces. int[] and Integer[] elements are left unquoted, and a
	 * null Integer throws NullPointerException. String[] and List elements are quoted with
	 * backslashes and quotes escaped, so ["ab", "c\"d"] gives {"ab", "c\"d"}, and a null element
	 * becomes "null".
	 */
	public static String formatArray(Object value) {
		if (value instanceof int[]) {
			return Arrays.stream(((int[])value)).mapToObj(Integer::toString).collect(Collectors.joining(", ", "{", "}"));
		} else if (value instanceof Integer[]) {
			return Arrays.stream(((Integer[])value)).map(i -> Integer.toString(i)).collect(Collectors.joining(", ", "{", "}"));
		} else if (value instanceof String[]) {
			return Arrays.stream(((String[])value)).map(s -> "\""+String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"")+"\"").collect(Collectors.joining(", ", "{", "}"));
		} else if(value instanceof List) {
			return ((List<?>)value).stream().map(s -> "\""+String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"")+"\"").collect(Collectors.joining(", ", "{", "}"));
		} else {
			throw new IllegalArgumentException("type " + value.getClass().getName() + " is not supported");
		}
	}


}
