/*
 * Builds a search bar of a column choice, an operator choice and one or two text fields, turning
 * each search into a RowCriterion held in a private list. The published filter is rebuilt on every
 * change as that list followed by the non-null current values of the projector observables
 * registered through addProjector. Enter runs doSearch, which replaces the private criteria, or
 * with the shortcut key held appends to them. createRowCriterion passes both text fields through
 * the valueParser property, so a parser must be set before any search with non-empty text.
 * createPredicate turns a snapshot of the filter into a Predicate over rows, reading each column
 * through a caller-supplied extractor.
 */
package uk.wellarix.mediamagic.fx.table;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Pair;

import uk.wellarix.mediamagic.core.data.RowCriterion;
import uk.wellarix.mediamagic.core.sql.SQLUtils;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.fx.converters.ToStringConverter;
import uk.wellarix.mediamagic.util.MCollections2;

public class ProjectPanelBase extends HBox {

    /**
     * Display labels in enum order, the same strings searchOpToString returns.
     */
    static public final String[] SEARCH_OPS = new String[]{"Starts with", "Ends With", "Contains", "Before (<=)", "After (>=)", "Between", "Equals"};
    public SearchOp defaultOp;
    public String defaultColumn;
    /**
     * Column key of the last successful search; updateDefaultColumn prefers it over defaultColumn.
     */
    public String lastColumn = null;
    /**
     * Each pair holds the column key used in criteria and the label shown in the choice box.
     */
    private final ListProperty<Pair<String, String>> columns = new SimpleListProperty<>(FXCollections.observableArrayList());

    public final ListProperty<Pair<String, String>> columnsProperty() {
        return this.columns;
    }

    public final ObservableList<Pair<String, String>> getColumns() {
        return columnsProperty().get();
    }

    public final void setColumns(final ObservableList<Pair<String, String>> columns) {
        this.columnsProperty().set(columns);
    }

    //helpers
    private final ListProperty<RowCriterion<?>> myFilter = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * The extractor makes the list report a change whenever any projector's value changes, not
     * only on add or remove, so the filter is rebuilt then too.
     */
    protected ObservableList<ObservableValue<RowCriterion<?>>> subConstraints = FXCollections.observableArrayList(e -> new Observable[]{e});

    //the generated filter
    private final ListProperty<RowCriterion<?>> filter = new SimpleListProperty<>(FXCollections.observableArrayList());

    public final ListProperty<RowCriterion<?>> filterProperty() {
        return this.filter;
    }

    public final ObservableList<RowCriterion<?>> getFilter() {
        return filterProperty().get();
    }

    public final void setFilter(final ObservableList<RowCriterion<?>> filter) {
        this.filterProperty().set(filter);
    }

    /**
     * Turns the typed text and the column key into the value given to comparison criteria.
     */
    private final ObjectProperty<BiFunction<String, String, Object>> valueParser = new SimpleObjectProperty<>();

    public final ObjectProperty<BiFunction<String, String, Object>> valueParserProperty() {
        return this.valueParser;
    }

    public final BiFunction<String, String, Object> getValueParser() {
        return valueParserProperty().get();
    }

    public final void setValueParser(final BiFunction<String, String, Object> value) {
        valueParserProperty().set(value);
    }

    protected ChoiceBox<Pair<String, String>> searchColumns = new ChoiceBox<>();
    protected ChoiceBox<SearchOp> searchOperator = new ChoiceBox<>();
    protected TextField searchBox = new TextField();
    protected TextField searchBox2 = new TextField();

