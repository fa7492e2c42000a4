/*
 * Hosts a multi-step setup flow: a header shows the current step's title, the centre shows its
 * content, and a footer offers Skip, Back, Next and Finish. Steps arrive through setSteps, which
 * may be called again mid-run to swap the whole list. index tracks the shown step and is -1 while
 * none is shown. Every move calls onLeave on the old step and onEnter on the new one, then
 * updateState recomputes the title and the buttons. Skip and Finish only run callbacks set by the
 * owner. The draft preferences are created here, and the steps are given them to fill in.
 */
package uk.wellarix.mediamagic.accio.wizard;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import uk.wellarix.mediamagic.accio.Elements;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;

public class SetupWizardPane extends AnchorPane {

    private final ApplicationPreferences draft;
    /**
     * No-op defaults keep Skip and Finish harmless until the owner installs callbacks.
     */
    private Runnable onSkip = () -> {
    };
    private Runnable onFinish = () -> {
    };

    private final List<WizardStep> steps = new ArrayList<>();
    /**
     * -1 means no step is displayed, both at construction and after an empty step list.
     */
    private int index = -1;

    private final Label titleLabel = new Label();
    private final StackPane contentArea = new StackPane();
    private final ListView<String> stepList = new ListView<>();
    private final Button backButton = new Button("Back");
    private final Button nextButton = new Button("Next");
    private final Button finishButton = new Button("Finish");

    public SetupWizardPane() {
        draft = new ApplicationPreferences();
        build();
        // With no steps yet, this leaves the title empty, Back disabled, Next visible but
        // disabled, and Finish hidden.
        updateState();
    }

    private void build() {
        getStyleClass().add("setup-wizard");

        Label heading = new Label("Welcome to Automagik Launcher");
        heading.getStyleClass().add("heading");

        titleLabel.getStyleClass().add("subtitle");

        Hyperlink skip = new Hyperlink("Skip setup");
        skip.setOnAction(e -> onSkip.run());

        BorderPane main = new BorderPane();

        VBox header = new VBox(4, heading, titleLabel);
        header.setPadding(new Insets(16));
        header.getStyleClass().add("header");
        main.setTop(header);

        backButton.setOnAction(e -> previous());
        nextButton.setOnAction(e -> next());
        finishButton.setOnAction(e -> onFinish.run());
        // As the default button, Finish is the one the Enter key activates.
        finishButton.setDefaultButton(true);

        HBox footer = new HBox(8, skip, backButton, nextButton, finishButton);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(12, 16, 12, 16));
        footer.getStyleClass().add("footer");
        main.setBottom(footer);

        stepList.setFocusTraversable(false);
        stepList.setMouseTransparent(true);
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        VBox nav = new VBox(8, new Label("Setup"), new Separator(), stepList, spacer);
        VBox.setVgrow(stepList, Priority.ALWAYS);
        nav.setPadding(new Insets(16));
        nav.setPrefWidth(200);
        nav.getStyleClass().add("nav");

        contentArea.setPadding(new Insets(16));
        contentArea.setAlignment(Pos.TOP_LEFT);
        main.setCenter(contentArea);

        // The wrapped region is anchored on all four sides, so it always fills this pane.
        Region innerPane = Elements.background(main);
        AnchorPane.setLeftAnchor(innerPane, 0.0);
        AnchorPane.setRightAnchor(innerPane, 0.0);
        AnchorPane.setTopAnchor(innerPane, 0.0);
        AnchorPane.setBottomAnchor(innerPane, 0.0);
        getChildren().addAll(innerPane);
    }

    public void setSteps(List<WizardStep> newSteps) {
        // The current step is told it is being left before the list changes. The bounds check
        // covers index -1 and an index past the end.
        if (index >= 0 && index < steps.size()) {
            steps.get(index).onLeave();
        }
        // Any step not in the new list gets its draft contributions removed from the draft's
        // configurations, so choosing another mode drops the configurations added by the old
        // mode's steps.
        for (WizardStep discarded : steps) {
            if (!newSteps.contains(discarded)) {
                draft.getConfigurations().removeAll(discarded.getDraftContributions());
            }
        }
        steps.clear();
        steps.addAll(newSteps);
        stepList.getItems().setAll(steps.stream().map(WizardStep::getTitle).toList());
        // A still-valid index is kept, otherwise it resets to 0. For example, at index 2, a new
        // three-step list shows its step 2, while a new two-step list falls back to step 0.
        if (index < 0 || index >= steps.size()) {
            index = 0;
        }
        showStep(index);
    }

    public void refresh() {
        updateState();
    }

    private void showStep(int requested) {
        if (steps.isEmpty()) {
            index = -1;
            contentArea.getChildren().clear();
            updateState();
            return;
        }
        WizardStep previous = index >= 0 && index < steps.size() ? steps.get(index) : null;
        // Clamps the request into range: with 3 steps, 5 becomes 2 and -1 becomes 0.
        int target = Math.max(0, Math.min(requested, steps.size() - 1));
        WizardStep step = steps.get(target);
        // onLeave is skipped when the same step is re-shown, as after setSteps, which has already
        // called it; onEnter still runs again.
        if (previous != null && previous != step) {
            previous.onLeave();
        }
        index = target;
        step.onEnter();
        Node content = step.getContent();
        // Centres the step's node inside the top-left aligned content area.
        StackPane.setAlignment(content, Pos.CENTER);
        contentArea.getChildren().setAll(content);
        stepList.getSelectionModel().select(index);
        updateState();
    }

    /**
     * Gives the current step its onLeave call when the wizard is torn down; nothing else is
     * released.
     */
    public void dispose() {
        if (index >= 0 && index < steps.size()) {
            steps.get(index).onLeave();
        }
    }

    public void next() {
        // Does not consult canContinue; only the disabled Next button stops the user, so direct
        // callers such as mode selection bypass it.
        if (index < steps.size() - 1) {
            showStep(index + 1);
        }
    }

    public void previous() {
        if (index > 0) {
            showStep(index - 1);
        }
    }

    private void updateState() {
        WizardStep current = index >= 0 && index < steps.size() ? steps.get(index) : null;
        titleLabel.setText(current != null ? current.getTitle() : "");
        backButton.setDisable(index <= 0);
        // last is true only for a valid final index. For example, with 3 steps and index 2, Next
        // is hidden and unmanaged so it takes no footer space, and Finish takes its place.
        boolean last = index >= 0 && index == steps.size() - 1;
        nextButton.setVisible(!last);
        nextButton.setManaged(!last);
        finishButton.setVisible(last);
        finishButton.setManaged(last);
        // Both buttons follow the current step's canContinue. refresh() re-runs this method, which
        // is how a change in that answer reaches the buttons.
        boolean can = current != null && current.canContinue();
        nextButton.setDisable(!can);
        finishButton.setDisable(!can);
    }

    public void setOnSkip(Runnable onSkip) {
        this.onSkip = onSkip;
    }

    public void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    /**
     * The same instance the steps mutate, so the owner reads their results from it.
     */
    public ApplicationPreferences getDraft() {
        return draft;
    }
}
