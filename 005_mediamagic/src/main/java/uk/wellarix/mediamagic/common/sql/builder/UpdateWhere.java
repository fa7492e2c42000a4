/*
 * Ends an UPDATE chain with " WHERE condition" and runs it. values and set fill '?' and ':name'
 * placeholders through the static helpers in Where. execute, batch and executeBatch render toSQL
 * and pass it to the builder from getBuilder, and each single execution logs the statement at info
 * level first.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;

public class UpdateWhere extends KeywordBase implements ThenExecute {

	public static final Logger log = MLogger.log(UpdateWhere.class);
	
	private final String condition;
	/**
	 * Created from condition on the first values or set call; while it is null the condition is
	 * rendered unchanged, otherwise the filled text is passed through SQL.cn.
	 */
	private StringBuilder conditionBuilder;
	
	public UpdateWhere(KeywordBase parent, String condition) {
		super(parent);
		this.condition = condition;
	}

	private String getCondition() {
		return conditionBuilder==null?condition:SQL.cn(conditionBuilder.toString());
	}

	public UpdateWhere values(Object...values) {
		if(conditionBuilder==null) {
			conditionBuilder = new StringBuilder(condition);
		}
		Where.values(conditionBuilder, values);
		return this;
	}

	public UpdateWhere set(String name, Object value) {
		if(conditionBuilder==null) {
			conditionBuilder = new StringBuilder(condition);
		}
		Where.set(conditionBuilder,name,value);
		return this;
	}
	
	public Returning returning() {
		return new Returning(this, "*");
	}

	public Returning returning(String...fields) {
		return new Returning(this, fields);
	}

	public Returning returning(Class<?> cls) {
		return new Returning(this, cls);
	}
	
	@Override
	public int execute() throws SQLException {
		return getBuilder().withStatement(stmt->{
			String query = toSQL();
			log.info(query);
			return stmt.executeUpdate(query);						
		});		
	}

	/**
	 * The count is checked only after executeUpdate has returned, so a mismatch raises the
	 * SQLException after the statement has already been sent.
	 */
	public void execute(int expectedCount) throws SQLException {
		getBuilder().withStatement(stmt->{
			String query = toSQL();
			log.info(query);
			int count = stmt.executeUpdate(query);		
			if(count!=expectedCount) {
				throw new SQLException("Unexpected update count, expected "+expectedCount+" actual was "+count);
			}
			return null;
		});		
	}

	
	@Override
	public void batch() {
		// Only queues the SQL; nothing runs until executeBatch.
		getBuilder().addBatch(toSQL());
	}

	public int[] executeBatch() throws SQLException {		
		return getBuilder().executeBatch();
	}
	
	@Override
	public String toSQL() {
		return parent.toSQL()+" WHERE "+getCondition();
	}
}
