/*
 * Wraps a JavaFX TreeTableView with a table menu button, constrained column resizing, decorated
 * rows and a family of column-builder helpers. Every row comes from rowFactory, which gives the
 * row a DecoratorHelper tied to the shared rowDecorator property and keeps its leaf and root
 * pseudo classes in step with the item it shows. The column overloads all start from
 * createColumnBuilder, whose edit-commit handler is onEditCommit. Most of them read cell values
 * through createCellValueFactory, which reads a JavaBean property named by the column id.
 */
package uk.wellarix.mediamagic.fx.table;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.adapter.ReadOnlyJavaBeanObjectPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

import uk.wellarix.mediamagic.core.utils.Exceptions;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.fx.converters.MapConverter;
import uk.wellarix.mediamagic.fx.misc.BiMap;
import uk.wellarix.mediamagic.fxcommon.ObservableConstant;

public class MTreeTableViewBase<T> extends TreeTableView<T> {

    /**
     * CSS pseudo classes for rows: rowFactory switches leafClass and rootClass on each row as its
     * item changes.
     */
    static public final PseudoClass leafClass = PseudoClass.getPseudoClass("leaf");
    static public final PseudoClass rootClass = PseudoClass.getPseudoClass("root");
    static public final PseudoClass deletedClass = PseudoClass.getPseudoClass("deleted");

    /**
     * Shared by every row: each row's DecoratorHelper is handed this property object itself rather
     * than its current value.
     */
    protected ObjectProperty<Decorator<T>> rowDecorator = new SimpleObjectProperty<>();

    final public ObjectProperty<Decorator<T>> rowDecoratorProperty() {
        return this.rowDecorator;
    }

    final public Decorator<T> getRowDecorator() {
        return rowDecoratorProperty().get();
    }

    final public void setRowDecorator(Decorator<T> value) {
        rowDecoratorProperty().set(value);
    }

    public MTreeTableViewBase() {
        this(null);
    }

