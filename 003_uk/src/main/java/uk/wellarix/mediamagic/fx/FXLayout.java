/*
 * Builds a GridPane with 5-pixel gaps from rows of nodes: each array is a row, and each node's
 * index within it is its column.
 */
package uk.wellarix.mediamagic.fx;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;

public class FXLayout {
	public static GridPane createGrid(Node[] ... nodes) {

		for (int i = 0; i < nodes.length; i++) {
			Node[] ns = nodes[i];
			for (int j = 0; j < ns.length; j++) {
				GridPane.setConstraints(ns[j], j, i);
			}
		}

		GridPane g = new GridPane();
		g.setVgap(5D);
		g.setHgap(5D);

		for (Node[] n : nodes) {
			g.getChildren().addAll(n);
		}

		return g;
	}
}
