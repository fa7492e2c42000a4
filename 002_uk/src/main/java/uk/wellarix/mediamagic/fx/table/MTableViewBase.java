/*
 * A JavaFX TableView base that adds keyboard-driven cell editing and navigation, pluggable row
 * decoration, per-row currency lookup for text cells, and fluent column builders. Key presses
 * either start an edit on the focused cell or move focus through a TableFocusHelper. While an
 * editor control is registered in editingCell, key events are redirected to it. When an edit
 * commits, a key event that was stashed in the table's properties decides which neighbouring cell
 * gets focus next. Column builders route every cell edit event back into the onEdit* hooks, so
 * subclasses can react by overriding them.
 */
package uk.wellarix.mediamagic.fx.table;

import java.util.Currency;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.logging.Level;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.binding.AutoFill;
import uk.wellarix.mediamagic.fx.converters.MapConverter;
import uk.wellarix.mediamagic.fx.misc.BiMap;

public class MTableViewBase<RT> extends TableView<RT> {

	/**
	 * Holds the row decorator that each DecoratorHelper created by setRowDecoratorFactory-wrapped
	 * row factories reads from; addRowDecorator chains new decorators onto it.
	 */
	private ObjectProperty<Decorator<RT>> rowDecorator = new SimpleObjectProperty<>();

	/** The function used to lookup the currency by row item. */
	public final ObjectProperty<Function<? super RT, Currency>> currencyFactory = new SimpleObjectProperty<>();

	/**
	 * Called when the table gains or loses focus while it has no items; the consumer gets a
	 * callback to run once it has added a row.
	 */
	protected ObjectProperty<Consumer<Runnable>> onInsertNewRow = new SimpleObjectProperty<>();

	/**
	 * The single placeholder label whose text updatePlaceholder rewrites as the columns or the
	 * items list change.
	 */
	private final Label placeholderNode = new Label("No Data");

	/**
	 * Runs on every focus change, in both directions. It only acts when the items list exists and
	 * is empty. The row count is captured before the consumer runs, so the callback can tell
	 * whether a row was really added. For example, if the count goes from 0 to 1, row 0 is
	 * selected in the first visible leaf column.
	 */
	private ChangeListener<Boolean> focusListener = (observable, oldValue, newValue) -> {
		if (onInsertNewRow != null && getItems() != null && getItems().size() == 0) {
			Consumer<Runnable> r = getOnInsertNewRow();
			int oldRows = getItems().size();
			if (r != null) {
				r.accept(() -> {
					if (oldRows != getItems().size()) {
						getSelectionModel().clearAndSelect(getItems().size() - 1, getVisibleLeafColumn(0));
					}
				});
			}
		}
	};

	/**
	 * Default helper that moves the focus model directly; replace it through setFocusHelper to
	 * change how navigation keys move between cells.
	 */
	private TableFocusHelper focusHelper = new NullFocusHelper<>(this);

	/**
	 * The control currently editing a cell, or null; while set, key events are forwarded to it,
	 * and edit commit or cancel clears it.
	 */
	public ObjectProperty<Control> editingCell = new SimpleObjectProperty<>();


	public final ObjectProperty<Decorator<RT>> rowDecoratorProperty() {
		return rowDecorator;
	}

	public final void setRowDecorator(Decorator<RT> decorator) {
		this.rowDecorator.set(decorator);
	}

	public final Decorator<RT> getRowDecorator() {
		return this.rowDecorator.get();
	}


	public final ObjectProperty<Function<? super RT, Currency>> currencyFactoryProperty() {
		return currencyFactory;
	}

	public final Function<? super RT, Currency> getCurrencyFactory() {
		return currencyFactoryProperty().get();
	}

	public final void setCurrencyFactory(Function<? super RT, Currency> currencyFactory) {
		currencyFactoryProperty().set(currencyFactory);
	}

	public final ObjectProperty<Consumer<Runnable>> onInsertNewRowProperty() {
		return onInsertNewRow;
	}

	public final void setOnInsertNewRow(Consumer<Runnable> r) {
		this.onInsertNewRow.set(r);
	}

	public final Consumer<Runnable> getOnInsertNewRow() {
		return onInsertNewRow.get();
	}

	public TableFocusHelper getFocusHelper() {
		return focusHelper;
	}

	public void setFocusHelper(TableFocusHelper focusHelper) {
		this.focusHelper = focusHelper;
	}

