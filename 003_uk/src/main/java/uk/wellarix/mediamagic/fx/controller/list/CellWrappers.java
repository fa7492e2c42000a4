/*
 * Adapts CellRenderer objects to ListView cells, with one wrapper cell for each renderer.
 */
package uk.wellarix.mediamagic.fx.controller.list;

import java.util.function.Supplier;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

public class CellWrappers {

    public static final <T> Callback<ListView<T>, ListCell<T>> forList(Supplier<CellRenderer<T>> cell) {
        // Each cell the ListView creates asks the supplier for its own renderer.
        return list -> asListCell(cell == null ? null : cell.get());
    }
    public static final <T> ListCell<T> asListCell(CellRenderer<T> cell) {
        return new ListCellWrapper<>(cell);
    }

    public static class ListCellWrapper<T> extends ListCell<T> {

        private final CellRenderer<T> renderer;

        public ListCellWrapper(CellRenderer<T> renderer) {
            this.renderer = renderer;
            setGraphic(renderer.getEmptyNode());
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            // The graphic is chosen before the renderer updates, so the renderer fills the node
            // that is shown. A null empty node leaves empty cells blank.
            if(empty)
                setGraphic(renderer.getEmptyNode());
            else
                setGraphic(renderer.getViewerNode());
            // Runs for empty cells as well.
            renderer.updateItem(item, empty);
        }

    }
}
