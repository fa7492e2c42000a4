/*
 * A horizontal status bar with three parts. Caller-filled left items come first, then a text label
 * centred between two springs, then right items holding memory usage, a log-viewer button and the
 * current user's name. A Timeline refreshes the memory label every 500 ms for as long as the bar
 * exists. The log button opens a new LogPane through the injected ApplicationContext, so context
 * must be injected before the button is clicked.
 */
package uk.wellarix.mediamagic.fx.control;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import uk.wellarix.mediamagic.fx.ApplicationPane;
import uk.wellarix.mediamagic.fx.ApplicationService;
import uk.wellarix.mediamagic.accio.AwesomeIcon;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.flow.AutoInject;

public class MStatusBar extends HBox {

    @AutoInject
    public ApplicationContext context;
    private final Label textLabel;
    private final HBox leftItems = new HBox();
    private final HBox rightItems = new HBox();
    final Label memoryUsage = new Label("0");
    final Label currentUser = new Label();

    public MStatusBar(final ObservableStringValue user) {
        super(5);
        textLabel = new Label();
        // The two springs split any spare width equally, which keeps textLabel centred between the
        // left and right boxes.
        getChildren().addAll(leftItems, spring(), textLabel, spring(), rightItems);
        // The user label follows the observable value passed in.
        currentUser.textProperty().bind(user);
        // updateStatusBar is non-null here: field initializers run before the constructor body,
        // even though the field is declared further down.
        updateStatusBar.setCycleCount(Animation.INDEFINITE);
        updateStatusBar.play();
        
        Button logViewer = new Button(null, new AwesomeIcon('\uf188'));
        logViewer.setAlignment(Pos.BASELINE_CENTER);
        logViewer.getStyleClass().add("flat");
        logViewer.setOnAction(e -> {
        	LogPane lp = new LogPane();
        	ApplicationPane.setTitle(lp, "Log Viewer");
			// Each click makes a fresh pane. All of them show the same shared log list.
			context.getBean(ApplicationService.class).addNewNode(lp);      
        });
        getRightItems().addAll(memoryUsage, new Separator(), logViewer, new Separator(), currentUser);
    }

    public ObservableList<Node> getLeftItems() {
        return leftItems.getChildren();
    }

    public ObservableList<Node> getRightItems() {
        return rightItems.getChildren();
    }

    public final void setText(String text) {
        this.textLabel.setText(text);
    }

    /**
     * Each 500 ms cycle recomputes the memory figures.
     */
    private Timeline updateStatusBar = new Timeline(new KeyFrame(Duration.millis(500), new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent t) {
            updateMemoryUsage();
        }

    }));

    public void updateMemoryUsage() {
        // Bytes are divided by 1024² to give MiB, so 268435456 bytes shows as 256.00M. The second
        // figure is totalMemory, the heap reserved so far, not maxMemory.
        memoryUsage.setText(String.format("Free:%2.2fM / Max: %2.2fM", Runtime.getRuntime().freeMemory() / (1024f * 1024f), Runtime.getRuntime().totalMemory() / (1024f * 1024f)));
    }

    /**
     * Horizontal Spring
     */
    public static Node spring() {
        // A max height of 0 stops the region adding height, and Hgrow ALWAYS lets it take spare
        // width.
        Region s = new Region();
        s.setMaxHeight(0);
        HBox.setHgrow(s, Priority.ALWAYS);
        return s;
    }

    /***
     * Fixed Strut
     */
    public static Node hStrut(final double x) {
        // Min and max width both equal x and Hgrow is NEVER, so the region stays exactly x wide.
        Region s = new Region();
        s.setMaxHeight(0);
        s.setMinWidth(x);
        s.setMaxWidth(x);
        HBox.setHgrow(s, Priority.NEVER);
        return s;
    }
}
