package uk.wellarix.mediamagic.common.sql.builder;

public class Limit extends Finisher {

	private int limit;
	
	public Limit(KeywordBase parent, int limit) {
		super(parent);
		this.limit = limit;
	}
	
	public SelectForUpdate forUpdate() {
		return new SelectForUpdate(this, true);
	}
	
	public SelectForUpdate forUpdate(boolean lock) {
		return new SelectForUpdate(this, lock);
	}

	@Override
	public String toSQL() {
		// A negative limit means no LIMIT clause is written.
		if(limit < 0) {
			return parent.toSQL();
		} else {
			return parent.toSQL() + " LIMIT " + limit;
		}
	}
	/**
	 * This will add the limit to the current limit, if the current limit is higher than the new limit proposed
	 */
	public static Finisher limitMore(Finisher q, int limit) {
		if(limit < 0) {
			return q;
		}
		// If q can still take a limit, one is chained on. Otherwise the nearest Limit keeps the
		// smaller value, so 50 then 20 gives 20. With no Limit in the chain this throws
		// NoSuchElementException.
		if(q instanceof ThenLimit l) {
			return l.limit(limit);
		}
		Limit l = KeywordBase.find(Limit.class, q).orElseThrow();
		l.limit = Math.min(l.limit, limit);
		return q;
	}
}
