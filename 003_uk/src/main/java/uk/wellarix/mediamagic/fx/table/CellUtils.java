/*
 * Shared steps for editing a cell through a text field. getItemText turns the item into display
 * text, and updateItem, startEdit and cancelEdit switch the cell between plain text with its
 * graphic and an editor placed by showEditor. The caller owns the HBox, graphic and text field and
 * passes the same ones on each call.
 */
package uk.wellarix.mediamagic.fx.table;

import javafx.scene.Node;
import javafx.scene.control.Cell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

/**
 * Text field editing of a cell, as JavaFX's package-private javafx.scene.control.cell.CellUtils does it.
 */
class CellUtils {

    /**
     * With no converter, a null item shows as the empty string. With a converter, the converter
     * decides, including for null.
     */
    static <T> String getItemText(Cell<T> cell, StringConverter<T> converter) {
        if (converter == null) {
            return cell.getItem() == null ? "" : cell.getItem().toString();
        }
        return converter.toString(cell.getItem());
    }

    static <T> void updateItem(Cell<T> cell, StringConverter<T> converter, HBox hbox, Node graphic, TextField textField) {
        // An empty cell shows neither text nor graphic, even while it is editing.
        if (cell.isEmpty()) {
            cell.setText(null);
            cell.setGraphic(null);
        } else if (cell.isEditing()) {
            if (textField != null) {
                textField.setText(getItemText(cell, converter));
            }
            cell.setText(null);
            showEditor(cell, hbox, graphic, textField);
        } else {
            cell.setText(getItemText(cell, converter));
            cell.setGraphic(graphic);
        }
    }

    static <T> void startEdit(Cell<T> cell, StringConverter<T> converter, HBox hbox, Node graphic, TextField textField) {
        if (textField != null) {
            textField.setText(getItemText(cell, converter));
        }
        cell.setText(null);
        showEditor(cell, hbox, graphic, textField);
        textField.applyCss(); // the skin, which types the keys, before the focus
        textField.selectAll();
        textField.requestFocus();
    }

    static <T> void cancelEdit(Cell<T> cell, StringConverter<T> converter, Node graphic) {
        cell.setText(getItemText(cell, converter));
        cell.setGraphic(graphic);
    }

    /**
     * With a graphic, the graphic and then the field are placed in the HBox, which becomes the
     * cell's graphic. Without one, the field alone is the graphic.
     */
    private static void showEditor(Cell<?> cell, HBox hbox, Node graphic, TextField textField) {
        if (graphic != null) {
            hbox.getChildren().setAll(graphic, textField);
            cell.setGraphic(hbox);
        } else {
            cell.setGraphic(textField);
        }
    }
}
