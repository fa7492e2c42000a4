/*
 * Contract for a cell view: a node for items, a node for empty slots, and an update hook.
 */
package uk.wellarix.mediamagic.fx.controller.list;

import javafx.scene.Node;

public interface CellRenderer<T> {
    Node getViewerNode();
    Node getEmptyNode();
    void updateItem(T d, boolean empty);
}
