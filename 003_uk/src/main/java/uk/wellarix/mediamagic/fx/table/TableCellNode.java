/*
 * A table cell that shows a node built from its item by a replaceable factory function. The static
 * helper returns a column cell factory that makes a new cell on each call, and all of those cells
 * share the same function.
 */
package uk.wellarix.mediamagic.fx.table;

import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class TableCellNode<S, T> extends TableCell<S, T> {
	ObjectProperty<Function<T, Node>> nodeFactory = new SimpleObjectProperty<>();

	public TableCellNode(Function<T, Node> nodeFactory) {
		setNodeFactory(nodeFactory);
	}

	public final ObjectProperty<Function<T, Node>> nodeFactoryProperty() { return this.nodeFactory; }
	public final Function<T, Node> getNodeFactory() { return nodeFactoryProperty().get(); }
	public final void setNodeFactory(Function<T, Node> value) { nodeFactoryProperty().set(value); }

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		// Empty cells clear their graphic so that a reused cell does not keep the node from its
		// previous row.
		if (empty)
			setGraphic(null);
		else {
			Function<T, Node> nf = getNodeFactory();
			// Without a factory, the cell shows placeholder text instead of a graphic.
			if (nf == null)
				setText("EMPTY");
			else
				setGraphic(nf.apply(item));
		}
	}
	public static <S, T> Callback<TableColumn<S, T>, TableCell<S, T>> forTableColumn(Function<T, Node> f) {
		return column -> new TableCellNode<>(f);
	}
}
