/*
 * Labeled control that shows caption text above a given node, using the node as its graphic with
 * ContentDisplay.BOTTOM. The "field-cell" style class lets CSS target it.
 */
package uk.wellarix.mediamagic.fx.control;

import javafx.scene.control.skin.LabeledSkinBase;

import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Labeled;
import javafx.scene.control.Skin;
import javafx.scene.text.TextAlignment;

/*
      A labeled cell that shows its text above a field control, given as the graphic.
 */
public class FieldCell extends Labeled {

    public FieldCell() {
        getStyleClass().add("field-cell");
    }
    /**
     * Places the graphic 5 pixels below the left-aligned text. The no-argument constructor sets
     * only the style class.
     */
    public FieldCell(String text, Node control) {
        this();
        setTextAlignment(TextAlignment.LEFT);
        setText(text);
        setGraphic(control);
        setContentDisplay(ContentDisplay.BOTTOM);
        setGraphicTextGap(5);
    }

    @Override protected Skin<?> createDefaultSkin() {
        return new FieldCellSkin(this);
    }
    /**
     * LabeledSkinBase lays out the text and graphic; this subclass adds nothing to it.
     */
    private static class FieldCellSkin extends LabeledSkinBase<FieldCell> {

        public FieldCellSkin(FieldCell control) {
            super(control);
        }

    }
}
