/*
 * Exposes a cell's StringConverter so TableCellUtils.bindCurrency can read it from any cell type.
 */
package uk.wellarix.mediamagic.fx.table;

import javafx.util.StringConverter;

public interface WithConverter<T> {
	StringConverter<T> getConverter();
}
