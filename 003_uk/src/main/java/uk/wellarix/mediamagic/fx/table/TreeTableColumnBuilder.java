/*
 * A fluent builder for one TreeTableColumn that follows the same hand-over rule. build, show and
 * hide return the column and clear the field; after that, setters fail with a NullPointerException
 * and getColumn returns null. It takes only an edit-commit handler, builds text cells with
 * TextFieldTreeTableCell, passes TreeItem rows to calcValueFactory, and uses its own default
 * widths per converter type. The cell factory wrapper applies only to factories passed after it is
 * set.
 */
package uk.wellarix.mediamagic.fx.table;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.cell.ComboBoxTreeTableCell;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.util.Callback;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.core.sql.SQLUtils;
import uk.wellarix.mediamagic.fx.Units;
import uk.wellarix.mediamagic.fx.converters.CurrencyConverter;
import uk.wellarix.mediamagic.fx.converters.DateConverter;
import uk.wellarix.mediamagic.fx.converters.IntegerConverter;
import uk.wellarix.mediamagic.fx.converters.MapConverter;
import uk.wellarix.mediamagic.fx.converters.NumberConverter;
import uk.wellarix.mediamagic.fx.converters.PercentConverter;
import uk.wellarix.mediamagic.fx.converters.TimestampConverter;

public class TreeTableColumnBuilder<S, T> {
	TreeTableColumn<S,T> column = new TreeTableColumn<>();
	/**
	 * Optional decorator applied in cellFactory to each factory passed in; when it is null,
	 * factories stay unwrapped.
	 */
	private UnaryOperator<Callback<TreeTableColumn<S, T>, TreeTableCell<S, T>>> cellFactoryWrapper;

	public TreeTableColumnBuilder(EventHandler<TreeTableColumn.CellEditEvent<S, T>> onCommit) {
		column.setMinWidth(50);
		column.setPrefWidth(100);
		column.setSortable(true);
		column.setEditable(true);
		column.setOnEditCommit(onCommit);
	}
	public TreeTableColumnBuilder<S, T> cellFractoryWrapper(UnaryOperator<Callback<TreeTableColumn<S, T>, TreeTableCell<S, T>>> wrapper) {
		cellFactoryWrapper = wrapper;
		return this;
	}

	/**
	 * The id is always set. A title is derived from the name only when the column has no text yet.
	 */
	public TreeTableColumnBuilder<S, T> name(String propertyName) {
		String text = column.getText();
		column.setId(propertyName);
		if (text == null || text.length() == 0)
			title(SQLUtils.decorateColumnName(propertyName));
		return this;
	}
	public TreeTableColumnBuilder<S, T> title(String title) {
		column.setText(title);
		if (title != null)
			column.setPrefWidth(Math.max(column.getPrefWidth(), Units.ex(title.length())));
		return this;
	}
	public TreeTableColumnBuilder<S, T> cellFactory(Callback<TreeTableColumn<S, T>, TreeTableCell<S, T>> factory) {
		if (cellFactoryWrapper == null)
			column.setCellFactory(factory);
		else
			column.setCellFactory(cellFactoryWrapper.apply(factory));
		return this;
	}
	public TreeTableColumnBuilder<S, T> cellValues(ObservableList<T> values) {
		cellFactory(ComboBoxTreeTableCell.forTreeTableColumn(values));
		return this;
	}
	public TreeTableColumnBuilder<S, T> cellValues(StringConverter<T> conv, ObservableList<T> values) {
		// A MapConverter builds its own tree table cells; other converters get a combo box cell.
		if (conv instanceof MapConverter) {
			cellFactory(MapConverter.forTreeTableColumn(conv, values));
		} else
			cellFactory(ComboBoxTreeTableCell.forTreeTableColumn(conv, values));
		return this;
	}

	public TreeTableColumnBuilder<S, T> conv(StringConverter<T> converter) {
		cellFactory(TextFieldTreeTableCell.<S, T>forTreeTableColumn(converter));
		// The default width is applied after the cell factory, and for known converter types it
		// overrides any earlier width settings.
		setDefaultSize(converter, this);
		return this;
	}
	public TreeTableColumnBuilder<S, T> valueFactory(Callback<TreeTableColumn.CellDataFeatures<S, T>, ObservableValue<T>> factory) {
		column.setCellValueFactory(factory);
		return this;
	}
	public TreeTableColumnBuilder<S, T> calcValueFactory(Function<TreeItem<S>, ObservableValue<T>> factory) {
		// The factory gets the TreeItem itself, so it can use the tree structure as well as
		// getValue().
		column.setCellValueFactory(f -> factory.apply(f.getValue()));
		return this;
	}
	public TreeTableColumnBuilder<S, T> width(int prefWidth, double tolerance) {
		// A tolerance of 0 is rejected here: it must be above 0 and at most 1. width(8) gives pref
		// Units.ex(8), min the larger of 50 and 0.7 of that, and max 1.3 of it.
		if (0 >= tolerance || tolerance > 1)
			throw new IllegalArgumentException("0 < var <= 1");

		double size = Units.ex(prefWidth);
		column.setPrefWidth(size);
		column.setMinWidth(Math.max(50, size * (1 - tolerance)));
		column.setMaxWidth(size * (1 + tolerance));
		return this;
	}
	public TreeTableColumnBuilder<S, T> width(int prefWidth) {
		width(prefWidth, 0.3f);
		return this;
	}
	/**
	 * Sets the min, pref and max width to the same size
	 */
	public TreeTableColumnBuilder<S, T> widthFix(int prefWidth) {
		double size = Units.ex(prefWidth);
		column.setPrefWidth(size);
		column.setMinWidth(size);
		column.setMaxWidth(size);
		return this;
	}

	public TreeTableColumn<S, T> getColumn() {
		return column;
	}

	public TreeTableColumn<S, T> build() {
		TreeTableColumn<S, T> c = column;
		column = null;
		return c;
	}
	public TreeTableColumn<S, T> show() {
		return show(true);
	}
	public TreeTableColumn<S, T> show(boolean visible) {
		TreeTableColumn<S, T> c = column;
		// Visibility is set before the field is cleared, and the returned column is that same
		// object.
		column.setVisible(visible);
		column = null;
		return c;
	}
	public TreeTableColumn<S, T> hide() {
		return show(false);
	}
	public static void setDefaultSize(StringConverter<?> conv, TreeTableColumnBuilder<?, ?> cb) {
		// Types not listed keep their current widths. TimestampConverter gets the widest default
		// here, 12.
		if (conv instanceof CurrencyConverter) {
			cb.width(8);
		} else if (conv instanceof DateConverter) {
			cb.width(8);
		} else if (conv instanceof TimestampConverter) {
			cb.width(12);
		} else if (conv instanceof IntegerConverter) {
			cb.width(5);
		} else if (conv instanceof PercentConverter) {
			cb.width(5);
		} else if (conv instanceof NumberConverter) {
			cb.width(8);
		}
	}
	public TreeTableColumnBuilder<S, T> sub(TreeTableColumn<S, ?> column) {

		// Adding nested columns makes this column a group header.
		this.column.getColumns().add(column);
		return this;
	}
}
