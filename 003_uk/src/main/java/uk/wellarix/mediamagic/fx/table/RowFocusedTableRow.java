package uk.wellarix.mediamagic.fx.table;

import javafx.css.PseudoClass;
import javafx.scene.control.TableRow;

/**
 * TableRow implementation which supports usage of the :soft-selected pseudo
 * class on inner-elements of the row to show that the row is selected even if
 * there is no focus on this table.
 *
 * <br/><br/>
 * Example of a return to draw a text-field to indicate the soft-selected
 * status:<br/>
 * <pre>
 * TextField childTableCell = new TextField() {
 *    @Override
 *    protected void layoutChildren() {
 *       super.layoutChildren();
 *       StackPane textFieldBackground = (StackPane) getChildren().get(0);
 *       textFieldBackground.setStyle("-fx-border-width: 1px; -fx-opacity: 0.5");
 *       pseudoClassStateChanged(PseudoClass.getPseudoClass("soft-selected"), true);
 *    }
 * };
 * </pre>
 *
 * @param <T> The type of the elements contained within the TableView.
 */
public class RowFocusedTableRow<T> extends TableRow<T> {
    private static final PseudoClass PSEUDO_CLASS_SOFT_SELECTED = PseudoClass.getPseudoClass("soft-selected");

    @Override
    public void updateSelected(boolean selected) {
        super.updateSelected(selected);
        // Under multiple selection, only the row at getSelectedIndex gets the pseudo-class.
        boolean isSoftSelected = getIndex() == getTableView().getSelectionModel().getSelectedIndex();
        pseudoClassStateChanged(PSEUDO_CLASS_SOFT_SELECTED, isSoftSelected);
    }
}