    /**
     * The root may be null, as the no-argument constructor passes.
     */
    public MTreeTableViewBase(TreeItem<T> root) {
        super(root);
        setTableMenuButtonVisible(true);

        // The lambda calls the rowFactory method, so a subclass override of rowFactory is used for
        // every row.
        setRowFactory(table -> rowFactory(table));
        setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY);

    }

    public void addRowDecorator(Decorator<T> deco) {
        // The new decorator and the current one, which is null before any decorator is set, are
        // passed to Decorator.seq and the result replaces the property value.
        this.setRowDecorator(Decorator.seq(deco, getRowDecorator()));
    }

    protected <C> void onEditCommit(TreeTableColumn.CellEditEvent<T, C> e) {
        // Looks up the observable value the column shows for the edited row's item.
        ObservableValue<C> value = e.getTableColumn().getCellObservableValue(e.getRowValue());
        // Only values implementing WritableValue take the new value; any other value is left
        // unchanged, but focus is still pulled back.
        if (value instanceof WritableValue) {
            ((WritableValue<C>) value).setValue(e.getNewValue());
        }
        if (!isFocused()) {
            requestFocus();
        }
    }

    public TreeTableColumn<T, ?> getColumn(String name) {
        // Matches only top-level columns by id and returns the first match, or null when none
        // matches.
        return getColumns().stream()
                .filter(c -> Strings.equals(name, c.getId()))
                .findFirst().orElse(null);
    }

    @SafeVarargs
    final public void setColumns(TreeTableColumn<T, ?>... columns) {
        getColumns().setAll(columns);
    }

    @SafeVarargs
    final public void addColumns(TreeTableColumn<T, ?>... columns) {
        getColumns().addAll(columns);
    }

    public TreeTableRow<T> rowFactory(TreeTableView<T> in) {
        TreeTableRow<T> row = new TreeTableRow<>();
        DecoratorHelper<T> helper = new DecoratorHelper<>(row, rowDecoratorProperty(), ObservableConstant.TRUE);
        DecoratorHelper.set(row, helper);

        row.treeItemProperty().addListener(
                (ChangeListener<TreeItem<T>>) (observable, oldItem, newItem) -> {
                    // A row with no item never gets :leaf.
                    row.pseudoClassStateChanged(leafClass, newItem != null && newItem.isLeaf());
                    // Compared by identity, so when the table has no root a row with no item also
                    // gets :root, since both are null. The flag is only recomputed when the row's
                    // item changes.
                    row.pseudoClassStateChanged(rootClass, newItem == getRoot());
                });
        return row;
    }

    /**
     * Sets the value factory only; the caller chooses the cell factory.
     */
    public <ColumnType> TreeTableColumnBuilder<T, ColumnType> column(Callback<TreeTableColumn.CellDataFeatures<T, ColumnType>, ObservableValue<ColumnType>> factory) {
        TreeTableColumnBuilder<T, ColumnType> cb = createColumnBuilder();
        cb.valueFactory(factory);
        return cb;
    }

    /**
     * String column whose value is the bean property named by the column id, edited in a text
     * field.
     */
    public TreeTableColumnBuilder<T, String> column() {
        Callback<TreeTableColumn.CellDataFeatures<T, String>, ObservableValue<String>> factory = createCellValueFactory();
        TreeTableColumnBuilder<T, String> cb = column(factory);
        cb.cellFactory(TextFieldTreeTableCell.forTreeTableColumn(new DefaultStringConverter()));
        return cb;
    }

    public TreeTableColumnBuilder<T, Boolean> columnCheckBox() {
        Callback<TreeTableColumn.CellDataFeatures<T, Boolean>, ObservableValue<Boolean>> factory = createCellValueFactory();
        TreeTableColumnBuilder<T, Boolean> cb = createColumnBuilder();
        cb.valueFactory(factory);

        cb.width(4);
        // Passes the column under construction so the check box cells bind to that column's
        // values.
        cb.cellFactory(CheckBoxTreeTableCell.forTreeTableColumn(cb.getColumn()));
        return cb;
    }

    public <ColumnType> TreeTableColumnBuilder<T, ColumnType> column(StringConverter<ColumnType> conv) {
        Callback<TreeTableColumn.CellDataFeatures<T, ColumnType>, ObservableValue<ColumnType>> factory = createCellValueFactory();
        TreeTableColumnBuilder<T, ColumnType> cb = createColumnBuilder();
        cb.cellFactory(TextFieldTreeTableCell.forTreeTableColumn(conv));
        cb.valueFactory(factory);
        // Runs after both factories are set, handing the converter to the builder's default
        // sizing.
        TreeTableColumnBuilder.setDefaultSize(conv, cb);
        return cb;
    }

    public <ColumnType> TreeTableColumnBuilder<T, ColumnType> column(BiMap<ColumnType, String> values) {
        // Turns the map into a converter and offers its keys as the selectable values.
        StringConverter<ColumnType> conv = new MapConverter<>(values);
        return column(conv, values.keySet());
    }

    public <ColumnType> TreeTableColumnBuilder<T, ColumnType> column(ObservableList<ColumnType> values) {
        Callback<TreeTableColumn.CellDataFeatures<T, ColumnType>, ObservableValue<ColumnType>> factory = createCellValueFactory();
        TreeTableColumnBuilder<T, ColumnType> cb = createColumnBuilder();
        cb.cellValues(values).valueFactory(factory);
        return cb;
    }

    public <ColumnType> TreeTableColumnBuilder<T, ColumnType> column(StringConverter<ColumnType> conv, ObservableList<ColumnType> values) {
        Callback<TreeTableColumn.CellDataFeatures<T, ColumnType>, ObservableValue<ColumnType>> factory = createCellValueFactory();
        TreeTableColumnBuilder<T, ColumnType> cb = createColumnBuilder();
        return cb.cellValues(conv, values).valueFactory(factory);
    }

    protected <ColumnType> TreeTableColumnBuilder<T, ColumnType> createColumnBuilder() {
        // Every builder commits edits through onEditCommit, so overriding that method changes
        // commit handling for all columns made here.
        return new TreeTableColumnBuilder<>(event -> onEditCommit(event));
    }

    /**
     * Returns null for an empty row or a tree item with no value. Otherwise it builds a new
     * read-only JavaBean adapter on each call. The column id must name a bean property, for
     * example id "title" with a getTitle() getter. A missing getter raises NoSuchMethodException,
     * which is rethrown unchecked with the bean class and the id.
     */
    public <A> Callback<TreeTableColumn.CellDataFeatures<T, A>, ObservableValue<A>> createCellValueFactory() {
        return param -> {
            if (param.getValue() == null) {
                return null;
            }
            if (param.getValue().getValue() == null) {
                return null;
            }
            T bean = param.getValue().getValue();
            try {
                return ReadOnlyJavaBeanObjectPropertyBuilder.<A>create().bean(bean).name(param.getTreeTableColumn().getId()).build();
            } catch (NoSuchMethodException e) {
                throw Exceptions.asRuntimeException("While creating property for bean " + bean.getClass().getName() + ": " + param.getTreeTableColumn().getId(), e);
            }

        };
    }
}
