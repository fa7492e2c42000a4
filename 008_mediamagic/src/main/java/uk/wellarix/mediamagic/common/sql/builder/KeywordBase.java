package uk.wellarix.mediamagic.common.sql.builder;

import java.util.Objects;

/**
 * Node in a linked chain. Each clause renders its parent's SQL followed by its own, and the root
 * supplies the SQLBuilder.
 */
public abstract class KeywordBase {
	protected final KeywordBase parent;

	/**
	 * Only the root nodes below use this; every other node needs a non-null parent.
	 */
	private KeywordBase() {
		parent = null;
	}

	protected KeywordBase(KeywordBase parent) {
		Objects.requireNonNull(parent, "Parent element cannot be null");
		this.parent = parent;
	}

	abstract String toSQL();

	/**
	 * Walks up to the root. A disconnected root throws here, so execution fails while toSQL still
	 * works.
	 */
	public SQLBuilder getBuilder() {
		return parent.getBuilder();
	}

	/**
	 * {@link KeywordBase#parent} is null in this scenario so errors won't be triggered.
	 */
	public static KeywordBase ofBuilder(SQLBuilder builder) {
		return new KeywordBase() {
			@Override
			public String toSQL() {
				return "";
			}

			@Override
			public SQLBuilder getBuilder() {
				return builder;
			}
		};
	}

	/**
	 * For evaluation when not connected to a database
	 */
	public static KeywordBase asDisconnected() {
		return new KeywordBase() {
			@Override
			public String toSQL() {
				return "";
			}

			@Override
			public SQLBuilder getBuilder() {
				throw new UnsupportedOperationException("Not allowed for disconnected builders");
			}
		};
	}
}
