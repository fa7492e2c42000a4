/*
 * Each SQL keyword node points to its parent, forming a chain back to a root made by ofBuilder or
 * asDisconnected. getBuilder walks up that chain to the root's SQLBuilder, and find searches the
 * chain for a node of a given class, starting at the node itself.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.Objects;
import java.util.Optional;

public abstract class KeywordBase {

	protected KeywordBase parent;
	
	/**
	 * This constructor is the keyword that has no parent, and hence knows what the SQLBuilder is
	 */
	private KeywordBase() {
		// Only the anonymous roots below use this, so they alone have a null parent, which is what
		// ends the walk in find.
		this.parent = null;
	}
	
	protected KeywordBase(KeywordBase parent) {
		Objects.requireNonNull(parent, "Parent element cannot be null");
		this.parent = parent;
	}
	
	abstract String toSQL();

	public SQLBuilder getBuilder() {
		return parent.getBuilder();
	}

	public static KeywordBase ofBuilder(SQLBuilder builder) {
		return new KeywordBase() {
			public String toSQL() {
				return "";
			}
			
			public SQLBuilder getBuilder() {
				return builder;
			}
		};
	}
	
	public static KeywordBase asDisconnected() {
		return new KeywordBase() {
			public String toSQL() {
				return "";
			}
			
			@Override
			public SQLBuilder getBuilder() {
				throw new UnsupportedOperationException("Not allowed for disconnected builders");
			}
		};
	}
	
	static <T> Optional<T> find(Class<T> cls, KeywordBase kwIn) {
		KeywordBase kw = kwIn;
		do {
			if(cls.isInstance(kw)) {
				return Optional.of(cls.cast(kw));
			}
			kw = kw.parent;
		} while(kw != null);
		return Optional.empty();
	}
	
}
