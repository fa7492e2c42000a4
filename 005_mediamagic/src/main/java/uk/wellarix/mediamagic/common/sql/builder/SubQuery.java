/*
 * Wraps the SQL of a separately built Select as "prefix (subquery) suffix" and can run the result
 * as an update through the builder.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;
import java.util.function.Function;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class SubQuery extends KeywordBase {

	private static final Logger log = MLogger.log(SubQuery.class);
	String subQuery = null;
	
	final String prefix;
	final String suffix;
		
	public SubQuery(KeywordBase base,String prefix) {
		this(base,prefix,"");
	}
	
	public SubQuery(KeywordBase base,String prefix,String suffix) {
		super(base);
		this.prefix = prefix;
		this.suffix = suffix;
	}

	/**
	 * The Select is built on a disconnected base, so only its text is kept. This must be called
	 * before toSQL or execute, or the text "null" is embedded. With prefix "INSERT INTO t", the
	 * result is "INSERT INTO t (SELECT ...) ".
	 */
	public SubQuery select(Function<Select,KeywordBase> s) {
		Select select = new Select(KeywordBase.asDisconnected());
		KeywordBase sub = s.apply(select);
		subQuery = sub.toSQL();
		return this;
	}

	public int execute() throws SQLException {
		return getBuilder().withStatement(stmt -> {
			String sql = toSQL();
			log.info(sql);
			return stmt.executeUpdate(sql);
		});
	}
	
	String toSQL() {
		return prefix + " (" + subQuery + ") " + suffix;
	}
}
