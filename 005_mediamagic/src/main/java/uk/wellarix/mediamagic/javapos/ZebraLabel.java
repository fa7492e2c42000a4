package uk.wellarix.mediamagic.javapos;

import java.util.List;

/**
 * A label layout that renders a data object as ZPL for one or more label sizes.
 *
 * @param <T> the data printed on the label
 */
public interface ZebraLabel<T> {

	/**
	 * A label size in mm.
	 */
	record LabelSize(int width, int height) {
	}

	/**
	 * @return the label sizes this label can be rendered for
	 */
	List<LabelSize> getZPLSizes();

	/**
	 * Renders the data as a ZPL label of the given size.
	 */
	String toZLP(LabelSize size, T data);
}
