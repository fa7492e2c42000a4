/*
 * Keeps a cell's currency-aware converter in step with the row the cell shows. Listeners on the
 * cell's index and item read the row object's currency and push it into the converter, because a
 * cell is reused for different rows. Nothing is installed when the converter is not a
 * CurrencyParams at the time of binding.
 */
package uk.wellarix.mediamagic.fx.table;

import java.util.Currency;
import java.util.function.Function;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.fx.converters.CurrencyParams;
import uk.wellarix.mediamagic.fx.data.ORow;

public class TableCellUtils {

	public static <T> void bindCurrency(TextFieldTableCell<? extends ORow, T> cell) {
		if (cell.getConverter() instanceof CurrencyParams) {
			ChangeListener<Object> listener = new ChangeListener<Object>() {
				@Override
				public void changed(@SuppressWarnings("rawtypes") ObservableValue observable, Object oldValue, Object newValue) {
					// The converter is fetched again and rechecked on each change, since it may
					// have been replaced after binding. A row with a null item, such as an empty
					// row, leaves the currency unchanged.
					StringConverter<T> conv = cell.getConverter();
					ORow r = (ORow) cell.getTableRow().getItem();
					if (r != null) {
						if (conv instanceof CurrencyParams) {
							((CurrencyParams) conv).setCurrency(r.getCurrency());
						}
					}
				}
			};
			cell.indexProperty().addListener(listener);
			cell.itemProperty().addListener(listener);
		}
	}
	public static <TC extends TableCell<? extends ORow, T> & WithConverter<T>, T> void bindCurrencyA(TC cell) {
		bindCurrency(cell, ORow::getCurrency);
	}
	/**
	 * General form in which the caller supplies how to read a Currency from the row type S; a null
	 * function makes the listener do nothing. Index and item are both watched because either one
	 * can change alone when the cell is reused.
	 */
	public static <TC extends TableCell<? extends S, T> & WithConverter<T>, S, T> void bindCurrency(TC cell, Function<? super S, Currency> getCurrency) {
		if (cell.getConverter() instanceof CurrencyParams) {
			ChangeListener<Object> listener = new ChangeListener<Object>() {
				@Override
				public void changed(@SuppressWarnings("rawtypes") ObservableValue observable, Object oldValue, Object newValue) {
					StringConverter<T> conv = cell.getConverter();
					S r = (S) cell.getTableRow().getItem();
					if (r != null) {
						if (conv instanceof CurrencyParams
								&& getCurrency != null) {
							((CurrencyParams) conv).setCurrency(getCurrency.apply(r));
						}
					}
				}
			};
			cell.indexProperty().addListener(listener);
			cell.itemProperty().addListener(listener);
		}
	}
	public static <TC extends TableCell<? extends ORow, T> & WithConverter<T>, T> void bindCurrency(TC cell) {
		bindCurrency(cell, ORow::getCurrency);
	}
}
