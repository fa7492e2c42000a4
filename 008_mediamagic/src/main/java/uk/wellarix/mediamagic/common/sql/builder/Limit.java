/*
 * Appends LIMIT with the stored count to its parent's SQL; the count is written as given, with no
 * range check.
 */
package uk.wellarix.mediamagic.common.sql.builder;

public class Limit extends Finisher {
	private final int limit;

	public Limit(KeywordBase parent, int limit) {
		super(parent);
		this.limit = limit;
	}

	public SelectForUpdate forUpdate() {
		return new SelectForUpdate(this);
	}

	@Override
	public String toSQL() {
		return parent.toSQL() + " LIMIT " + limit;
	}
}
