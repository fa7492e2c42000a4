/*
 * Edits one LocalDateTime through a date picker and a time text field laid out side by side. The
 * value property splits into date and time parts, each bound both ways to one of the editors, so
 * editing either rebuilds the combined value and setting the value updates both.
 */
package uk.wellarix.mediamagic.fx.control;

import java.time.LocalDateTime;
import java.time.LocalTime;

import javafx.beans.property.Property;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import uk.wellarix.mediamagic.fx.FxHacks;
import uk.wellarix.mediamagic.fx.Units;
import uk.wellarix.mediamagic.fx.binding.DateTimeSplitterProperty;
import uk.wellarix.mediamagic.fx.converters.LocalTimeConverter;

public class DateTimePicker extends HBox{

   private DateTimeSplitterProperty value = new DateTimeSplitterProperty();

   public final Property<LocalDateTime> valueProperty() {
      return value;
   }

   public final LocalDateTime getValue(){
      return this.valueProperty().getValue();
   }

   public final void setValue(LocalDateTime dateTime) {
      this.valueProperty().setValue(dateTime);
   }

   private final DatePicker datePicker = FxHacks.fixDatePicker(new DatePicker());
   private final TextField timeField = new TextField();

   private final TextFormatter<LocalTime> timeFormatter = new TextFormatter<>(new LocalTimeConverter());

   public DateTimePicker(){
      super(5.00);
      getChildren().setAll(datePicker, timeField);
      timeField.setMinWidth(Units.ex(4));
      // Eight columns preferred with a minimum of four ex units, leaving the date picker the wider
      // share.
      timeField.setPrefColumnCount(8);
      datePicker.setPrefWidth(Units.ex(10));
      datePicker.setMinWidth(Units.ex(6));
      timeField.setPromptText("00:00");
      // Time text goes through a LocalTimeConverter formatter, so the time part changes when the
      // field commits its text.
      timeFormatter.valueProperty().bindBidirectional(value.timeProperty());
      datePicker.valueProperty().bindBidirectional(value.dateProperty());
      timeField.setTextFormatter(timeFormatter);
      VBox.setVgrow(datePicker, Priority.ALWAYS);
      VBox.setVgrow(timeField, Priority.SOMETIMES);
   }
}
