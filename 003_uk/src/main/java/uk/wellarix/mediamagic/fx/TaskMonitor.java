/*
 * Dims its area and shows a progress indicator while one Worker runs, and hides when that worker
 * stops. watch finds the instance in a node's scene by id; monitor replaces any earlier worker,
 * because bind refuses a second one. A watched worker's exceptions are passed to FxExceptions.
 */
package uk.wellarix.mediamagic.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class TaskMonitor extends AnchorPane {
    private static final Logger log = MLogger.log(TaskMonitor.class);
    boolean bound;
    ProgressIndicator monitor;
    Worker<?> current;
    
    /**
     * bind registers this listener only through a WeakChangeListener, so the field holds the
     * strong reference that keeps it alive.
     */
    ChangeListener<Throwable> exceptionListener = new ChangeListener<Throwable>() {
        @Override
        public void changed(ObservableValue<? extends Throwable> o, Throwable olde, Throwable e) {
            FxExceptions.exceptionThrown(e);
        }
    };

    /**
     * watch looks up the id set here, so the two strings must stay identical. Anchoring the stack
     * on all sides makes the veil cover the pane, and the pane starts hidden.
     */
    public TaskMonitor() {

        setId("task-montior");
        monitor = new ProgressIndicator();
        monitor.setMaxHeight(100);
        monitor.setMaxWidth(100);

        Region veil = new Region();
        veil.setStyle("-fx-background-color: rgba(0,0,0,0.25)");
        StackPane stack = new StackPane();
        stack.setId("task-monitor");

        stack.setMaxHeight(Double.MAX_VALUE);
        stack.setMaxWidth(Double.MAX_VALUE);

        stack.getChildren().addAll(veil, monitor);
        AnchorPane.setBottomAnchor(stack, 0.0);
        AnchorPane.setTopAnchor(stack, 0.0);
        AnchorPane.setLeftAnchor(stack, 0.0);
        AnchorPane.setRightAnchor(stack, 0.0);

        getChildren().add(stack);

        setVisible(false);

    }

    /**
     * Returns a separate indicator for the worker, while this pane's visibility follows the
     * worker's running state.
     */
    public Node createMonitor(Worker<?> w) {

        ProgressIndicator monitor = new ProgressIndicator();
        monitor.setMaxHeight(100);
        monitor.setMaxWidth(100);
        monitor.progressProperty().bind(w.progressProperty());

        setVisible(w.isRunning());
        visibleProperty().bind(w.runningProperty());
        
        w.runningProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> o, Boolean oldValue, Boolean newValue) {

                if (newValue == false) {
                    monitor.progressProperty().unbind();

                }

            }
        });

        return monitor;

    }
    
  
    
    /**
     * Returns the worker, so the call can wrap its creation. With no scene, or no node with that
     * id, it only logs a warning; a node with that id that is not a TaskMonitor makes the cast
     * throw.
     */
    public static < T extends Worker<?>>  T watch(Node n,T w) {
        if (n.getScene() == null) {
            log.warn("Unable to find scene");
        } else {  
             TaskMonitor m = (TaskMonitor) n.getScene().lookup("#task-montior");

             if (m != null ) {
                m.monitor(w);
             } else {
                 log.warn("Unable to find TaskMonitor");
             }
           
        }
        
        return w;
     
        
    }

    public void monitor(Worker<?> w)  {
        if (bound) {
            unbind();
            
        }
        
        bind(w);
    }

    private void bind(Worker<?> w){

        if (bound) {
                 IllegalStateException ex = new IllegalStateException("Cannot bind to two task");
                 throw ex;
        }
        
        bound = true;
        current = w;
        
        
        monitor.progressProperty().bind(w.progressProperty());
        
        
        setVisible(w.isRunning());
        visibleProperty().bind(w.runningProperty());
       
        w.exceptionProperty().addListener(new WeakChangeListener<Throwable>(exceptionListener));
        
        w.runningProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> o, Boolean oldValue, Boolean newValue) {

                // Listeners stay on earlier workers, so this identity check stops an older worker
                // from unbinding a newer one.
                if (newValue == false && TaskMonitor.this.current == w) {
                    TaskMonitor.this.unbind();
        

                }
            }
        });
    }

    /**
     * Unbinding leaves visible at its last value, which is false when reached from the running
     * listener.
     */
    private void unbind() {

        monitor.progressProperty().unbind();
        visibleProperty().unbind();
        bound = false;
        
        
    }

}
