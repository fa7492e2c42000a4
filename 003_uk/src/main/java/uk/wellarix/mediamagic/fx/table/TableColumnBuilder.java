/*
 * A fluent builder that sets up one TableColumn and then hands it over. Each setter changes the
 * column in place and returns the builder. build, show and hide return the column and clear the
 * builder's field, so any later setter call on the same builder fails with a NullPointerException.
 * cellFractoryWrapper must be set before cellFactory, conv or cellValues, because the wrapper is
 * applied only when a factory is passed in. Default widths come from the converter class through
 * setDefaultSize, and a title can widen the preferred width.
 */
package uk.wellarix.mediamagic.fx.table;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.util.Callback;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.core.sql.SQLUtils;
import uk.wellarix.mediamagic.fx.Units;
import uk.wellarix.mediamagic.fx.converters.BigDecimalConverter;
import uk.wellarix.mediamagic.fx.converters.CurrencyConverter;
import uk.wellarix.mediamagic.fx.converters.DateConverter;
import uk.wellarix.mediamagic.fx.converters.IntegerConverter;
import uk.wellarix.mediamagic.fx.converters.MapConverter;
import uk.wellarix.mediamagic.fx.converters.NumberConverter;
import uk.wellarix.mediamagic.fx.converters.PercentConverter;
import uk.wellarix.mediamagic.fx.converters.TimestampConverter;
import uk.wellarix.mediamagic.fxcommon.ObservableConstant;

public class TableColumnBuilder<S, T> {
	/**
	 * Key under which valueFactory(Function) stores its extractor in the column's properties, so
	 * code that holds the column can fetch the plain extractor function.
	 */
	public static final String VALUE_EXTRACTOR = "TableColumnBuilder.valueExtractor";
	TableColumn<S,T> column = new TableColumn<>();
	/**
	 * Optional decorator applied to each factory passed to cellFactory; when it is null, factories
	 * are used as given.
	 */
	private UnaryOperator<Callback<TableColumn<S, T>, TableCell<S, T>>> cellFactoryWrapper;

	public TableColumnBuilder(
			EventHandler<TableColumn.CellEditEvent<S, T>> onEditStartHandler,
			EventHandler<TableColumn.CellEditEvent<S, T>> onEditCommitHandler,
			EventHandler<TableColumn.CellEditEvent<S, T>> onEditCancelHandler)
	{
		// Defaults are a min width of 50 and a pref width of 100, sortable and editable, with the
		// three edit handlers attached.
		column.setMinWidth(50);
		column.setPrefWidth(100);
		column.setSortable(true);
		column.setEditable(true);
		column.setOnEditCommit(onEditCommitHandler);
		column.setOnEditStart(onEditStartHandler);
		column.setOnEditCancel(onEditCancelHandler);
	}
	public TableColumnBuilder<S, T> cellFractoryWrapper(UnaryOperator<Callback<TableColumn<S, T>, TableCell<S, T>>> wrapper) {
		cellFactoryWrapper = wrapper;
		return this;
	}
	public TableColumnBuilder<S, T> comparator(Comparator<T> comparator) {
		column.setComparator(comparator);
		return this;
	}
	public TableColumnBuilder<S, T> editable(boolean editable) {
		column.setEditable(editable);
		return this;
	}
	/**
	 * Always sets the id. Only when no title is set yet does it derive one from the property name
	 * through SQLUtils.decorateColumnName, so calling title before name keeps the explicit title.
	 */
	public TableColumnBuilder<S, T> name(String propertyName) {
		String text = column.getText();
		column.setId(propertyName);
		if (text == null || text.length() == 0)
			title(SQLUtils.decorateColumnName(propertyName));
		return this;
	}
	public TableColumnBuilder<S, T> title(String title) {
		column.setText(title);
		// The preferred width only grows, to at least Units.ex of the title length. With the
		// default pref of 100, a title whose Units.ex value is below 100 leaves the width
		// unchanged.
		if (title != null)
			column.setPrefWidth(Math.max(column.getPrefWidth(), Units.ex(title.length())));
		return this;
	}
	public TableColumnBuilder<S, T> title(ObservableStringValue title) {
		// Binding makes the column text follow the given value. A later title(String) would then
		// throw, because a bound property cannot be set.
		column.textProperty().bind(title);
		return this;
	}
	public TableColumnBuilder<S, T> cellFactory(Callback<TableColumn<S, T>, TableCell<S, T>> factory) {
		if (cellFactoryWrapper == null)
			column.setCellFactory(factory);
		else
			column.setCellFactory(cellFactoryWrapper.apply(factory));
		return this;
	}
	public TableColumnBuilder<S, T> cellValues(ObservableList<T> values) {
		cellFactory(ComboBoxTableCell.forTableColumn(values));
		return this;
	}
	public TableColumnBuilder<S, T> cellValues(StringConverter<T> conv, ObservableList<T> values) {
		// A MapConverter supplies its own cell factory; any other converter gets a combo box cell.
		if (conv instanceof MapConverter) {
			cellFactory(MapConverter.forTableColumn(conv, values));
		} else
			cellFactory(ComboBoxTableCell.forTableColumn(conv, values));
		return this;
	}
	public TableColumnBuilder<S, T> sortable(boolean sortable) {
		column.setSortable(sortable);
		return this;
	}

