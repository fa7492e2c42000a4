package uk.wellarix.mediamagic.fx.table;

import java.util.Currency;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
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

import org.slf4j.ext.XLogger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.binding.AutoFill;
import uk.wellarix.mediamagic.fx.converters.MapConverter;
import uk.wellarix.mediamagic.fx.misc.BiMap;

/**
 * Table View Base
 * <p/>
 * Improvements
 * <br>- row decorator - an arbritrary class that can modify a row, for disabling a row say
 * <br>- placeholders for no rows in the table or no columns
 * <br>- customize commit behaviour when editing cells
 * <br>- builder for table columns
 * <br>- auto fill feature when editing cells
 * <br>- sometimes keypresses cause the the new event to be delivered to the tableview rather than to the
 * <br>cell editor which is on top of the table cell
 * <br>- ability to pass in a focus helper for a different layout model
 */
public class MTableViewBase<RT> extends TableView<RT> {

    private static final XLogger log = MLogger.xlog(MTableViewBase.class);

    private ObjectProperty<Decorator<RT>> rowDecorator = new SimpleObjectProperty<Decorator<RT>>();

    public final ObjectProperty<Decorator<RT>> rowDecoratorProperty() {
        return rowDecorator;
    }

    /**
     * row filters
     */
    public final void setRowDecorator(Decorator<RT> d) {
        rowDecoratorProperty().set(d);
    }

    public final Decorator<RT> getRowDecorator() {
        return rowDecoratorProperty().get();
    }

    public final ObjectProperty<Function<? super RT, Currency>> currencyFactory = new SimpleObjectProperty<Function<? super RT, Currency>>();

    public final ObjectProperty<Function<? super RT, Currency>> currencyFactoryProperty() {
        return currencyFactory;
    }

    public final Function<? super RT, Currency> getCurrencyFactory() {
        return currencyFactoryProperty().get();
    }

    public final void setCurrencyFactory(Function<? super RT, Currency> c) {
        currencyFactoryProperty().set(c);
    }

    protected ObjectProperty<Consumer<Runnable>> onInsertNewRow = new SimpleObjectProperty<Consumer<Runnable>>();

    public final ObjectProperty<Consumer<Runnable>> onInsertNewRowProperty() {
        return onInsertNewRow;
    }

    public final void setOnInsertNewRow(Consumer<Runnable> r) {
        onInsertNewRowProperty().set(r);
    }

    public final Consumer<Runnable> getOnInsertNewRow() {
        return onInsertNewRowProperty().get();
    }

    private final Label placeholderNode = new Label("No Data");

    // when the focus changes, add a row if no rows exist
    // this can be used to delay items being populated when the view is created,
    // so that they are only populated when required
    private ChangeListener<Boolean> focusListener = (observable, oldValue, newValue) -> {
        // Runs on focus loss as well as gain, but only while the items list exists and is empty.
        // oldRows is therefore always 0, and the first cell of the last row is selected only if
        // the callback actually added a row.
        if (onInsertNewRow != null) {
            if (getItems() != null && getItems().size() == 0) {
                Consumer<Runnable> r = getOnInsertNewRow();
                int oldRows = getItems().size();
                if (r != null) {
                    // The handler receives a Runnable to call once it has inserted the row, so the
                    // selection happens after the insert and not before.
                    r.accept(() -> {
                        // select first cell on new row
                        if (oldRows != getItems().size()) {
                            getSelectionModel().clearAndSelect(getItems().size() - 1,
                                    getVisibleLeafColumn(0));
                        }
                    });
                }
            }
        }
    };

    /**
     * Used for all keyboard moves; replace it for layouts where rows and columns are not the usual
     * vertical arrangement.
     */
    private TableFocusHelper focusHelper = new NullFocusHelper<>(this);

    public TableFocusHelper getFocusHelper() {
        return focusHelper;
    }

    public void setFocusHelper(TableFocusHelper focusHelper) {
        this.focusHelper = focusHelper;
    }

