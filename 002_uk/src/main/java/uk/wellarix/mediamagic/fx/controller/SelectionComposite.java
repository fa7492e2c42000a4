/*
 * Keeps at most one of several TableViews holding a selection: when a table selects a non-null
 * row, its listener clears the others, and the getters read from the first table in the list that
 * has a selection.
 */
package uk.wellarix.mediamagic.fx.controller;

import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableView;

/**
 * Connect a set of multiple TableView selections together so that they only one selects table can contain data.
 */
public class SelectionComposite<T> {

	List<TableView<T>> views;

	@SafeVarargs
	public SelectionComposite(TableView<T>... views) {
		this.views = Arrays.asList(views);
		this.views.forEach((v) -> {
			v.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends T> observable, T o, T n) -> {
				// Clearing another table fires its listener with null; skipping null stops that
				// from clearing the table just selected.
				if (n != null) {
					clearSelection(v);
				}
			});
		});
	}

	public void clearSelection(TableView<T> table) {
		views.forEach((v) -> {
			if (table != v) {
				v.getSelectionModel().clearSelection();
			}
		});
	}

	public T getSelectedRow() {
		for (TableView<T> t: views) {
			T i = t.getSelectionModel().getSelectedItem();
			if (i != null) {
				return i;
			}
		}
		return null;
	}

	public java.util.List<T> getSelectedRows() {
		for (TableView<T> t: views) {
			java.util.List<T> i = t.getSelectionModel().getSelectedItems();
			if (i != null && i.size() > 0) {
				return i;
			}
		}
		// Null, not an empty list, when no table has a selection.
		return null;
	}
}
