/*
 * Links several selection models, such as those of tables and lists, so that only one of them
 * holds a selection at a time. When any model selects a non-null item, the others are cleared and
 * that item becomes the shared selectedItem.
 */
package uk.wellarix.mediamagic.fx.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionModel;
import javafx.scene.control.TableView;

public class SelectionComposite<T> {

	List<SelectionModel<T>> views = new ArrayList<>();
	ReadOnlyObjectWrapper<T> selectedItem = new ReadOnlyObjectWrapper<>();

	@SuppressWarnings("javadoc")
	@SafeVarargs
	public SelectionComposite(SelectionModel<T>... views) {
		this.views = new ArrayList<>();

		Arrays.asList(views).forEach(this::add);

	}

	public void add(TableView<T> table) {
		add(table.getSelectionModel());
	}

	public void add(ListView<T> list) {
		add(list.getSelectionModel());
	}

	public void add(SelectionModel<T> model) {
		views.add(model);
		model.selectedItemProperty().addListener((v, o, n) -> {
			// Null is ignored, because clearing the other models fires null. selectedItem
			// therefore keeps the last item selected even after every view has been cleared.
			if (n != null) {
				clearSelection(model);
				selectedItem.set(n);
			}
		});
	}

	public void clearSelection(SelectionModel<T> current) {
		views.forEach(v -> {
			if (current != v) {
				v.clearSelection();
			}
		});
	}

	public final ReadOnlyObjectProperty<T> selectedItemProperty() {
		return selectedItem.getReadOnlyProperty();
	}

	public final T getSelectedItem() {
		return selectedItemProperty().get();
	}

}
