/*
 * A full-width button that carries a value of type T and lays out an optional graphic to the left
 * of a name label stacked over a description text.
 */
package uk.wellarix.mediamagic.fx.control;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class CommandLink<T> extends Button{

   private final T value;
   private HBox main = new HBox(5.00);
   private VBox text = new VBox(5.00);

   public CommandLink(T value, String name, String desc, Node graphic) {
      this.value = value;
      main.getChildren().addAll(graphic, text);
      text.getChildren().addAll(new Label(name), new Text(desc));
      this.setGraphic(main);
      // Unbounded max width lets the button stretch to fill its container, such as a VBox of
      // links.
      setMaxWidth(Double.MAX_VALUE);
   }

   public CommandLink(T value, String name, String desc) {
      this.value = value;
      main.getChildren().addAll(text);
      text.getChildren().addAll(new Label(name), new Text(desc));
      this.setGraphic(main);
      setMaxWidth(Double.MAX_VALUE);
   }

   public T getValue() {
      return value;
   }

}
