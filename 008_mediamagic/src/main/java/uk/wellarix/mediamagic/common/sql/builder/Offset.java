/*
 * Appends an OFFSET clause to the parent's SQL, after which a LIMIT or FOR UPDATE can follow;
 * offset(20) gives "... OFFSET 20".
 */
package uk.wellarix.mediamagic.common.sql.builder;

public class Offset extends Finisher {
	private final int offset;

	public Offset(KeywordBase parent, int offset) {
		super(parent);
		this.offset = offset;
	}

	public Limit limit(int limit) {
		return new Limit(this, limit);
	}

	public SelectForUpdate forUpdate() {
		return new SelectForUpdate(this);
	}

	@Override
	public String toSQL() {
		return parent.toSQL() + " OFFSET " + offset;
	}

}
