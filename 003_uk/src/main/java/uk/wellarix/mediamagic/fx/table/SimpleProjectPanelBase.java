/*
 * A padded horizontal search bar holding an icon and a text field. When Enter is pressed, the
 * typed text becomes a filter over the names in the columns list. doSearch reads the field and
 * replaces the filter property's list with at most one RowCriterion, which code listening on
 * filterProperty can apply to rows. The columns list must be filled before searching, or every
 * search yields an empty filter.
 */
package uk.wellarix.mediamagic.fx.table;

import java.util.List;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;

import res.R;

import uk.wellarix.mediamagic.core.data.RowCriterion;
import uk.wellarix.mediamagic.util.MCollections2;

public class SimpleProjectPanelBase extends HBox {
	private final ListProperty<String> columns = new SimpleListProperty<>(FXCollections.observableArrayList());
	public final ListProperty<String> columnsProperty() { return this.columns; }
	public final ObservableList<String> getColumns() { return columnsProperty().get(); }
	public final void setColumns(ObservableList<String> value) { columnsProperty().set(value); }
	
	private final ListProperty<RowCriterion<?>> filter = new SimpleListProperty<>(FXCollections.observableArrayList());
	public final ListProperty<RowCriterion<?>> filterProperty() { return this.filter; }
	public final ObservableList<RowCriterion<?>> getFilter() { return filterProperty().get(); }
	public final void setFilter(ObservableList<RowCriterion<?>> value) { filterProperty().set(value); }

	protected TextField searchBox = new TextField();

	public SimpleProjectPanelBase() {
		super(5);
		getChildren().addAll(R.icons.search(), searchBox);
		// When the panel becomes enabled again, focus goes back to the search box so typing can
		// resume at once.
		disabledProperty().addListener((obs, oldV, newV) -> {
			if (!newV) searchBox.requestFocus();
		});
		setPadding(new Insets(10));
		// Enter runs the search on key release, and the event is consumed so it goes no further.
		searchBox.setOnKeyReleased(e -> {
			if(e.getCode() == KeyCode.ENTER) {
				doSearch();
				e.consume();
			}
		});
		managedProperty().bind(visibleProperty()); // Collapse when not visible
	}
	public final TextField getSearchBox() {
		return searchBox;
	}

	@Override
	public void requestFocus() {
		searchBox.requestFocus();
	}
	/**
	 * Replaces the filter list instead of editing it, so listeners on filterProperty see a new
	 * list on each search; empty text clears the filter.
	 */
	public void doSearch() {
		String searchStr = searchBox.getText();
		if (searchStr.length() == 0) {
			filter.set(FXCollections.emptyObservableList());
		} else {
			List<RowCriterion<?>> constraint = MCollections2.map(getColumns(), s -> new RowCriterion.Contains(s, searchStr));
			RowCriterion<?> o = null;
			// Folds one Contains per column into a left-nested Or. For columns a, b, c this gives
			// Or(Or(Contains(a), Contains(b)), Contains(c)), so a row matches if any of its
			// columns contains the text.
			for (RowCriterion<?> d : constraint) o = o == null ? d : new RowCriterion.Or(o, d);
			if (o != null)
				filter.set(FXCollections.singletonObservableList(o));
			else
				filter.set(FXCollections.emptyObservableList());
		}
		// Selecting all the text lets the next typed query replace the previous one.
		searchBox.selectAll();
	}
}
