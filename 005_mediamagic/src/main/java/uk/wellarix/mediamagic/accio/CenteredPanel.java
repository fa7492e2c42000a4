/*
 * Centres one node inside an AnchorPane by nesting it in a centred VBox within a centred HBox,
 * kept 30 pixels from every edge.
 */
package uk.wellarix.mediamagic.accio;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class CenteredPanel extends AnchorPane {

    public CenteredPanel(Node n) {
        VBox v = new VBox(n);
        v.setAlignment(Pos.CENTER);
        HBox h = new HBox(v);
        h.setAlignment(Pos.CENTER);
        // The panel's visibility follows the node's, so hiding the node hides the whole panel too.
        visibleProperty().bind(n.visibleProperty());
        getChildren().addAll(h);
        AnchorPane.setBottomAnchor(h, 30d);
        AnchorPane.setTopAnchor(h, 30d);
        AnchorPane.setLeftAnchor(h, 30d);
        AnchorPane.setRightAnchor(h, 30d);
    }
}
