/*
 * Appends ORDER BY over its columns to the parent's SQL and lets limit, offset or forUpdate
 * follow; with no columns it adds nothing.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.Objects;

import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.MArrays;

public class OrderBy extends Finisher implements ThenOffset, ThenLimit {

	private String[] cols;
	
	public OrderBy(KeywordBase parent, String[] cols) {
		super(parent);
		Objects.requireNonNull(cols, "Order By columns cannot be null");
		this.cols = cols;
	}
	
	@Override
	public Limit limit(int limit) {
		return new Limit(this, limit);
	}

	@Override
	public Offset offset(int offset) {
		return new Offset(this, offset);
	}

	public SelectForUpdate forUpdate() {
		return new SelectForUpdate(this, true);
	}
	
	public SelectForUpdate forUpdate(boolean lock) {
		return new SelectForUpdate(this, lock);
	}

	@Override
	public String toSQL() {
		if(cols.length == 0) {
			return parent.toSQL();
		} else {
			return parent.toSQL() + " ORDER BY " + SQL.commaSeperateUnquoted(cols);
		}
	}
	
	/**
	 * This will including the statement to the start of the list, this will be tried first to order
	 */
	public static Finisher preOrder(Finisher q, String... preorder) {
		// If q can still take an orderBy, the columns are added that way. Otherwise the nearest
		// OrderBy up the chain gets them in front of its own, so columns [b] with preorder [a]
		// order by a then b. With no OrderBy in the chain, orElseThrow throws
		// NoSuchElementException.
		if(q instanceof ThenOrderBy ob) {
			return ob.orderBy(preorder);
		}
		OrderBy ob = KeywordBase.find(OrderBy.class, q).orElseThrow();
		ob.cols = MArrays.concat(preorder, ob.cols);
		return q;
	}
	
}
