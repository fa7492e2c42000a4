/*
 * Acts as the base of the fluent chain. Its entry points return Select, With, Prepare and
 * PrepareBatch objects parented to this, and it runs raw updates and ad-hoc queries. On close it
 * releases the builder's connection only when the builder is marked auto-close.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;
import java.util.function.Function;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;

public class SqlSelect extends KeywordBase implements AutoCloseable, ThenSelect {

	public static final Logger log = MLogger.log(Sql.class);

	public SqlSelect(KeywordBase parent) {
		super(parent);
	}

	public Prepare prepare(final String query, Object... args) {
		return new Prepare(this,query,args);
	}

	/**
	 * The function receives a fresh builder from SQLBuilder.query(), not this chain, and only the
	 * SQL text of its result is kept.
	 */
	public Prepare prepare(final Function<Sql,FinisherBase> getQuery,Object... args) {
		final String query = getQuery.apply(SQLBuilder.query()).toSQL();
		return new Prepare(this,query,args);
	}

	public PrepareBatch prepareBatch(final String query) {
		return new PrepareBatch(this,query);
	}

	public PrepareBatch prepareBatch(final Function<Sql,FinisherBase> getQuery) {
		final String query = getQuery.apply(SQLBuilder.query()).toSQL();
		return new PrepareBatch(this,query);
	}

	public Select select() {
		return new Select(this);
	}
	@SafeVarargs
	public final <E extends Enum<E>> Select select(E... cols) {
		return select().columns(cols);
	}
	public With.WithAs with(String table) {
		return new With(this).with(table);
	}
	
	@SafeVarargs
	public final <E extends Enum<E>> Select selectDistinct(E... cols) {
		return select().distinct().columns(cols);
	}

	/**
	 * Sql overrides this and logs with SQL_MARKER; this form logs the plain text.
	 */
	public int execute(String query, Object... params) throws SQLException {
		return getBuilder().withStatement(stmt -> {
			String q = SQL.format(query, params);
			log.info(q);
			return stmt.executeUpdate(q);
		});
	}

	/**
	 * The text is built only when toSQL is called. With no params the query is used unchanged; a
	 * query containing "?" is filled by formatPrepared, as in ("... id = ?", 5); otherwise
	 * SQL.format is used.
	 */
	public Finisher executeQuery(final String query, Object... params) {
		return new Finisher(this) {
			@Override
			String toSQL() {
				if (params.length == 0)
					return query;
				if (query.contains("?"))
					return SQL.formatPrepared(query, params);
				else
					return SQL.format(query, params);
			}
		};
	}

	@Override
	public String toSQL() {
		return "";
	}
	
	@Override
	public void close() throws SQLException {
		if (getBuilder().isAutoClose()) {
			getBuilder().closeConnection();
		}
	}


	/**
	 * Nested builder objects are inlined as their own SQL text; any other value goes to
	 * SQL.formatValue.
	 */
	public static String formatValue(Object value) {
		if (value instanceof KeywordBase) {
			return ((KeywordBase)value).toSQL();
		}
		return SQL.formatValue(value);
	}

}
