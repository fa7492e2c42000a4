/*
 * Holds a Transaction for subclasses and forwards commit and close to it. The no-argument
 * constructor opens a new one through SQLBuilder.transaction(), so closing without commit rolls
 * back.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;

public class TransactionBase implements AutoCloseable {
	protected final Transaction t;
	
	protected TransactionBase() throws SQLException {
		this(SQLBuilder.transaction());
	}
	
	protected TransactionBase(Transaction t) {
		this.t = t;
	}
	
	@Override
	public void close() throws SQLException {
		t.close();
	}
	
	public void commit() throws SQLException {
		t.commit();
	}
	
	public Transaction getTransaction() {
		return t;
	}
}
