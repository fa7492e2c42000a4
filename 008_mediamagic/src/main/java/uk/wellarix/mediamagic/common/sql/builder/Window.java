/*
 * Window renders a WINDOW clause after its parent, with PARTITION BY and ORDER BY both optional. A
 * repeated partitionBy or orderWindowBy call replaces the earlier list. For example,
 * window("w").partitionBy("a", "b").orderWindowBy("c") gives " WINDOW w AS (PARTITION BY a, b
 * ORDER BY c)". window() starts another clause on top of this one.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.Arrays;
import java.util.stream.Collectors;

public class Window extends Finisher {

	private String name;
	private String partitionBy;
	private String orderBy;
	
	public Window(KeywordBase parent, String name) {
		super(parent);
		this.name = name;
	}

	
	public Window partitionBy(String... columns) {
		partitionBy = Arrays.stream(columns).collect(Collectors.joining(", "));
		return this;
	}

	public Window orderWindowBy(String... columns) {
		orderBy = Arrays.stream(columns).collect(Collectors.joining(", "));
		return this;
	}

	public Limit limit(int limit) {
		return new Limit(this, limit);
	}

	public Offset offset(int offset) {
		return new Offset(this, offset);
	}
	
	public OrderBy orderBy(String... cols) {
		return new OrderBy(this, cols);
	}
	
	public Window window(String name) {
		return new Window(this, name);
	}

	public SelectForUpdate forUpdate() {
		return new SelectForUpdate(this);
	}

	@Override
	String toSQL() {
		return parent.toSQL() + " WINDOW " + name + " AS (" +
				(partitionBy == null ? "" : "PARTITION BY " + partitionBy) +
				(orderBy == null ? "" : " ORDER BY "  + orderBy) +
				")";
	}

}