	public MTableViewBase() {
		setPlaceholder(placeholderNode);
		updatePlaceholder();
		// Listens to column list changes and to replacement of the items list, not to changes
		// within the items, so the placeholder text tracks whether columns and data exist.
		getColumns().addListener((InvalidationListener) o -> updatePlaceholder());
		itemsProperty().addListener((InvalidationListener) o -> updatePlaceholder());

		setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY);
		setTableMenuButtonVisible(true);

		setOnKeyPressed(e -> onKeyPressed(e));
		setOnKeyReleased(e -> onKeyReleased(e));
		setOnKeyTyped(e -> forwardEventToEditor(e));

		// Installs a plain row factory through the decorator wrapper, with a null predicate, so
		// rows support decoration even before a subclass supplies its own factory.
		setRowFactoryWithDecorator(t -> new TableRow<RT>(), null);

		focusedProperty().addListener(focusListener);
	}

	/**
	 * Wraps the given factory so that each created row gets a DecoratorHelper bound to
	 * rowDecoratorProperty and the valid predicate, attached to the row with DecoratorHelper.set.
	 * Calling setRowFactory directly afterwards bypasses this wiring.
	 */
	public void setRowFactoryWithDecorator(Callback<TableView<RT>,TableRow<RT>> value, Predicate<RT> valid) {
		setRowFactory(t -> {
			TableRow<RT> row = value.call(t);
			DecoratorHelper<RT> dec = new DecoratorHelper<>(row, rowDecoratorProperty(), valid);
			DecoratorHelper.set(row, dec);
			return row;
		});
	}

	protected <T> void onEditCancel(TableColumn.CellEditEvent<RT, T> e) {
		editingCell.set(null);
	}

	protected <T> void onEditStart(TableColumn.CellEditEvent<RT, T> e) {
	}

	/**
	 * Clears the editor first so that later key events stop being forwarded. It then consumes any
	 * commit key stored on this table and uses it to move to the next cell. The table requests
	 * focus back if it does not already have it.
	 */
	protected <T> void onEditCommit(TableColumn.CellEditEvent<RT, T> e) {
		editingCell.set(null);

		KeyEvent key = getCommitKeyEventAndClear(this);
		if (key != null) {
			focusNextCell(key.getCode(), key.isShiftDown());
		}
		if (!isFocused()) {
			e.getTableView().requestFocus();
		}
	}

	/**
	 * Returns true when an editor is active, so callers skip their own key handling. An event
	 * already aimed at the editor is left alone. Any other event is consumed and refired at the
	 * editor with this table as source, which keeps keystrokes from reaching the table's
	 * navigation logic during an edit.
	 */
	private boolean forwardEventToEditor(KeyEvent event) {
		Control editor = editingCell.get();
		if (editor != null) {
			if (event.getTarget() == editor) {
				return true;
			}
			event.consume();
			KeyEvent newEvent = event.copyFor(this, editor);
			Event.fireEvent(editor, newEvent);
			return true;
		}
		return false;
	}

	/**
	 * Start editing the cell if it is an editing key, and move the focus
	 * for the left/right navigation keys.
	 */
	private void onKeyPressed(KeyEvent event) {
		MLogger.log(this).entering("MTableViewBase", "onKeyPressed(KeyEvent)", event);

		if (forwardEventToEditor(event)) {
			return;
		}

		final KeyCode code = event.getCode();
		final boolean isModifierDown = event.isAltDown() || event.isControlDown() ||
				event.isMetaDown() || event.isShortcutDown();
		final boolean isFunctionKey = code.isNavigationKey() || code.isModifierKey() || code.isFunctionKey();

		// Delete and Backspace always start an edit. So does any plain key without Alt, Ctrl, Meta
		// or Shortcut that is not a navigation, modifier or function key and is not Tab or Enter.
		// Typing a letter therefore opens the editor on the focused cell.
		if (code == KeyCode.DELETE || code == KeyCode.BACK_SPACE
				|| !isModifierDown && !isFunctionKey && code != KeyCode.TAB && code != KeyCode.ENTER) {
			edit(getFocusModel().getFocusedCell());
			event.consume();
		}

		// Here Enter moves right, like Tab. After a commit, focusNextCell instead moves down on
		// Enter.
		if (code == KeyCode.LEFT || code == KeyCode.TAB && event.isShiftDown()) {
			getFocusHelper().focusLeftCell();
			event.consume();
		} else if (code == KeyCode.RIGHT || code == KeyCode.TAB && !event.isShiftDown() || code == KeyCode.ENTER) {
			getFocusHelper().focusRightCell();
			event.consume();
		}
	}

	private void onKeyReleased(KeyEvent event) {
		// Forwarding on release happens only for editable tables with cell selection enabled.
		if (!isEditable() || !getSelectionModel().isCellSelectionEnabled()) {
			return;
		}
		if (forwardEventToEditor(event)) {
			return;
		}
	}

	public void focusCell(int row, int column) {
		getFocusHelper().focusCell(row, column);
	}

	/**
	 * The horizontal and vertical checks are independent, but no key matches both. Tab and
	 * Shift+Tab move right and left, and Enter moves down like Down.
	 */
	private void focusNextCell(KeyCode code, boolean isShiftDown) {
		if (code == KeyCode.LEFT || code == KeyCode.TAB && isShiftDown) {
			getFocusHelper().focusLeftCell();
		} else if (code == KeyCode.RIGHT || code == KeyCode.TAB && !isShiftDown) {
			getFocusHelper().focusRightCell();
		}

		if (code == KeyCode.UP) {
			getFocusHelper().focusAboveCell();
		} else if (code == KeyCode.DOWN || code == KeyCode.ENTER) {
			getFocusHelper().focusBelowCell();
		}
	}

	/**
	 * The label only shows when the table has no rows. A null items list reads as still loading,
	 * while an existing empty list reads as no records.
	 */
	protected void updatePlaceholder() {
		if (getColumns() == null) {
			placeholderNode.setText("No Columns");
		} else if (!hasData()) {
			placeholderNode.setText("Loading...");
		} else {
			placeholderNode.setText("No records found");
		}
	}

	protected boolean hasData() {
		return getItems() != null;
	}

	/**
	 * Expects at least one visible leaf column; with none, the index is -1 and the list access
	 * throws.
	 */
	protected TableColumn<RT,?> getLastVisibleColumn() {
		ObservableList<TableColumn<RT,?>> cols = getVisibleLeafColumns();
		return cols.get(cols.size() - 1);
	}

	/**
	 * Builds a new decorator with Decorator.seq from the given one and the current one, so earlier
	 * decorators stay in effect.
	 */
	public void addRowDecorator(Decorator<RT> rowDecorator) {
		setRowDecorator(Decorator.seq(rowDecorator, getRowDecorator()));
	}

	/**
	 * Replace the current factory with a new one, as defined by the lambda op.
	 * This is useful for adding extra behaviour to the row factory,
	 * for example adding shading to Alternate rows.
	 *
	 * This will do nothing if the current row factory is null.
	 *
	 * @param op the operator that creates the new table row from the old one
	 */
	public void wrapRowFactory(UnaryOperator<TableRow<RT>> op) {
		// The current factory is captured now, so rows from the new factory come from the old one
		// and are then passed through op. A later setRowFactory call replaces the whole chain.
		Callback<TableView<RT>, TableRow<RT>> factory = getRowFactory();
		if (factory != null) {
			setRowFactory(t -> {
				TableRow<RT> row = factory.call(t);
				return op.apply(row);
			});
		}
	}

	@Override
	public void edit(int row, TableColumn<RT, ?> column) {
		MLogger.log(this).entering("MTableViewBase", "edit(int row, TableColumn)", new Object[]{row, column});

		// The pair (-1, null) means cancel editing and is passed straight through.
		if (row == -1 && column == null) {
			super.edit(row, column);
			return;
		}

		// The row must be a valid index into the items. A null item at that index cancels editing
		// instead of starting an edit on an empty row.
		RT r = getItems().get(row);
		if (r != null) {
			MLogger.log(this).log(Level.FINER, "Calling super edit");
			super.edit(row, column);
		} else {
			MLogger.log(this).log(Level.FINER, "Calling super edit with (-1,null)");
			super.edit(-1, null);
		}
	}

	public void edit(TablePosition<RT,?> pos) {
		edit(pos.getRow(), pos.getTableColumn());
	}

	@SuppressWarnings("unchecked")
	@SafeVarargs
	public final void setColumns(TableColumn<RT,?>... columns) {
		getColumns().setAll(columns);
	}

	@SuppressWarnings("unchecked")
	@SafeVarargs
	public final void addColumns(TableColumn<RT,?>... columns) {
		getColumns().addAll(columns);
	}

	/**
	 * Searches only the top-level columns, not nested ones, and returns the first whose id equals
	 * the given id, or null; the id must be non-null.
	 */
	public TableColumn<RT, ?> getColumn(String id) {
		for (TableColumn<RT, ?> c : getColumns()) {
			if (id.equals(c.getId())) {
				return c;
			}
		}
		return null;
	}

	protected <ColumnType> TableColumnBuilder<RT,ColumnType> createColumnBuilder() {
		// Routes every cell edit event from the built column into this table's onEditStart,
		// onEditCommit and onEditCancel hooks.
		TableColumnBuilder<RT,ColumnType> cb =
				new TableColumnBuilder<RT,ColumnType>(
						e -> onEditStart(e),
						e -> onEditCommit(e),
						e -> onEditCancel(e)
				);
		return cb;
	}

	public <ColumnType> TableColumnBuilder<RT,ColumnType> column(
			Callback<TableColumn.CellDataFeatures<RT, ColumnType>, ObservableValue<ColumnType>> factory) {
		TableColumnBuilder<RT,ColumnType> cb = createColumnBuilder();
		// A null factory leaves the builder's value factory unset.
		if (factory != null) {
			cb.valueFactory(factory);
		}
		return cb;
	}

	/**
	 * Creates a default Cell Value Factory to be passed to this table
	 * when creating columns. By default, this returns null
	 *
	 * @return null, or a CellValueFactory
	 */
	public <A> Callback<TableColumn.CellDataFeatures<RT, A>, ObservableValue<A>> createDefaultCellValueFactory() {
		return null;
	}

	/**
	 * Create a new column builder, using the default Cell Value Factory.
	 *
	 * @param cellFactory the cell factory for the new column
	 * @return the column builder
	 */
	public <T> TableColumnBuilder<RT, T> columnWithCellFactory(Callback<TableColumn<RT, T>, TableCell<RT, T>> cellFactory) {
		// The default value factory is null unless a subclass overrides
		// createDefaultCellValueFactory.
		Callback<TableColumn.CellDataFeatures<RT, T>, ObservableValue<T>> factory = createDefaultCellValueFactory();
		TableColumnBuilder<RT, T> cb = column(factory);
		cb.cellFactory(cellFactory);
		return cb;
	}

	public TableColumnBuilder<RT, String> column() {
		Callback<TableColumn.CellDataFeatures<RT, String>, ObservableValue<String>> factory = createDefaultCellValueFactory();
		TableColumnBuilder<RT,String> cb = column(factory);
		cb.cellFactory(forTableColumn(new DefaultStringConverter()));
		return cb;
	}

	public TableColumnBuilder<RT, Boolean> columnCheckBox() {
		Callback<TableColumn.CellDataFeatures<RT, Boolean>, ObservableValue<Boolean>> factory = createDefaultCellValueFactory();
		TableColumnBuilder<RT,Boolean> cb = createColumnBuilder();
		cb.valueFactory(factory);
		// The check box cell is bound to the builder's own column, cb.column.
		cb.width(4);
		cb.cellFactory(CheckBoxTableCell.forTableColumn(cb.column));
		return cb;
	}

	public <ColumnType> TableColumnBuilder<RT,ColumnType> column(
		StringConverter<ColumnType> conv
		) {
		Callback<TableColumn.CellDataFeatures<RT, ColumnType>, ObservableValue<ColumnType>> factory = createDefaultCellValueFactory();
		TableColumnBuilder<RT,ColumnType> cb = createColumnBuilder();
		cb.cellFactory(this.forTableColumn(conv));
		cb.valueFactory(factory);
		// The column's default size is chosen by TableColumnBuilder.setDefaultSize from the
		// converter.
		TableColumnBuilder.setDefaultSize(conv, cb);
		return cb;
	}

	public <ColumnType> TableColumnBuilder<RT, ColumnType> column(
		StringConverter<ColumnType> conv,
		AutoFill<?> fill
		) {
		Callback<TableColumn.CellDataFeatures<RT, ColumnType>, ObservableValue<ColumnType>> factory = createDefaultCellValueFactory();
		TableColumnBuilder<RT,ColumnType> cb = createColumnBuilder();
		cb.cellFactory(this.forTableColumn(conv,fill));
		cb.valueFactory(factory);
		TableColumnBuilder.setDefaultSize(conv, cb);
		return cb;
	}

	public  TableColumnBuilder<RT,String> column(
			AutoFill<?> fill
			) {
			Callback<TableColumn.CellDataFeatures<RT, String>, ObservableValue<String>> factory = createDefaultCellValueFactory();
			TableColumnBuilder<RT,String> cb = createColumnBuilder();
			cb.cellFactory(this.forTableColumn(fill));
			cb.valueFactory(factory);
			return cb;
	}

	public  <ColumnType> TableColumnBuilder<RT,ColumnType> column(BiMap<ColumnType,String> values) {
		// The map's forward direction gives the display text; its keys are passed with the
		// converter to another column overload as the values.
		StringConverter<ColumnType> conv = new MapConverter<>(values);
		return column(conv,values.keySet());
	}

	public <ColumnType> TableColumnBuilder<RT,ColumnType> column(ObservableList<ColumnType> values) {
		Callback<TableColumn.CellDataFeatures<RT, ColumnType>, ObservableValue<ColumnType>> factory = createDefaultCellValueFactory();
		TableColumnBuilder<RT,ColumnType> cb = createColumnBuilder();
		// The list of allowed cell values is set first, and the value factory is then applied to
		// the same builder.
		cb.cellValues(values).valueFactory(factory);
		return cb;
	}

	public <ColumnType> TableColumnBuilder<RT,ColumnType> column(
		StringConverter<ColumnType> conv,
		ObservableList<ColumnType> values) {
		Callback<TableColumn.CellDataFeatures<RT, ColumnType>, ObservableValue<ColumnType>> factory = createDefaultCellValueFactory();
		TableColumnBuilder<RT,ColumnType> cb = createColumnBuilder();
		return cb.cellValues(conv,values).valueFactory(factory);
	}

	public <S extends RT, T> Callback<TableColumn<S,T>,TableCell<S,T>> forTableColumn(
			StringConverter<T> converter) {
		// The currency factory is read each time a cell is created, not when this callback is
		// built, so cells made after setCurrencyFactory pick up the new function.
		return (column) -> {
			MTextFieldTableCellNoFocus<S,T> cell = new MTextFieldTableCellNoFocus<>(converter);
			TableCellUtils.bindCurrency(cell,getCurrencyFactory());
			return cell;
			};
	}

	public <S extends RT, T> Callback<TableColumn<S,T>,TableCell<S,T>> forTableColumn(
			StringConverter<T> converter,
			AutoFill<?> fill) {
		return (column) -> {
			MTextFieldTableCellNoFocus<S,T> cell = new MTextFieldTableCellNoFocus<>(converter,fill);
			TableCellUtils.bindCurrency(cell,getCurrencyFactory());
			return cell;
			};
	}

	public <S extends RT> Callback<TableColumn<S,String>,TableCell<S,String>> forTableColumn(
			AutoFill<?> fill) {
		return (column) -> {
			MTextFieldTableCellNoFocus<S,String> cell = new MTextFieldTableCellNoFocus<>(new DefaultStringConverter(),fill);
			TableCellUtils.bindCurrency(cell,getCurrencyFactory());
			return cell;
			};
	}

	/**
	 * Stores the key that ended an edit in the node's properties under a fixed key. onEditCommit
	 * reads it from the table, so n must be the table for it to take effect.
	 */
	public static void setCommitKeyEvent(Node n, KeyEvent key) {
		n.getProperties().put("tableviewbase-commit-keycode", key);
	}

	public static KeyEvent getCommitKeyEventAndClear(Node n) {
		// remove both reads and clears the entry, so a stored key steers only one commit. The
		// result is null when none was stored.
		KeyEvent k = (KeyEvent) n.getProperties().remove("tableviewbase-commit-keycode");
		return k;
	}

	/**
	 * A simple Focus Helper that moves the table's focus model directly
	 * and makes the focused cell the only selected cell.
	 */
	private static class NullFocusHelper<T> implements TableFocusHelper {
		/**
		 * The table whose focus and selection models this helper moves.
		 */
		TableView<T> table;

		public NullFocusHelper(TableView<T> table) {
			this.table = table;
		}

		private void selectFocusedCell() {
			TablePosition<T, ?> pos = this.table.getFocusModel().getFocusedCell();
			// Makes the focused cell the only selected cell, so the selection follows keyboard
			// focus.
			this.table.getSelectionModel().clearAndSelect(pos.getRow(), pos.getTableColumn());
		}

		@Override
		public void focusCell(int row, int column) {
			// column indexes the top-level columns, not the visible leaf columns.
			this.table.getFocusModel().focus(row, table.getColumns().get(column));
			selectFocusedCell();
		}

		@Override
		public void focusLeftCell() {
			this.table.getFocusModel().focusLeftCell();
			selectFocusedCell();
		}

		@Override
		public void focusRightCell() {
			this.table.getFocusModel().focusRightCell();
			selectFocusedCell();
		}

		@Override
		public void focusAboveCell() {
			this.table.getFocusModel().focusAboveCell();
			selectFocusedCell();
		}

		@Override
		public void focusBelowCell() {
			this.table.getFocusModel().focusBelowCell();
			selectFocusedCell();
		}

	}
}
