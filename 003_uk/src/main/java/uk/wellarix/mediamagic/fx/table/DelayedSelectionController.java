package uk.wellarix.mediamagic.fx.table;

import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

/**
 * A helper class that calls the functor of a consumer <i>after</i> it has seen no changes in 250 miilis.
 * <p>
 * Useful when traversal of a table using the keyboard causes the "focused" item to change rapidly, but you don't want
 * to respond to every change fired by the selection model. For example when letting a user
 * page through small images only the final focus matters.
 * <p>
 * You just have to set the selectedProperty to the pojo you care about.
 * 
 */
public class DelayedSelectionController<T> {

    /**
     * A single 250 ms key frame, so each play fires the handler once. Timeline handlers run on the
     * JavaFX application thread.
     */
    Timeline delay = new Timeline(new KeyFrame(Duration.millis(250), new EventHandler<ActionEvent>() {
        @Override public void handle(ActionEvent event) {
            T t = selected.get();
            // A null selection is dropped, so clearing the selection never reaches the consumer.
            if (t != null) {
                callable.accept(t);
            }
        }
    }));
    
    private ObjectProperty<T> selected =  new SimpleObjectProperty<T>() {
        @Override protected void invalidated() {
            // Restarting on each change means only the value left after 250 ms with no changes is
            // delivered. Calling get() makes the property valid again, without which later sets
            // would not fire invalidated.
            delay.playFromStart();
            get();
        }  
    };
    
    public ObjectProperty<T> selectedProperty() { return selected; }
    
    private final Consumer<T> callable;
    
    public DelayedSelectionController(Consumer<T> callable) {
        this.callable =  callable;
    }
    
}
