/*
 * Builds a status bar row: a left group, a centred text label and a right group, separated by two
 * growing spacers. The right group is preset with the memory figures, a version label and a user
 * label. A timeline started in the constructor refreshes the memory label every 10 seconds for as
 * long as it runs.
 */
package uk.wellarix.mediamagic.accio;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public class MStatusBar extends HBox {

	private final HBox leftItems = new HBox();  
	private final HBox rightItems = new HBox();
	private final Label textLabel = new Label();
	
	/**
	 * Shows 0 until the timeline's first tick, which comes 10 seconds after construction.
	 */
	final Label memoryUsage = new Label("0");
	final Label jvmVersion = new Label("Accio 3.12, JVM v"+System.getProperty("java.version"));
	final Label currentUser = new Label("");
	
	/**
	 * One key frame at 10 s with no key values. With INDEFINITE cycles, it simply calls
	 * updateMemoryUsage once per cycle.
	 */
	private Timeline updateStatusBar = new Timeline(
			new KeyFrame(
					Duration.seconds(10), 
					new EventHandler<ActionEvent>() { @Override public void handle(ActionEvent event) { updateMemoryUsage(); }},
					new KeyValue[0]
					));  
	
	
    public MStatusBar() {  
        super(5);  
        
       
        // The two springs share spare width equally, so textLabel sits midway between the left and
        // right groups.
        getChildren().addAll(leftItems,  
                spring(),  
                textLabel,  
                spring(),  
                rightItems);  
      
        updateStatusBar.setCycleCount(Timeline.INDEFINITE);  
        updateStatusBar.play();  

		getRightItems().addAll(memoryUsage, new Separator(), jvmVersion, new Separator(), new Separator(), currentUser, new Separator());
    }  


  
    public ObservableList<Node> getLeftItems() {  
        return leftItems.getChildren();  
    }  
  
    public ObservableList<Node> getRightItems() {  
        return rightItems.getChildren();  
    }  

    public final void setText (String text) {  
        textLabel.setText(text);
      }  
      
    
	public void updateMemoryUsage() {
		// Divides byte counts by 1048576 to get mebibytes with two decimals; 268435456 bytes shows
		// as 256.00M.
		memoryUsage.setText(String.format("Free:%2.2fM / Max: %2.2fM",  (Runtime.getRuntime().freeMemory()/1048576f),
				(Runtime.getRuntime().totalMemory()/1048576f)));
	}
    
  
    /**
     * Zero max height keeps the spacer from adding height, and Priority.ALWAYS lets it take any
     * spare width.
     */
    public static Node spring() {  
    	Region s = new Region();  
        s.setMaxHeight(0);  
        HBox.setHgrow(s, Priority.ALWAYS);  
        return s;  
    }  


    /**
     * A fixed gap of exactly x pixels that never grows or shrinks with the row.
     */
    public static Node hStrut(double x) {  
    	Region s = new Region();  
        s.setMaxHeight(0);  
        s.setMinWidth(x);  
        s.setMaxWidth(x);  
        HBox.setHgrow(s, Priority.NEVER);  
        return s;  
    }  
}
