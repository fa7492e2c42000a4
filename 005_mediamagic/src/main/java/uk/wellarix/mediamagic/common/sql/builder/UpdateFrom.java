/*
 * Adds a FROM source to an UPDATE, rendering " FROM table [AS alias]" after the parent's SQL. The
 * join methods start an UpdateOnUsing, whose on or using returns a new UpdateFrom on the same
 * parent that carries the combined join as its table. where ends the chain with an UpdateWhere.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import uk.wellarix.mediamagic.core.sql.SQL;

public class UpdateFrom extends Finisher {

	private final String table;
	private String as = null;

	public UpdateFrom(KeywordBase parent, String table) {
		super(parent);
		this.table=table;        		
	}

	/**
	 * An alias may be set only once; a second call throws IllegalStateException.
	 */
	public UpdateFrom as(String as) {
		if(this.as!=null) {
			throw new IllegalStateException("Muliple calls to <as> already set to "+this.as);
		}
		this.as=as;
		return this;
	}

		
	public UpdateOnUsing join(String table) {
		return new UpdateOnUsing(this, table, From.JoinType.JOIN);
	}
	
	public UpdateOnUsing innerJoin(String table) {
		return new UpdateOnUsing(this,table, From.JoinType.INNER_JOIN);
	}

	public UpdateOnUsing outerJoin(String table) {
		return new UpdateOnUsing(this, table, From.JoinType.OUTER_JOIN);
	}


	public UpdateOnUsing crossJoin(String table) {
		return new UpdateOnUsing(this, table, From.JoinType.CROSS_JOIN);
	}

	public UpdateOnUsing leftJoin(String table) {
		return new UpdateOnUsing(this, table, From.JoinType.LEFT_JOIN);
	}

	public UpdateOnUsing rightJoin(String table) {
		return new UpdateOnUsing(this, table, From.JoinType.RIGHT_JOIN);
	}
	
	public UpdateWhere where(String condition, Object...params) {
		if(params.length==0) {
			return new UpdateWhere(this, condition);
		}
		// When params are given, they are applied to the condition with SQL.format.
		return new UpdateWhere(this,SQL.format(condition, params));
	}
	
	String getTableName() {
		return table+(as==null?"":" AS "+as);
	}
	
	@Override
	public String toSQL() {		
		return parent.toSQL()+" FROM "+getTableName();
	}
}
