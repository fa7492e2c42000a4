/*
 * A button that stays disabled and shows a countdown and a fixed icon while a seconds counter is
 * above zero, then reverts to its plain text and graphic. The timeline lowers the counter once per
 * second for runTime cycles and plays or pauses as runDownProperty toggles.
 */
package uk.wellarix.mediamagic.fx.control;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.util.Duration;

import uk.wellarix.mediamagic.accio.AwesomeIcon;

class CountDownButton extends Button {

   final Timeline timeline = new Timeline();
   final IntegerProperty countDown = new SimpleIntegerProperty();
   final BooleanProperty rundown = new SimpleBooleanProperty(false);
   final String buttonText;
   final Node origGraphic;

   public CountDownButton(int countDown) {
      this(countDown, null, null);
   }

   public CountDownButton(int countDown, String text){
      this(countDown, text, null);
   }

   public CountDownButton(int runTime, String text, Node graphic) {
      this.buttonText = text;
      this.origGraphic = graphic;
      countDown.set(runTime);
      timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(1),
              e -> countDown.set(countDown.get() - 1)));
      // Unbinding lets callers set disable freely once the countdown has ended.
      timeline.setOnFinished(e -> { disableProperty().unbind(); setDisable(false); });
      // One cycle per second of runTime, so with runTime 3 the label goes text...3, then ...2,
      // then ...1, and at zero the plain text returns and the button is enabled.
      timeline.setCycleCount(runTime);
      BooleanBinding running = countDown.greaterThan(0);
      disableProperty().bind(running);
      textProperty().bind(Bindings.when(running)
              .then(Bindings.concat(buttonText, "...", countDown))
              .otherwise(buttonText));
      graphicProperty().bind(Bindings.when(running)
              .then((Node) new AwesomeIcon('\uf023'))
              .otherwise(origGraphic));
      // Pause keeps the remaining count, so setting rundown true again resumes rather than
      // restarts.
      rundown.addListener((observable, oldValue, newValue) -> {
         if(newValue) {
            timeline.play();
         } else{
            timeline.pause();
         }
      });
   }

   public BooleanProperty runDownProperty(){
      return this.rundown;
   }
}
