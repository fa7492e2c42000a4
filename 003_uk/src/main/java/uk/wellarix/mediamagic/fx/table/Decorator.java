/*
 * Decorators style an item's row; the helpers guard one with a row-count check and chain two while
 * tolerating nulls.
 */
package uk.wellarix.mediamagic.fx.table;

import uk.wellarix.mediamagic.fx.data.ORow;

@FunctionalInterface
public interface Decorator<T> {
	public void decorate(T item, Decoratable row);
	
	public static <T extends ORow> Decorator<T> checked(final Decorator<T> decorator) {
		return (d, r) -> {
			// Skips items whose row index has reached the data set's count, for example row 5 of 5
			// rows.
			if (d.getRow() < d.getDataSet().getRowCount()) {
				decorator.decorate(d, r);
			}
		};
	}

	public static <T> Decorator<T> seq(final Decorator<T> first, final Decorator<T> second) {
		if (first == null) {
			return second;
		} else if (second == null) {
			return first;
		} else {
			return (d, r) -> {
				first.decorate(d, r);
				second.decorate(d, r);
			};
		}
	}
}
