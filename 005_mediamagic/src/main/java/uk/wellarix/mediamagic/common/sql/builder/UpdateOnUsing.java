/*
 * Holds one pending join for an UPDATE ... FROM. on or using turns it into a new UpdateFrom
 * attached to the previous FROM's parent, whose table is the bracketed join of the previous table
 * and this one.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import uk.wellarix.mediamagic.core.utils.Strings;

public class UpdateOnUsing {

	final UpdateFrom parent;
	final String table;
	final From.JoinType type;	
	private String as=null;

	public UpdateOnUsing(UpdateFrom parent, String table, From.JoinType type) {
		this.parent=parent;
		this.table=table;
		this.type=type;        		
	}

	public UpdateOnUsing as(String as) {
		if(this.as!=null) {
			throw new IllegalStateException("Muliple calls to <as> already set to "+this.as);
		}
		this.as=as;
		return this;
	}
	/**
	 * Uses the class's simple name as the alias; as with as(String), only one alias is allowed.
	 */
	public UpdateOnUsing as(Class<?> as) {
		if(this.as!=null) {
			throw new IllegalStateException("Muliple calls to <as> already set to "+this.as);
		}
		this.as=as.getSimpleName();
		return this;
	}

	String getTableName() {
		return table+(as==null?"":" AS "+as);
	}
	
	public UpdateFrom on(String condition) {
		// Underscores in the join type become spaces, so INNER_JOIN with tables a and b AS x
		// renders "(a INNER JOIN b AS x ON (cond))".
		return new UpdateFrom(parent.parent,"("+parent.getTableName()+" "+type.name().replace('_', ' ')+" "+getTableName()+" ON ("+condition+"))");
	}

	public UpdateFrom using(String...columnName) {
		// The column names are joined with commas to form the USING list.
		String using = Strings.join(",", columnName);		
		return new UpdateFrom(parent.parent,"("+parent.getTableName()+" "+type.name().replace('_', ' ')+" "+getTableName()+" USING ("+using+"))");
	}

	
	
}