    /**
     * current cell editor (may be null)
     */
    public ObjectProperty<Control> editingCell = new SimpleObjectProperty<Control>();

    public MTableViewBase() {
        super();
        // One label is reused, and updatePlaceholder only changes its text, so it must be set
        // before the first update.
        setPlaceholder(placeholderNode);
        updatePlaceholder();
        getColumns().addListener((InvalidationListener) o -> updatePlaceholder());
        // An invalidation listener on the property fires when the items list is replaced, not when
        // its contents change.
        itemsProperty().addListener((InvalidationListener) o -> updatePlaceholder());
        setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY);
        // TableView only shows the placeholder with no rows, so "No records found" means a list
        // that exists but is empty.
        setTableMenuButtonVisible(true);

        // install key listeners
        setOnKeyPressed(event -> onKeyPressed(event));
        setOnKeyReleased(event -> onKeyReleased(event));
        setOnKeyTyped(event -> forwardEventToEditor(event));
        // A plain row factory with a null predicate is installed, so row decorators apply even
        // when callers never supply their own factory.
        setRowFactoryWithDecorator(t -> new TableRow<>(), null);
        // The listener field is initialised before the constructor body runs, so it is non-null
        // here.
        focusedProperty().addListener(focusListener);
    }

    public void setRowFactoryWithDecorator(Callback<TableView<RT>, TableRow<RT>> value, Predicate<RT> valid) {
        // Every row gets its own helper, attached to the row and listening to the shared
        // rowDecorator property; the predicate may be null.
        setRowFactory((final TableView<RT> t) -> {
            TableRow<RT> row = value.call(t);

            // listen for when the enabled/filter changes and update the row with the class name
            DecoratorHelper<RT> dec = new DecoratorHelper<RT>(row, rowDecoratorProperty(), valid);

            // attach the helper to the row
            DecoratorHelper.set(row, dec);
            return row;
        });
    }

    protected <T> void onEditCancel(TableColumn.CellEditEvent<RT, T> e) {
        editingCell.set(null);
    }

    protected <T> void onEditStart(TableColumn.CellEditEvent<RT, T> e) {
    }


    protected <T> void onEditCommit(TableColumn.CellEditEvent<RT, T> e) {
        // The new value is written back only when the column's observable value is writable;
        // otherwise only the editor state is cleared.
        ObservableValue<T> value = e.getTableColumn().getCellObservableValue(e.getRowValue());
        if (value instanceof WritableValue) {
            ((WritableValue<T>) value).setValue(e.getNewValue());
        }
        editingCell.set(null);
        // move focus according to the key that committed the edit
        KeyEvent key = getCommitKeyEventAndClear(MTableViewBase.this);
        if (key != null) {
            focusNextCell(key.getCode(), key.isShiftDown());
        }
        // Pulls focus back from the closed editor so later key presses reach this table's
        // handlers.
        if (!isFocused()) {
            e.getTableView().requestFocus();
        }
    }

    /**
     * Under certain circumstances, key event can be delivered to the table when the cell editor needs it,
     * so forward on the event to the cell editor if it has focus
     * normally the event will have target = editor, but if target = table
     * then forward on
     * <p>Return true if event was forwarded
     */
    private boolean forwardEventToEditor(KeyEvent event) {
        final Control editor = editingCell.get();
        if (editor != null) {
            if (event.getTarget() == editor) {
                // let editor handle the message itself
            } else {
                // consume event
                event.consume();

                final KeyEvent newEvent = event.copyFor(MTableViewBase.this, editor);
                Event.fireEvent(editor, newEvent);
            }
            // Returns true whenever an editor is active, even if the editor was the target.
            // Callers then skip their own handling, so keys typed into an editor never also move
            // table focus.
            return true;
        }
        return false;
    }

    private void onKeyPressed(KeyEvent event) {
        log.entry(event);

        if (forwardEventToEditor(event)) {
            return;
        }

        final KeyCode code = event.getCode();

        final boolean isModifierDown = event.isAltDown() || event.isControlDown() || event.isMetaDown()
                || event.isShortcutDown();
        final boolean isFunctionKey = code.isNavigationKey() || code.isModifierKey() || code.isFunctionKey();
        // DELETE and BACK_SPACE always start editing. Any other key starts editing only without
        // Alt/Ctrl/Meta/Shortcut, and only if it is not a navigation, modifier or function key,
        // TAB or ENTER.
        if (code == KeyCode.DELETE || code == KeyCode.BACK_SPACE ||
                (!isModifierDown && !isFunctionKey &&
                        code != KeyCode.TAB && code != KeyCode.ENTER)) {
            edit(getFocusModel().getFocusedCell());
            event.consume();
        }

        // Not an else of the edit branch: the navigation keys are separate codes, so a key either
        // starts an edit or moves focus. ENTER moves right here, but after a commit it moves down
        // (see focusNextCell).
        if (code == KeyCode.LEFT || (code == KeyCode.TAB && event.isShiftDown())) {
            getFocusHelper().focusLeftCell();
            event.consume();
        } else if (code == KeyCode.RIGHT || (code == KeyCode.TAB && !event.isShiftDown())
                || code == KeyCode.ENTER) {
            getFocusHelper().focusRightCell();
            event.consume();
        }
    }

    private void onKeyReleased(KeyEvent event) {

        // Releases are forwarded only while the table is editable and in cell selection mode.
        if (isEditable() && getSelectionModel().isCellSelectionEnabled()) {
            if (forwardEventToEditor(event)) {
                return;
            }

        }
    }

    public void focusCell(int row, int column) {
        getFocusHelper().focusCell(row, column);
    }

    private void focusNextCell(final KeyCode code, boolean isShiftDown) {
        // The horizontal and vertical checks are independent, but no key code matches both, so at
        // most one move happens; ENTER moves down.
        if (code == KeyCode.LEFT || (code == KeyCode.TAB && isShiftDown)) {
            getFocusHelper().focusLeftCell();
        } else if (code == KeyCode.RIGHT || (code == KeyCode.TAB && !isShiftDown)) {
            getFocusHelper().focusRightCell();
        }
        if (code == KeyCode.UP) {
            getFocusHelper().focusAboveCell();
        } else if (code == KeyCode.DOWN || code == KeyCode.ENTER) {
            getFocusHelper().focusBelowCell();
        }
    }


    protected void updatePlaceholder() {
        if (getColumns() == null) {
            setPlaceholderText("No Columns", null);
        } else if (!hasData()) {
            setPlaceholderText("Loading...", null);
        } else {
            setPlaceholderText("No records found", null);
        }
    }

    protected void setPlaceholderText(String text, Node graphic) {
        placeholderNode.setText(text);
        placeholderNode.setGraphic(graphic);
    }

    protected boolean hasData() {
        return getItems() != null;
    }

    /**
     * Get last visible column
     */
    protected TableColumn<RT, ?> getLastVisibleColumn() {
        ObservableList<TableColumn<RT, ?>> cols = getVisibleLeafColumns();
        // Requires at least one visible leaf column; with none, the index is -1 and get() throws.
        return cols.get(cols.size() - 1);
    }


    /**
     * Create sequence of row decorators. Use this method if you don't want this row decorator to override the existing.
     */
    public void addRowDecorator(Decorator<RT> rowDecorator) {
        // The new decorator is placed first and the current one second, so both apply and neither
        // replaces the other.
        setRowDecorator(Decorator.seq(rowDecorator, getRowDecorator()));
    }

    /**
     * wrap the row factory in op so you can modify the row. You need to call this method after
     * the row factory has been set, otherwise there will be no row factory to wrap.
     */
    public void wrapRowFactory(final UnaryOperator<TableRow<RT>> op) {
        // The factory is captured now; a later setRowFactory or setRowFactoryWithDecorator
        // replaces this wrapper, so wrap last.
        final Callback<TableView<RT>, TableRow<RT>> factory = getRowFactory();
        if (factory != null) {
            setRowFactory(t -> op.apply(factory.call(t)));
        }
    }

    // Editing code

    /**
     * Only starts editing the given cell when the item of the row is not null; otherwise editing is cancelled.
     */
    @Override
    public void edit(int row, TableColumn<RT, ?> column) {
        log.entry(row, column);
        // (-1, null) is passed through unchanged to cancel editing. Any other row must be a valid
        // index into a non-null items list, or get() throws. A null row item cancels editing
        // instead of editing an empty row.
        if (row == -1 && column == null) {
            super.edit(row, column);
        } else {
            RT r = getItems().get(row);
            if (r != null) {
                log.trace("Calling super edit");
                super.edit(row, column);
            } else {
                log.trace("Calling super edit with (-1,null)");
                super.edit(-1, null);
            }
        }
    }

    public void edit(TablePosition pos) {
        edit(pos.getRow(), pos.getTableColumn());
    }

    /**
     * Set columns. See getColumn();
     */
    @SafeVarargs
    public final void setColumns(TableColumn<RT, ?>... columns) {
        // Replaces every existing column, whereas addColumns appends.
        getColumns().setAll(columns);
    }

    @SafeVarargs
    public final void addColumns(TableColumn<RT, ?>... columns) {
        getColumns().addAll(columns);
    }

    /**
     * Get column using Id
     */
    public TableColumn<RT, ?> getColumn(String id) {
        // Searches only top-level columns, and the first id match wins. id must be non-null;
        // columns without an id never match.
        for (TableColumn<RT, ?> c : getColumns()) {
            if (id.equals(c.getId())) {
                return c;
            }
        }
        return null;
    }

    protected <ColumnType> TableColumnBuilder<RT, ColumnType> createColumnBuilder() {
        // The raw casts route each column's edit events to the typed hooks of this table, which
        // subclasses can override.
        return new TableColumnBuilder<>(
                e -> onEditStart((TableColumn.CellEditEvent) e),
                e -> onEditCommit((TableColumn.CellEditEvent) e),
                e -> onEditCancel((TableColumn.CellEditEvent) e));
    }

    // TableColumn Factory

    /**
     * Column with default cellValueFactory for this grid. The column has a builder
     * which allows the cellFactory to be set.
     */
    public <ColumnType> TableColumnBuilder<RT, ColumnType> column(Callback<TableColumn.CellDataFeatures<RT, ColumnType>,
            ObservableValue<ColumnType>> factory) {
        TableColumnBuilder<RT, ColumnType> cb = createColumnBuilder();
        // A null factory leaves the builder's value factory untouched.
        if (factory != null) {
            cb.valueFactory(factory);
        }
        return cb;
    }

    /**
     * Default column value factory (may be null).
     * Use this method to supply a custom cell value factory - for example MTableRow::getProperty
     */
    public <A> Callback<TableColumn.CellDataFeatures<RT, A>,
            ObservableValue<A>> createDefaultCellValueFactory() {
        // Always null here, so the builders below rely on a subclass override to get a value
        // factory.
        return null;
    }

    /**
     * Column with default cellValueFactory or no cellValueFactory for this grid, and with supplied cell factory - use
     * to display images (for example)
     */
    public <T> TableColumnBuilder<RT, T> columnWithCellFactory(Callback<TableColumn<RT, T>, TableCell<RT, T>>
                                                                       cellFactory) {
        Callback<TableColumn.CellDataFeatures<RT, T>, ObservableValue<T>> factory = createDefaultCellValueFactory();
        TableColumnBuilder<RT, T> cb = column(factory);
        cb.cellFactory(cellFactory);
        return cb;
    }

    /**
     * Column with default cell factory and default cell value factory for this grid, using String type
     */
    public TableColumnBuilder<RT, String> column() {
        Callback<TableColumn.CellDataFeatures<RT, String>, ObservableValue<String>> factory =
                createDefaultCellValueFactory();
        TableColumnBuilder<RT, String> cb = column(factory);
        cb.cellFactory(forTableColumn(new DefaultStringConverter()));
        return cb;
    }

    /**
     * Column with check boxes, default cell factory and default cell value factory for this grid
     */
    public TableColumnBuilder<RT, Boolean> columnCheckBox() {
        Callback<TableColumn.CellDataFeatures<RT, Boolean>, ObservableValue<Boolean>> factory =
                createDefaultCellValueFactory();
        TableColumnBuilder<RT, Boolean> cb = createColumnBuilder();
        cb.valueFactory(factory);
        cb.width(4);
        cb.cellFactory(CheckBoxTableCell.forTableColumn(cb.column));
        return cb;
    }


    /**
     * Column with default cellValueFactory for this grid with string converter
     */
    public <ColumnType> TableColumnBuilder<RT, ColumnType> column(StringConverter<ColumnType> conv) {
        Callback<TableColumn.CellDataFeatures<RT, ColumnType>, ObservableValue<ColumnType>> factory =
                createDefaultCellValueFactory();
        TableColumnBuilder<RT, ColumnType> cb = createColumnBuilder();
        cb.cellFactory(forTableColumn(conv));
        cb.valueFactory(factory);
        TableColumnBuilder.setDefaultSize(conv, cb);
        return cb;
    }

    /**
     * Column with default cellValueFactory for this grid with string converter and autofill
     */
    public <ColumnType> TableColumnBuilder<RT, ColumnType> column(StringConverter<ColumnType> conv,
                                                                  AutoFill<?> fill) {
        Callback<TableColumn.CellDataFeatures<RT, ColumnType>, ObservableValue<ColumnType>> factory =
                createDefaultCellValueFactory();
        TableColumnBuilder<RT, ColumnType> cb = createColumnBuilder();
        cb.cellFactory(forTableColumn(conv, fill));
        cb.valueFactory(factory);
        TableColumnBuilder.setDefaultSize(conv, cb);
        return cb;
    }

    /**
     * Column with default cellValueFactory for this grid with String converter
     */
    public TableColumnBuilder<RT, String> column(AutoFill<?> fill) {
        Callback<TableColumn.CellDataFeatures<RT, String>, ObservableValue<String>> factory =
                createDefaultCellValueFactory();
        TableColumnBuilder<RT, String> cb = createColumnBuilder();
        cb.cellFactory(forTableColumn(fill));
        cb.valueFactory(factory);
        return cb;
    }

    /**
     * Column with default cellValueFactory for this grid with map value, strings converter will be used
     */
    public <ColumnType> TableColumnBuilder<RT, ColumnType> column(
            BiMap<ColumnType, String> values) {
        StringConverter<ColumnType> conv;
        conv = new MapConverter<>(values);
        // The map supplies both the converter and, through its key set, the values offered for the
        // cell.
        return column(conv, values.keySet());
    }

    /**
     * Column with default cell factory and auto fill built in which uses the supplied list autofill string converter will be used
     */

    public <ColumnType> TableColumnBuilder<RT, ColumnType> column(ObservableList<ColumnType> values) {
        Callback<TableColumn.CellDataFeatures<RT, ColumnType>, ObservableValue<ColumnType>> factory =
                createDefaultCellValueFactory();
        TableColumnBuilder<RT, ColumnType> cb = createColumnBuilder();
        cb.cellValues(values).valueFactory(factory);
        return cb;
    }


    /**
     * Column with default cell factory and auto fill will convert all values using conv and use supplied list to auto fill
     */
    public <ColumnType> TableColumnBuilder<RT, ColumnType> column(StringConverter<ColumnType> conv,
                                                                  ObservableList<ColumnType> values) {
        Callback<TableColumn.CellDataFeatures<RT, ColumnType>, ObservableValue<ColumnType>> factory =
                createDefaultCellValueFactory();
        TableColumnBuilder<RT, ColumnType> cb = createColumnBuilder();
        return cb.cellValues(conv, values).valueFactory(factory);
    }

    // Cell Factory

    /**
     * Generate a cell factory with a text field editor
     * @param converter converts between the cell value and its text
     */
    public <S extends RT, T>
    Callback<TableColumn<S, T>, TableCell<S, T>> forTableColumn(final StringConverter<T> converter) {
        return column -> {
            MTextFieldTableCellNoFocus<S, T> cell = new MTextFieldTableCellNoFocus<>(converter);
            // The currency factory is read once, when the cell is created, so a later
            // setCurrencyFactory affects only cells created afterwards.
            TableCellUtils.bindCurrency(cell, getCurrencyFactory());
            return cell;
        };
    }


    /**
     * Generate a cell factory with an autofill
     *
     * @param fill        the AutoFill
     * @param converter converts between the cell value and its text
     */
    public <S extends RT, T>
    Callback<TableColumn<S, T>, TableCell<S, T>> forTableColumn(final StringConverter<T> converter, final AutoFill<?> fill) {
        return column -> {
            MTextFieldTableCellNoFocus<S, T> cell = new MTextFieldTableCellNoFocus<>(converter, fill);
            // Same as above: the currency factory is fixed at cell creation.
            TableCellUtils.bindCurrency(cell, getCurrencyFactory());
            return cell;
        };
    }

    /**
     * Generate a cell factory with string converter and autofill:
     *
     * @param fill        the AutoFill
     */
    public <S extends RT> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn(final AutoFill<?> fill) {
        return column -> {
            MTextFieldTableCellNoFocus<S, String> cell = new MTextFieldTableCellNoFocus<>(new DefaultStringConverter(),
                    fill);
            // Same as above: the currency factory is fixed at cell creation.
            TableCellUtils.bindCurrency(cell, getCurrencyFactory());
            return cell;
        };
    }

    /**
     * private key event for commit key
     */
    public static void setCommitKeyEvent(Node n, KeyEvent key) {
        // Stored in the node's properties map and overwritten by the next key, so only the most
        // recent commit key survives.
        n.getProperties().put("tableviewbase-commit-keycode", key);
    }

    public static KeyEvent getCommitKeyEventAndClear(Node n) {
        // Returns null when no key was stored.
        return (KeyEvent) n.getProperties().remove("tableviewbase-commit-keycode");
    }

    /**
     * Default focus helper - for regular vertical tables.
     */
    private static class NullFocusHelper<T> implements TableFocusHelper {
        TableView<T> table;

        public NullFocusHelper(TableView<T> table) {
            this.table = table;
        }

        @Override
        public void focusCell(int row, int column) {
            // column indexes top-level getColumns(), not the visible leaf columns.
            table.getFocusModel().focus(row, table.getColumns().get(column));
            // The selection is reset to the focused cell so that selection follows keyboard focus;
            // every move below does the same.
            table.getSelectionModel().clearAndSelect(table.getFocusModel().getFocusedIndex(), table.getFocusModel().getFocusedCell().getTableColumn());
        }

        @Override
        public void focusLeftCell() {
            table.getFocusModel().focusLeftCell();
            table.getSelectionModel().clearAndSelect(table.getFocusModel().getFocusedIndex(), table.getFocusModel().getFocusedCell().getTableColumn());
        }

        @Override
        public void focusRightCell() {
            table.getFocusModel().focusRightCell();
            table.getSelectionModel().clearAndSelect(table.getFocusModel().getFocusedIndex(), table.getFocusModel().getFocusedCell().getTableColumn());
        }

        @Override
        public void focusAboveCell() {
            table.getFocusModel().focusAboveCell();
            table.getSelectionModel().clearAndSelect(table.getFocusModel().getFocusedIndex(), table.getFocusModel().getFocusedCell().getTableColumn());
        }

        @Override
        public void focusBelowCell() {
            table.getFocusModel().focusBelowCell();
            table.getSelectionModel().clearAndSelect(table.getFocusModel().getFocusedIndex(), table.getFocusModel().getFocusedCell().getTableColumn());
        }
    }
}