    public ProjectPanelBase() {
        super(5.0);
        getChildren().addAll(searchColumns, searchOperator, searchBox, searchBox2);
        // Moves focus to the search box whenever the panel becomes enabled.
        disabledProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                searchBox.requestFocus();
            }
        });
        setPadding(new Insets(10.0));

        searchOperator.setConverter(ToStringConverter.of(ProjectPanelBase::searchOpToString));

        // Enter searches (compound with the shortcut key). Shortcut+Left/Right steps through
        // columns, skipped when none are listed. Shortcut+Up/Down steps through operators.
        searchBox.setOnKeyReleased(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                doSearch(e.isShortcutDown());
                e.consume();
            } else if (e.isShortcutDown()) {
                if (e.getCode() == KeyCode.LEFT) {
                    if (hasColumns()) {
                        searchColumns.getSelectionModel().selectPrevious();
                    }
                    e.consume();
                } else if (e.getCode() == KeyCode.RIGHT) {
                    if (hasColumns()) {
                        searchColumns.getSelectionModel().selectNext();
                    }
                    e.consume();
                }
                // A separate if, so the operator keys are checked even after the column keys were.
                if (e.getCode() == KeyCode.UP) {
                    searchOperator.getSelectionModel().selectPrevious();
                    e.consume();
                } else if (e.getCode() == KeyCode.DOWN) {
                    searchOperator.getSelectionModel().selectNext();
                    e.consume();
                }
            }
        });
        searchOperator.setItems(FXCollections.observableArrayList(SearchOp.values()));
        // Starts on StartsWith, the first constant.
        searchOperator.getSelectionModel().selectFirst();

        // Both the private criteria and the projector list feed the same rebuild.
        myFilter.addListener((ListChangeListener) this::onInternalFilterChanged);
        subConstraints.addListener((ListChangeListener) this::onInternalFilterChanged);

        HBox.setHgrow(searchBox, Priority.ALWAYS);
        HBox.setHgrow(searchBox2, Priority.ALWAYS);
        // The second box appears only for Between, and because managed follows visible it then
        // takes no layout space.
        searchBox2.visibleProperty().bind(searchOperator.valueProperty().isEqualTo(SearchOp.Between));
        searchBox2.managedProperty().bind(searchBox2.visibleProperty());

        searchColumns.setConverter(new ToStringConverter<>(Pair::getValue));
        searchColumns.itemsProperty().bind(columns);
        // Deferred with runLater so the defaults are applied after the new items are in place.
        searchColumns.itemsProperty().addListener((o) -> Platform.runLater(() -> updateDefaultColumn()));

        managedProperty().bind(visibleProperty());
    }

    public void onInternalFilterChanged(ListChangeListener.Change<?> change) {
        // Own criteria come first, then projector values in registration order with nulls skipped;
        // setAll replaces the whole filter list in one step.
        ArrayList<RowCriterion<?>> list = new ArrayList<>();
        list.addAll(myFilter);
        subConstraints.stream().map(ObservableValue::getValue).filter(x -> x != null)
                .forEach(list::add);
        filterProperty().setAll(list);
    }

    public void addProjector(ObservableValue<RowCriterion<?>> projector) {
        subConstraints.add(projector);
    }

    public final TextField getSearchBox() {
        return searchBox;
    }

    public void setDefaultOp(String op) {
        // The text is mapped by stringTosearchOp: null or empty gives null and leaves the current
        // choice, and an unknown label gives StartsWith.
        defaultOp = stringTosearchOp(op);
        updateDefaultOp();
    }

    public void setDefaultColumn(String column) {
        // Normalised to match column keys, for example "Release Date" becomes "release_date"; the
        // argument must not be null.
        defaultColumn = column.toLowerCase().replaceAll(" ", "_");
        updateDefaultColumn();
    }

    public void updateDefaultOp() {
        // Applies the default only when it is one of the listed operators, and falls back to the
        // first operator if nothing is selected.
        if (defaultOp != null && searchOperator.getItems().contains(defaultOp)) {
            searchOperator.getSelectionModel().select(defaultOp);
        }
        if (searchOperator.getSelectionModel().isEmpty()) {
            searchOperator.getSelectionModel().selectFirst();
        }
    }

    private boolean hasColumns() {
        return searchColumns.getItems() != null && searchColumns.getItems().size() > 0;
    }

    public void updateDefaultColumn() {
        // Makes sure some column is selected first, then overrides it with lastColumn or, failing
        // that, defaultColumn when a pair with that key is listed.
        if (searchColumns.getItems().size() > 0 && searchColumns.getValue() == null) {
            searchColumns.getSelectionModel().selectFirst();
        }
        if (Strings.isNotEmpty(lastColumn)) {
            MCollections2.findFirst(searchColumns.getItems(), c -> lastColumn.equals(c.getKey()))
                    .ifPresent(c -> searchColumns.getSelectionModel().select(c));
        } else if (Strings.isNotEmpty(defaultColumn)) {
            MCollections2.findFirst(searchColumns.getItems(), c -> defaultColumn.equals(c.getKey()))
                    .ifPresent(c -> searchColumns.getSelectionModel().select(c));
        }
    }

    @Override
    public void requestFocus() {
        searchBox.requestFocus();
    }

    protected ChoiceBox<Pair<String, String>> getColumnsField() {
        return searchColumns;
    }

    protected ChoiceBox<SearchOp> getOperatorsField() {
        return searchOperator;
    }

    public String getSelectedColumn() {
        // Returns the key of the selected pair, not its label, or null with no selection.
        Pair<String, String> c = searchColumns.getSelectionModel().getSelectedItem();
        return c == null ? null : c.getKey();
    }

    public SearchOp getSelectedOperator() {
        return searchOperator.getValue();
    }

    /**
     *
     * @param compound - true adds this search to the current filters.
     * If false, the search will reset all previous filters
     */
    public void doSearch(boolean compound) {
        String searchStr = searchBox.getText();
        Pair<String, String> col = searchColumns.getSelectionModel().getSelectedItem();
        // With no column selected the search does nothing, not even clearing.
        if (col == null) {
            return;
        }
        String colName = col.getKey();
        // Index 5 is Between in the enum order the items were set from.
        if (searchOperator.getSelectionModel().getSelectedIndex() == 5) {
            searchBox2.setEditable(true);
        } else {
            searchBox2.setEditable(false);
        }
        // Empty text means "no constraint": a plain search clears all criteria, a compound one
        // changes nothing.
        if (searchStr.length() == 0) {
            addConstraint(null, compound);

        } else {
            String searchStr2 = searchBox2.getText();
            SearchOp searchTypeValue = searchOperator.getSelectionModel().getSelectedItem();
            if (searchStr.length() <= 0) {
                addConstraint(null, false);
                return;
            }
            // Between with an empty second box is treated like empty text.
            if (searchTypeValue == SearchOp.Between && searchStr2.length() <= 0) {
                addConstraint(null, compound);
                return;
            }

            RowCriterion<?> constraint = createRowCriterion(searchTypeValue, colName);

            addConstraint(constraint, compound);
        }
        // Selects the text so the next typing replaces it, and remembers the column for
        // updateDefaultColumn.
        searchBox.selectAll();
        lastColumn = colName;
    }

    /**
     * The three text operators use the raw text. The comparison operators use parsed values, for
     * example After on "year" with "2000" gives After("year", parser("2000", "year")). Both boxes
     * are parsed for every operator, even when the second is hidden.
     */
    protected RowCriterion<?> createRowCriterion(SearchOp searchTypeValue, final String colName) {
        String searchStr = searchBox.getText();
        String searchStr2 = searchBox2.getText();

        Object search = getValueParser().apply(searchStr, colName);
        Object search2 = getValueParser().apply(searchStr2, colName);

        RowCriterion<?> o = null;
        switch (searchTypeValue) {
            case StartsWith:
                o = new RowCriterion.BeginsWith(colName, searchStr);
                break;
            case EndsWith:
                o = new RowCriterion.EndsWith(colName, searchStr);
                break;
            case Contains:
                o = new RowCriterion.Contains(colName, searchStr);
                break;
            case Before:
                o = new RowCriterion.Before(colName, search);
                break;
            case After:
                o = new RowCriterion.After(colName, search);
                break;
            case Between:
                o = new RowCriterion.Between(colName, search, search2);
                break;
            case Equals:
                o = new RowCriterion.Equals(colName, search);
                break;
        }
        return o;
    }

    protected void addConstraint(RowCriterion<?> constraint, boolean compound) {
        // A plain search with null clears the list and with a criterion replaces the list with it.
        // A compound search appends a criterion and ignores null. Each change triggers the filter
        // rebuild.
        if (!compound) {
            if (constraint == null) {
                myFilter.clear();
            } else {
                myFilter.setAll(constraint);
            }
        } else if (constraint != null) {
            myFilter.addAll(constraint);
        }
    }

    /**
     * The constant order must stay aligned with SEARCH_OPS, the index check in doSearch and the
     * selectFirst default.
     */
    public static enum SearchOp {
        StartsWith,
        EndsWith,
        Contains,
        Before,
        After,
        Between,
        Equals;
    }

    public static String searchOpToString(SearchOp op) {
        // A null op makes the switch throw NullPointerException; the default branch only covers
        // constants added later.
        switch (op) {
            case StartsWith:
                return "Starts with";
            case EndsWith:
                return "Ends With";
            case Contains:
                return "Contains";
            case Before:
                return "Before (<=)";
            case After:
                return "After (>=)";
            case Between:
                return "Between";
            case Equals:
                return "Equals";
            default:
                return op.toString();
        }
    }

    public static SearchOp stringTosearchOp(String op) {
        // Matching is exact and case-sensitive, and it also takes the short forms "Before" and
        // "After". Any other text, such as "Starts With" or "ends with", falls back to StartsWith.
        if ((op == null) || (op.length() == 0)) {
            return null;
        }
        switch (op) {
            case "Starts with":
                return SearchOp.StartsWith;
            case "Ends With":
                return SearchOp.EndsWith;
            case "Contains":
                return SearchOp.Contains;
            case "Before (<=)":
                return SearchOp.Before;
            case "Before":
                return SearchOp.Before;
            case "After (>=)":
                return SearchOp.After;
            case "After":
                return SearchOp.After;
            case "Between":
                return SearchOp.Between;
            case "Equals":
                return SearchOp.Equals;
            default:
                return SearchOp.StartsWith;
        }
    }

    public static Pair<String, String> toPair(TableColumnBase<?, ?> col) {
        // Uses the column id as the key and its header text as the label.
        return new Pair<>(col.getId(), col.getText());
    }

    public static Pair<String, String> toPair(String col) {
        // Keeps the raw name as the key and shows the label SQLUtils.decorateColumnName derives
        // from it.
        return new Pair<>(col, SQLUtils.decorateColumnName(col));
    }

    public <T> Predicate<T> createPredicate(BiFunction<T, String, Object> extractor) {
        // Copies the filter now, so later filter changes do not affect the returned predicate.
        List<RowCriterion<?>> filter = new ArrayList<>(getFilter());

        return (T v) -> {
            // With no criteria every row passes.
            if (filter.size() == 0) {
                return true;
            }
            // Every criterion must match. The extractor supplies the row's value for the
            // criterion's column, which is tested as its toString() form, or null when the value
            // is null.
            return filter.stream().allMatch(test -> {
                Object o = extractor.apply(v, test.getColumnName());
                return test.matches(o == null ? null : o.toString());
            });
        };
    }

}
