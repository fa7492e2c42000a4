/*
 * Holds a Transaction. The no-argument constructor opens its own and closes it on close, while a
 * transaction passed in is left open for its owner; commit passes straight through.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;

public class TransactionBase implements AutoCloseable {

	protected final Transaction t;
	protected final boolean autoClose;
	
	protected TransactionBase() throws SQLException {
		this(SQLBuilder.transaction(),true);
	}

	protected TransactionBase(Transaction t) {
		this(t,false);
	}

	protected TransactionBase(Transaction t,boolean autoclose) {
		this.t = t;
		autoClose = autoclose;
	}

	@Override
	public void close() throws SQLException {
		if (autoClose){
			t.close();
		}
	}

	public void commit() throws SQLException {
		t.commit();
	}

	public Transaction getTransaction() {
		return t;
	}

}