	/**
	 * Calls {@link #cellFactory(Callback)} passing {@link MTextFieldTableCell}
	 * @param converter
	 * @return
	 */
	public TableColumnBuilder<S, T> conv(StringConverter<T> converter) {
		// The cell factory is set first and the default size second. For converter types that
		// setDefaultSize knows, this overrides widths set earlier, including one raised by title.
		cellFactory(MTextFieldTableCell.<S, T>forTableColumn(converter));
		setDefaultSize(converter, this);
		return this;
	}
	public TableColumnBuilder<S, T> valueFactory(Callback<TableColumn.CellDataFeatures<S, T>, ObservableValue<T>> factory) {
		column.setCellValueFactory(factory);
		return this;
	}
	public TableColumnBuilder<S, T> calcValueFactory(Function<S, ObservableValue<T>> factory) {
		// The factory receives the row item itself, not the CellDataFeatures wrapper.
		column.setCellValueFactory(f -> factory.apply(f.getValue()));
		return this;
	}
	public TableColumnBuilder<S, T> valueFactory(Function<S, T> factory) {
		// Each cell value request applies the function to the row item and wraps the result with
		// ObservableConstant.of.
		column.setCellValueFactory(f -> ObservableConstant.of(factory.apply(f.getValue())));
		column.getProperties().put(VALUE_EXTRACTOR, factory);
		return this;
	}
	public TableColumnBuilder<S, T> width(int prefWidth, double tolerance) {
		// tolerance must lie between 0 and 1. width(10) uses 0.3, which gives pref Units.ex(10),
		// min the larger of 50 and 0.7 of that, and max 1.3 of it. A tolerance of 0 makes max
		// equal to pref.
		if (tolerance < 0 || tolerance > 1)
			throw new IllegalArgumentException("0 <= var <= 1");

		double size = Units.ex(prefWidth);
		column.setPrefWidth(size);
		column.setMinWidth(Math.max(50, size * (1 - tolerance)));
		column.setMaxWidth(size * (1 + tolerance));
		return this;
	}
	public TableColumnBuilder<S, T> width(int prefWidth) {
		width(prefWidth, 0.3f);
		return this;
	}
	public TableColumnBuilder<S, T> width(int min, int pref, int max) {

		// Each bound is scaled separately through Units.ex and set as given, in the order pref,
		// min, max.
		column.setPrefWidth(Units.ex(pref));
		column.setMinWidth(Units.ex(min));
		column.setMaxWidth(Units.ex(max));
		return this;
	}

	/**
	 * Sets the min, pref and max width to the same size
	 */
	public TableColumnBuilder<S, T> widthFix(int prefWidth) {
		double size = Units.ex(prefWidth);
		column.setPrefWidth(size);
		column.setMinWidth(size);
		column.setMaxWidth(size);
		return this;
	}

	TableColumn<S, T> getColumn() {
		return column;
	}

	public TableColumn<S, T> build() {
		// Clearing the field hands ownership of the column to the caller; the builder cannot be
		// used afterwards.
		TableColumn<S, T> c = column;
		column = null;
		return c;
	}
	public TableColumn<S, T> show() {
		return show(true);
	}
	public TableColumn<S, T> show(boolean visible) {
		TableColumn<S, T> c = column;
		c.setVisible(visible);
		column = null;
		return c;
	}

	/**
	 * bind the visibility of the column using a property
	 * @param visible
	 * @return
	 */
	public TableColumn<S, T> show(ObservableBooleanValue visible) {
		// Either path makes column visibility follow the given value from now on. Only the
		// Property path also writes visibility changes made on the column back to that value.
		TableColumn<S, T> c = column;
		if (visible instanceof Property)
			Bindings.bindBidirectional(c.visibleProperty(), (Property<Boolean>)visible);
		else {
			// Not a property, so follow it with a listener kept in the column's properties
			c.setVisible(visible.get());
			ChangeListener<Boolean> visibleListener = (observable, oldValue, newValue) -> c.setVisible(newValue);
			c.getProperties().put("MediaMagic.visibleChangeListener", visibleListener);
			visible.addListener(visibleListener);
		}
		column = null;
		return c;
	}
	public TableColumn<S, T> hide() {
		return show(false);
	}
	public static void setDefaultSize(StringConverter<?> conv, TableColumnBuilder<?, ?> cb) {
		// Converter types not listed here leave widths as they are. TimestampAsDateConverter is
		// tested before TimestampConverter, and BigDecimalConverter before NumberConverter, so if
		// one extends the other, the more specific width applies.
		if (conv instanceof CurrencyConverter) {
			cb.width(10);
		} else if (conv instanceof DateConverter) {
			cb.width(10);
		} else if (conv instanceof TimestampConverter.TimestampAsDateConverter) {
			cb.width(10);
		} else if (conv instanceof TimestampConverter) {
			cb.width(16);
		} else if (conv instanceof IntegerConverter) {
			cb.width(8);
		} else if (conv instanceof PercentConverter) {
			cb.width(5);
		} else if (conv instanceof BigDecimalConverter) {
			cb.width(8);
		} else if (conv instanceof NumberConverter) {
			cb.width(8);
		}
	}
	public TableColumnBuilder<S, T> sub(TableColumn<S, ?> column) {

		// Adding a nested column makes this column a group header over its sub-columns.
		this.column.getColumns().add(column);
		return this;
	}
}
