package uk.wellarix.mediamagic.common.sql.builder;

public class Offset extends Finisher implements ThenLimit {
	private int offset;

	public Offset(KeywordBase parent, int offset) {
		super(parent);
		this.offset = offset;
	}

	@Override
	public Limit limit(int limit) {
		return new Limit(this, limit);
	}
	
	public SelectForUpdate forUpdate() {
		return new SelectForUpdate(this, true);
	}
	
	public SelectForUpdate forUpdate(boolean lock) {
		return new SelectForUpdate(this, lock);
	}
	
	@Override
	public String toSQL() {
		// OFFSET is always written, even when it is zero.
		return parent.toSQL() + " OFFSET " + offset;
	}
	/**
	 * If the Q expects an offset, it will be replaced with the new offset, otherwise
	 * the offset will be found and the value replaced.
	 */
	public static Finisher setOffset(Finisher q, int offset) {
		// If q cannot take a new offset, the nearest Offset in the chain is overwritten in place,
		// which changes q itself. With no Offset in the chain this throws NoSuchElementException.
		if(q instanceof ThenOffset o) {
			return o.offset(offset);
		}
		Offset o = KeywordBase.find(Offset.class, q).orElseThrow();
		o.offset = offset;
		return q;
	}
}
