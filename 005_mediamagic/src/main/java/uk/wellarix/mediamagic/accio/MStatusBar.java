/*
 * A horizontal status bar laid out as a left group, a centred text label and a right group, with
 * springs between them taking the spare width. The constructor fills the right group with memory,
 * version and user labels. A timeline repeating forever refreshes the memory label every ten
 * seconds. Callers add their own items through getLeftItems and getRightItems and set the centre
 * text with setText.
 */
package uk.wellarix.mediamagic.accio;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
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

	private final HBox leftItems;
	private final HBox rightItems;
	private final Label textLabel;
	
	final Label memoryUsage;
	final Label jvmVersion;
	final Label currentUser;
	private Timeline updateStatusBar;
	
	
	public MStatusBar() {
		super(5);
		leftItems = new HBox();
		rightItems = new HBox();
		textLabel = new Label();
		memoryUsage = new Label("0");
		jvmVersion = new Label(AccioFx.getVersionName() + ", JVM v" + System.getProperty("java.version"));
		currentUser = new Label("");

		// The first refresh happens only after ten seconds, so until then the memory label shows
		// its initial 0.
		updateStatusBar = new Timeline(new KeyFrame(Duration.seconds(10),
				new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						updateMemoryUsage();
					}
				}
		));
		
		
		
		getChildren().addAll(leftItems, spring(), textLabel, spring(), rightItems);

		// Start Background tasks for status bar
		updateStatusBar.setCycleCount(Animation.INDEFINITE);
		updateStatusBar.play();
		
		
		
		getRightItems().addAll(
				memoryUsage, new Separator(),
				jvmVersion,
				new Separator(), new Separator(),
				currentUser, new Separator());


	}
	public ObservableList<Node> getLeftItems() {
		return leftItems.getChildren();
	}
	public ObservableList<Node> getRightItems() {
		return rightItems.getChildren();
	}

	public final void setText(String text) {
		textLabel.setText(text);
	}
	/**
	 * Divides byte counts by 1024*1024, so 52428800 free bytes shows as Free:50.00M. The second
	 * figure comes from totalMemory, the heap currently reserved by the JVM.
	 */
	public void updateMemoryUsage() {
		memoryUsage.setText(String.format("Free:%2.2fM / Max: %2.2fM",
				Runtime.getRuntime().freeMemory() / (1024F*1024F),
				Runtime.getRuntime().totalMemory() / (1024F*1024F)));
	}
	
	/**
	 * A zero-height region that always grows horizontally. Placing springs on both sides of the
	 * text label pushes the two groups apart and leaves the label between them.
	 */
	public static Node spring() {
		Region s = new Region();
		s.setMaxHeight(0);
		HBox.setHgrow(s, Priority.ALWAYS);
		return s;
	}
	/**
	 * A fixed gap: min and max width are both x and it never grows, so it holds exactly x pixels.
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
