/*
 * Borrows a named connection from MagicConnectionPool, opens a Statement with the configured
 * result-set type and concurrency, runs the supplied function with it, and commits only if the
 * function returns normally. While the function runs the statement is published through
 * synchronized accessors, so cancel(true) from another thread can call Statement.cancel on the
 * running query. Connection and statement are closed by try-with-resources on every path.
 */
package uk.wellarix.mediamagic.fx.concurrent;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.concurrent.function.BgLongFunction;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;

public class StmtTask<V> extends FTask<V>  {
	private static final Logger log = MLogger.log(StmtTask.class);
    private Statement stmt;

	private final String connectionName;
    private final int type;
    private final int concurrency;
    
    
    /**
     * Holds the worker thread running call.
     */
    AtomicReference<Thread> thread = new AtomicReference<Thread>();
    
	
    
    BgLongFunction<Statement, V> call;
    public StmtTask(BgLongFunction<Statement, V> call) {

        this(call, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default");
    }
    public StmtTask(BgLongFunction<Statement, V> call, String connectionName) {
        // Defaults to scroll-insensitive, read-only result sets.
        this(call, connectionName, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }
    
    
    public StmtTask(final BgLongFunction<Statement, V> call, String connectionName, int type, int concurrency) {
        super("Loading Data");
        

        this.type = type;
        this.connectionName = connectionName;
        this.concurrency = concurrency;
        this.call = call;
    }


    @Override
    protected V call() throws Exception {
    	thread.set(Thread.currentThread());
		updateMessage("Connecting...");
		try (Connection con = MagicConnectionPool.getConnection(connectionName, false) ) {
			
			updateMessage("Connection Established");
			try {
				try ( 
						Statement stmt =  con.createStatement(type, concurrency);
					) {
					setStatement(stmt);
					updateMessage("Please wait...");
					V result = call(getStatement());
					con.commit();
					return result;
				}
			} finally {
				setStatement(null);
			}
		}
    }
    /**
     * Hook that passes this task's progress view and the open statement to the function.
     */
    protected V call(Statement stmt) throws Exception { 
    	return call.apply(getInterface(),stmt);
    }
 
    public synchronized Statement getStatement() {
		return stmt;
	}
	private synchronized void setStatement(Statement stmt) {
		this.stmt = stmt;
	}
	
	/**
	 * A failure from Statement.cancel is stored as the task's exception instead of being thrown to
	 * the caller.
	 */
	public void interrupt() {
		try {
			Statement s = getStatement();
			if (s != null) {
				s.cancel();
				log.info("Cancelling statement" );
			} else {
				log.error("Unable to cancel statement (IS NULL).");
			}
		} catch (Exception e) {
			setException(e);
		}
}
  

@Override
public boolean cancel(boolean mayInterruptIfRunning) {
	// Cancels the running SQL first, then performs the normal task cancellation.
	if (mayInterruptIfRunning) 
		interrupt();
	return super.cancel(mayInterruptIfRunning);
}
}
