/*
 * Appends ORDER BY with the given columns, unquoted and comma separated, and lets LIMIT, OFFSET or
 * FOR UPDATE follow.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.Objects;

import uk.wellarix.mediamagic.core.sql.SQL;

public class OrderBy extends Finisher {

	private final String[] cols;

	public OrderBy(KeywordBase parent, String[] cols) {
		super(parent);

		Objects.requireNonNull(cols, "Order By columns cannot be null");
		this.cols = cols;
	}

	public Limit limit(int limit) {
		return new Limit(this, limit);
	}

	public Offset offset(int offset) {
		return new Offset(this, offset);
	}

	public SelectForUpdate forUpdate() {
		return new SelectForUpdate(this);
	}

	@Override
	public String toSQL() {
		// An empty column array adds nothing, so the parent's SQL passes through unchanged.
		if (cols.length == 0) {
			return parent.toSQL();
		}
		return parent.toSQL() + " ORDER BY " + SQL.commaSeperateUnquoted(cols);
	}

}
