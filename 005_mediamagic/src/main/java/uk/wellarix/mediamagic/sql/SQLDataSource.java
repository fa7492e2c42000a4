package uk.wellarix.mediamagic.sql;

import uk.wellarix.mediamagic.common.data.DefaultDataSet;

/**
 * Postgres SQL data source.
 */
public class SQLDataSource extends DefaultDataSet {
	/**
	 * Instantiates a new SQL data source.
	 * 
	 * @param table
	 *            The table name
	 * @param params
	 *            The parameters for the adapter
	 * @param key
	 *            The primary key field
	 * @param fields
	 *            The fields to include
	 */
	public SQLDataSource(String table, Object params[], String[] key, String[] fields) {
		// The key goes to the data set; table, params and fields configure the adapter.
		super(key, new PgSQLDataAdapter(table,params, fields));
	}
	
	/**
	 * Assumes the adapter is still the PgSQLDataAdapter installed by the constructor; any other
	 * adapter makes the cast throw ClassCastException.
	 */
	public void setConstraint(String cons){
		((PgSQLDataAdapter)getDataAdapter()).setConstraint(cons);
	}
}
