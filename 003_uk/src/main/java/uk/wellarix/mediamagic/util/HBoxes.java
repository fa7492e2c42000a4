/*
 * Builds horizontal boxes tagged with the hbox-form style class, either from any nodes given or as
 * a text label followed by one node.
 */
package uk.wellarix.mediamagic.util;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class HBoxes {
       
    public static HBox form(Node...nodes) {
        HBox b = new HBox(nodes);
        b.getStyleClass().add("hbox-form");
        return b;
    }
    
    public static HBox labeled(String label, Node node) {
        HBox b = new HBox(new Label(label), node);
        b.getStyleClass().add("hbox-form");        
        return b;
    }

}
