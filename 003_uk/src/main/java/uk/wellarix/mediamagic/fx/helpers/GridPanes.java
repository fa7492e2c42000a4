/*
 * Places a GridPane's existing children into rows of cols columns, in child-list order, by setting
 * each child's column and row constraints. The second overload then passes each placed child to a
 * callback. With cols 3, the fourth child goes to column 0, row 1.
 */
package uk.wellarix.mediamagic.fx.helpers;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;

public class GridPanes {

  public static void createGridColumns(GridPane g, int cols) {
    int rowIndex = 0, colIndex = 0;
    for (Node c : g.getChildren()) {
      if (colIndex >= cols) {
        rowIndex++;
        colIndex = 0;
      } 
      GridPane.setConstraints(c, colIndex, rowIndex);
      colIndex++;
    } 
  }

  public static void createGridColumns(GridPane g, int cols, Consumer<Node> closure) {
    int rowIndex = 0, colIndex = 0;
    for (Node c : g.getChildren()) {
      if (colIndex >= cols) {
        rowIndex++;
        colIndex = 0;
      } 
      GridPane.setConstraints(c, colIndex, rowIndex);
      closure.accept(c);
      colIndex++;
    } 
  }
}
