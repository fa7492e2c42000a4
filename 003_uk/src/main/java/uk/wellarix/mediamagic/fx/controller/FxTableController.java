/*
 * Shows a list of items in a table, next to a project panel that filters it, inside a chooser
 * container. Items set through the items property pass through a filtered list and then a sorted
 * list whose comparator follows the table's sort order, and the table shows the sorted list.
 * Filter changes in the panel and calls to setListFilter both replace the predicate on that one
 * filtered list, so the last one to run decides which rows are shown.
 */
package uk.wellarix.mediamagic.fx.controller;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableColumn;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.core.data.RowCriterion;
import uk.wellarix.mediamagic.fx.binding.ListContentBinding;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.FlowLifeCycle;
import uk.wellarix.mediamagic.fx.flow.actions.Command;
import uk.wellarix.mediamagic.fx.flow.actions.CommandProvider;
import uk.wellarix.mediamagic.fx.misc.BiMap;
import uk.wellarix.mediamagic.fx.table.MTableViewBase;
import uk.wellarix.mediamagic.fx.table.ProjectPanelBase;
import uk.wellarix.mediamagic.fx.table.TableColumnBuilder;
import uk.wellarix.mediamagic.core.utils.Introspect;

@Introspect
public class FxTableController<D> extends ChooserBase<D> implements CommandProvider, FlowLifeCycle {
	/**
	 * Starts null; addLifeCycle chains each added life cycle onto it through FlowLifeCycle.seq.
	 */
	FlowLifeCycle lifeCycle = null;
	
	@Command
	private final MTableViewBase<D> tableView = new MTableViewBase<>();

	private final FilteredList<D> filteredList;
	private final SortedList<D> sortedList;
	private final ProjectPanelBase projectPanel;
	
	private final ListProperty<D> items = new SimpleListProperty<>();
	public final ListProperty<D> itemsProperty() {return items;}
	public final ObservableList<D> getItems() { return itemsProperty().get(); }
	public final void setItems(ObservableList<D> items) { itemsProperty().set(items); }
	
	public final MTableViewBase<D> getTable() {
		return tableView;
	}
	
	public FxTableController() {
		this((String)null);
	}
	public FxTableController(String saveSettingsUID) {
		super(saveSettingsUID, x -> new FlowLifeCycle.Null());
		// The filtered list wraps the items property itself, so a new list set through setItems
		// flows through without rebuilding this chain.
		filteredList = new FilteredList<>(items);

		sortedList = new SortedList<>(filteredList);
		// With the comparator bound, sorting a column reorders only this sorted view, while the
		// items list keeps its own order.
		sortedList.comparatorProperty().bind(tableView.comparatorProperty());

		// Must run after filteredList is assigned, because the panel's filter listener writes that
		// list's predicate.
		projectPanel = createProjectPanel();

		tableView.setItems(sortedList);
		tableView.rowDecoratorProperty().bind(rowDecoratorProperty());
		Flow.setControllerComment(getView(), this);
		
		// Empties the controller's command list before the table is given its select action.
		getCommands().clear();
		Flow.setCommand(tableView, "table_select_action");
		
		setChooserNode(new ChooserContainer<D>(getTable(), projectPanel));
	}
	
	public ProjectPanelBase getProjectPanel() {
		return projectPanel;
	}
	
	protected ProjectPanelBase createProjectPanel() {
		ProjectPanelBase pp = new ProjectPanelBase();
		// Keeps the panel's column list in step with the columns currently visible, converting
		// each with ProjectPanelBase::toPair.
		ListContentBinding.bind(pp.columnsProperty(), getTable().getVisibleLeafColumns(), ProjectPanelBase::toPair);
		pp.setValueParser((s,c) -> s);
		// Each filter change builds a fresh predicate from the panel, which reads cell values
		// through extractValue.
		pp.filterProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			filteredList.setPredicate(pp.createPredicate(this::extractValue));
		});
		return pp;
	}
	
	/**
	 * Reads the value the named column would show for the item; a column with no cell observable
	 * value gives null.
	 */
	protected Object extractValue(D item, String columnName) {
		TableColumn<D,?> column = getTable().getColumn(columnName);
		ObservableValue<?> val = column.getCellObservableValue(item);
		return val == null ? null : val.getValue();
	}
	
	public void addLifeCycle(FlowLifeCycle flc) {
		lifeCycle = FlowLifeCycle.seq(lifeCycle, flc);
	}

	@Override
	public boolean saveAndRefresh() {
		// The state is restored only after a successful save, and the save result is returned
		// either way.
		boolean saved = saveState(getContext());
		if (saved) {
			restoreState(getContext(), false);
		}
		return saved;
	}
	
	public <T> Predicate<D> predicateOf(RowCriterion<?> rc, Function<D,?> extractor) {
		// Null rows never match; otherwise the extracted value goes to the criterion, and the raw
		// cast lets a criterion of any type accept it.
		return v -> v == null ? false : ((RowCriterion)rc).matches(extractor.apply(v));
	}
	
	public Predicate<D> predicateOf(List<RowCriterion<?>> rcs) {
		Predicate<D> result = null;
		for (RowCriterion<?> rc : rcs) {
			TableColumn<D,?> column = tableView.getColumn(rc.getColumnName());
			// A value extractor stored in the column's properties under this key is used in
			// preference to the column's cell data.
			Function<D,?> valueExtractor = (Function<D,?>)column.getProperties().get("TableColumnBuilder.valueExtractor");
			Predicate<D> p = valueExtractor == null ? predicateOf(rc, column::getCellData) : predicateOf(rc, valueExtractor);
			// Criteria are joined with and, so with two criteria a row must match both.
			result = result == null ? p : result.and(p);
		}
		// With no criteria, every row passes.
		return result == null ? item -> true : result;
	}

	@SafeVarargs
	public final void setColumns(TableColumn<D, ?>... columns) {
		tableView.setColumns(columns);
	}

	@SafeVarargs
	public final void addColumns(TableColumn<D, ?>... columns) {
		tableView.addColumns(columns);
	}

	public TableColumnBuilder<D, String> column() {
		return tableView.column();
	}

	public TableColumnBuilder<D, Boolean> columnCheckBox() {
		return tableView.columnCheckBox();
	}

	public <ColumnType> TableColumnBuilder<D, ColumnType> column(BiMap<ColumnType, String> values) {
		return tableView.column(values);
	}

	public <ColumnType extends Object> TableColumnBuilder<D, ColumnType> column(StringConverter<ColumnType> conv) {
		return tableView.column(conv);
	}
	
	/**
	 * Replaces the filter predicate directly; the next filter change in the project panel
	 * overwrites it.
	 */
	public void setListFilter(Predicate<D> predicate) {
		filteredList.setPredicate(predicate);
	}
}
