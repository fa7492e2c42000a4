/*
 * Shows items in a tree table, next to a project panel, inside a chooser container. The chooser is
 * given the tree table, a wrapper that presents the table's selection as item values instead of
 * tree items, and the panel, which is bound to the table's visible leaf columns. Column setup
 * calls pass straight to the table, and saveAndRefresh restores the state only after a successful
 * save.
 */
package uk.wellarix.mediamagic.fx.controller;

import java.util.List;
import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.fx.binding.ListContentBinding;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.FlowLifeCycle;
import uk.wellarix.mediamagic.fx.flow.actions.Command;
import uk.wellarix.mediamagic.fx.flow.actions.CommandProvider;
import uk.wellarix.mediamagic.fx.misc.BiMap;
import uk.wellarix.mediamagic.fx.table.MTreeTableViewBase;
import uk.wellarix.mediamagic.fx.table.ProjectPanelBase;
import uk.wellarix.mediamagic.fx.table.TreeTableColumnBuilder;
import uk.wellarix.mediamagic.core.utils.Introspect;

@Introspect
public class FxTreeTableController<D> extends ChooserBase<D> implements CommandProvider, FlowLifeCycle {
	/**
	 * Starts null; addLifeCycle chains each added life cycle onto it through FlowLifeCycle.seq.
	 */
	FlowLifeCycle lifeCycle = null;
	
	@Command
	private final MTreeTableViewBase<D> tableView = new MTreeTableViewBase<>();

	private final ProjectPanelBase projectPanel;
	
	public final MTreeTableViewBase<D> getTable() {
		return tableView;
	}
	
	public FxTreeTableController() {
		this((String)null);
	}
	public FxTreeTableController(String saveSettingsUID) {
		super(saveSettingsUID, x -> new FlowLifeCycle.Null());

		// Runs from the constructor, so an override of createProjectPanel runs before any subclass
		// fields are initialized.
		projectPanel = createProjectPanel();

		tableView.rowDecoratorProperty().bind(rowDecoratorProperty());
		Flow.setControllerComment(getView(), this);
		
		getCommands().clear();
		Flow.setCommand(tableView, "table_select_action");
		
		// The wrapper is passed in place of the table's own selection model, so the chooser sees
		// values of type D, not tree items.
		setChooserNode(new ChooserContainer<>(
				tableView, 
				new SelectionModelWrapper<>(tableView.getSelectionModel()), 
				projectPanel));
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
		pp.filterProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
		});
		return pp;
	}
	
	/**
	 * Reads the value the named column would show for the tree item; a column with no cell
	 * observable value gives null.
	 */
	protected Object extractValue(TreeItem<D> item, String columnName) {
		TreeTableColumn<D,?> column = getTable().getColumn(columnName);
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

	/**
	 * Presents a tree-table selection model as one over item values: calls by index go straight to
	 * the base model, and the selected index and item are copied into this model on each change.
	 */
	public static class SelectionModelWrapper<T> extends MultipleSelectionModel<T> {
		final MultipleSelectionModel<TreeItem<T>> base;

		public SelectionModelWrapper(MultipleSelectionModel<TreeItem<T>> base) {
			super();
			this.base = base;
			// Only changes are mirrored, so a selection that already exists in the base model
			// shows up here only after it next changes.
			base.selectedIndexProperty().addListener((o, oldIndex, newIndex) -> setSelectedIndex(newIndex.intValue()));
			// A cleared selection gives a null tree item, which maps to null instead of calling
			// getValue on it.
			base.selectedItemProperty().addListener((o, oldItem, newItem) -> setSelectedItem(newItem == null ? null : newItem.getValue()));
		}

		@Override
		public ObservableList<Integer> getSelectedIndices() {
			// These are the base model's own indices, so they count the visible rows of the tree
			// table.
			return base.getSelectedIndices();
		}

		@Override
		public ObservableList<T> getSelectedItems() {
			// Builds a new list on each call, so the result is a snapshot: with tree items holding
			// a and b selected it holds a and b, and later selection changes do not update it.
			return base.getSelectedItems().stream().map(TreeItem::getValue).collect(FXCollections::observableArrayList, List::add, List::addAll);
		}

		@Override
		public void selectIndices(int index, int... indices) {
			base.selectIndices(index, indices);
		}

		@Override
		public void selectRange(int start, int end) {
			base.selectRange(start, end);
		}

		@Override
		public void clearAndSelect(int index) {
			base.clearAndSelect(index);
		}

		@Override
		public void select(int index) {
			base.select(index);
		}

		@Override
		public void selectAll() {
			base.selectAll();
		}

		@Override
		public void selectFirst() {
			base.selectFirst();
		}

		@Override
		public void select(T obj) {
			// Selecting by value is not supported, because the base model selects tree items and
			// this wrapper keeps no map from values back to tree items.
			throw new UnsupportedOperationException();
		}

		@Override
		public void selectLast() {
			base.selectLast();
		}

		@Override
		public void clearSelection(int index) {
			base.clearSelection(index);
		}

		@Override
		public void clearSelection() {
			base.clearSelection();
		}

		@Override
		public boolean isSelected(int index) {
			return base.isSelected(index);
		}

		@Override
		public boolean isEmpty() {
			return base.isEmpty();
		}

		@Override
		public void selectPrevious() {
			base.selectPrevious();
		}

		@Override
		public String toString() {
			return "Wrapped Selection model of [" + base.toString() + "]";
		}

		@Override
		public void selectNext() {
			base.selectNext();
		}

	}

	@SafeVarargs
	public final void setColumns(TreeTableColumn<D, ?>... columns) {
		tableView.setColumns(columns);
	}

	@SafeVarargs
	public final void addColumns(TreeTableColumn<D, ?>... columns) {
		tableView.addColumns(columns);
	}

	public TreeTableColumnBuilder<D, String> column() {
		return tableView.column();
	}

	public TreeTableColumnBuilder<D, Boolean> columnCheckBox() {
		return tableView.columnCheckBox();
	}

	public <ColumnType> TreeTableColumnBuilder<D, ColumnType> column(BiMap<ColumnType, String> values) {
		return tableView.column(values);
	}

	public <ColumnType extends Object> TreeTableColumnBuilder<D, ColumnType> column(StringConverter<ColumnType> conv) {
		return tableView.column(conv);
	}
	
	public void setListFilter(Predicate<D> predicate) {
	}
}
