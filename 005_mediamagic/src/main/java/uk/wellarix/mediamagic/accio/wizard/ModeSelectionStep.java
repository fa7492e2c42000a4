/*
 * Builds the wizard's first page as a three-column grid: a heading across the top, and under it an
 * icon button with a wrapped description for each of the Local, Cloud and Expert modes. Pressing a
 * button writes that mode into the shared draft preferences. It then replaces the wizard's step
 * list with this step followed by fresh steps for that mode, and advances to the next one.
 * canContinue lets the wizard move on only once the draft holds a mode that is neither null nor
 * Unknown.
 */
package uk.wellarix.mediamagic.accio.wizard;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextAlignment;

import uk.wellarix.mediamagic.accio.fx.svg.SVGImage;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.tools.Units;

public class ModeSelectionStep extends WizardStep {

    /**
     * Owning wizard, whose step list is replaced each time a mode is chosen.
     */
    private final SetupWizardPane wizard;
    /**
     * Preferences under construction, shared with every tail step created in buildTail.
     */
    private final ApplicationPreferences draft;
    private final GridPane content;

    public ModeSelectionStep(SetupWizardPane wizard, ApplicationPreferences draft) {
        // The grid is created before build() fills it, and getContent hands out this same instance
        // every time.
        this.content = new GridPane();
        this.wizard = wizard;
        this.draft = draft;
        build();
    }

    private void build() {
        content.setPadding(new Insets(8));
        Label heading = new Label("How will Accio reach your system?");
        GridPane.setHalignment(heading, HPos.CENTER);
        heading.getStyleClass().add("title");
        content.setVgap(Units.ex(1));
        // The three constraints are identical (min 100, pref 200, unbounded max, always grow,
        // centred, fill width), so all three columns grow together as the grid widens.
        ColumnConstraints c = new ColumnConstraints(100, 200, Double.MAX_VALUE, Priority.ALWAYS, HPos.CENTER, true);
        ColumnConstraints c2 = new ColumnConstraints(100, 200, Double.MAX_VALUE, Priority.ALWAYS, HPos.CENTER, true);
        ColumnConstraints c3 = new ColumnConstraints(100, 200, Double.MAX_VALUE, Priority.ALWAYS, HPos.CENTER, true);
        content.getColumnConstraints().addAll(c, c2, c3);

        // The heading spans all three columns in row 0; each mode then owns one column, with its
        // button in row 1 and its description in row 2.
        content.add(heading, 0, 0, 3, 1);
        content.add(getButton(ApplicationPreferences.AppMode.Local), 0, 1);
        content.add(getDescriptionLabel("Connect to an AutoMagic server on your local network."), 0, 2);
        content.add(getButton(ApplicationPreferences.AppMode.Cloud), 1, 1);
        content.add(getDescriptionLabel("Connect over the internet to a hosted AutoMagic server."), 1, 2);
        content.add(getButton(ApplicationPreferences.AppMode.Expert), 2, 1);
        content.add(getDescriptionLabel("Configure connection profiles manually."), 2, 2);
    }

    private Label getDescriptionLabel(String description) {
        Label localLabel = new Label(description);
        localLabel.setWrapText(true);
        localLabel.setTextAlignment(TextAlignment.CENTER);
        return localLabel;
    }

    /*
    Replace the wizard steps after this one with the steps for the chosen mode.
    */
    private void rebuild(ApplicationPreferences.AppMode mode) {
        // Keeping this step first means setSteps sees it in the new list, so its own draft
        // contributions survive and the current index 0 stays valid. next() then lands on the
        // first tail step.
        List<WizardStep> steps = new ArrayList<>();
        steps.add(this);
        steps.addAll(buildTail(mode));
        wizard.setSteps(steps);
        wizard.next();
    }

    private List<WizardStep> buildTail(ApplicationPreferences.AppMode mode) {
        List<WizardStep> tail = new ArrayList<>();
        // Local gives discovery then finish; Cloud gives key generation, cloud host, then finish;
        // Expert or Unknown gives only the finish step. Each call builds new instances, so picking
        // again discards the previous tail.
        if (mode == ApplicationPreferences.AppMode.Local) {
            tail.add(new LocalDiscoveryStep(wizard, draft));
        } else if (mode == ApplicationPreferences.AppMode.Cloud) {
            tail.add(new GenerateKeyStep(wizard));
            tail.add(new CloudHostStep(wizard, draft));
        }
        tail.add(new FinishStep(draft));
        return tail;
    }

    /**
     * Create a mode selection button
     *
     * @param o the mode 'held' in the button
     * @return the configured button
     */
    private Node getButton(final ApplicationPreferences.AppMode o) {
        final Button toggle = new Button();
        toggle.getStyleClass().add("big");
        // The switch covers all four modes; Unknown gets an empty image instead of a loaded icon.
        final SVGImage svg = switch (o) {
            case Cloud -> SVGImage.load(getClass().getResource("/icons/cloud.svg"));
            case Local -> SVGImage.load(getClass().getResource("/icons/local.svg"));
            case Expert -> SVGImage.load(getClass().getResource("/icons/expert.svg"));
            case Unknown -> SVGImage.empty();
        };
        // The icon height is 10 ex, measured against the button's own font.
        svg.setPrefHeight(Units.ex(toggle, 10));
        toggle.setGraphic(svg);

        toggle.setUserData(o);
        toggle.setAlignment(Pos.CENTER);

        toggle.setOnAction(e -> {
            // The mode is stored before rebuild because setSteps re-shows this step and the
            // wizard's button state reads canContinue, which depends on draft.appMode.
            draft.appMode.set(o);
            rebuild(o);
        });
        return toggle;
    }

    @Override
    public String getTitle() {
        return "Choose your setup";
    }

    @Override
    public Node getContent() {
        return content;
    }

    @Override
    public void onEnter() {
    }

    @Override
    public boolean canContinue() {
        // A null or Unknown mode means no button has been pressed yet, so Next stays disabled.
        ApplicationPreferences.AppMode mode = draft.appMode.get();
        return mode != null && mode != ApplicationPreferences.AppMode.Unknown;
    }

}
