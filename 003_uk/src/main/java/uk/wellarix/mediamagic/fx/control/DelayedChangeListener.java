package uk.wellarix.mediamagic.fx.control;

import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

/**
 * A ChangeListener listening for changes in an ObservableValue, which will delay the change by a fixed duration from the most recent change.
 *
 * @param <T> the type of the observed value
 */
public class DelayedChangeListener<T> implements ChangeListener<T>{
   /**
    * The key frame is a placeholder. The constructor swaps in the requested duration and keeps
    * this handler, which passes on the last value seen.
    */
   Timeline delay = new Timeline(
           new KeyFrame(Duration.millis(500), new EventHandler<ActionEvent>() {
              @Override
              public void handle(ActionEvent event) {
                 delayedListener.accept(lastNewValue);
              }
           })
   );

   private Consumer<T> delayedListener;
   private T lastNewValue = null;

   /**
    * Create an instance of a DelayedChangeListener with the supplied delay and delayedListener
    * @param delay the duration of the delay
    * @param delayedListener the listener which will only be called when the change has occurred after a delay.
    */
   public DelayedChangeListener(Duration delay, Consumer<T> delayedListener) {
      super();
      // Key frames cannot be edited in place, so the frame is replaced, reusing the original
      // handler.
      this.delay.getKeyFrames().set(0, new KeyFrame(delay, this.delay.getKeyFrames().get(0).getOnFinished()));
      this.delayedListener = delayedListener;
   }

   /**
    * Create an instance of a DelayedChangeListener with the supplied delayedListener.  The delay is set to 500 milliseconds
    * @param delayedListener the listener which will only be called when the change has occurred after a delay.
    */
   public DelayedChangeListener(Consumer<T> delayedListener) {
     this(Duration.millis(500), delayedListener);
   }

   /**
    * Update the {@link DelayedChangeListener} imperatively
    * @param s the new value, passed on to the listener once the delay has elapsed
    */
   public void updateValue(T s){
      // Timeline handlers run on the JavaFX application thread, so the listener is called there.
      lastNewValue = s;
      delay.playFromStart();
   }

   @Override
   public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
      updateValue(newValue);
   }


}
