package uk.wellarix.mediamagic.accio.tools;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.text.Font;

/**
 * Sizes relative to the font size.
 */
public class Units {

    /**
     * @return value times the default font size
     */
    public static double ex(double value) {
        // For example, 2.5 with a 12 pt default font gives 30.
        return Font.getDefault().getSize() * value;
    }

    /**
     * @return value times the font size of the node, or of the default font if the node shows no text
     */
    public static double ex(Node node, double value) {
        // Only Labeled nodes are asked for their font; any other node falls back to the default
        // font.
        if (node instanceof Labeled labeled) {
            return labeled.getFont().getSize() * value;
        }
        return ex(value);
    }
}
