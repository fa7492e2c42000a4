/*
 * Shows the draft's profiles as the last wizard page. The list view is given the draft's own
 * configuration list, so profiles added or removed by earlier steps appear without any copying.
 * onEnter only switches between the list and a message for the empty case.
 */
package uk.wellarix.mediamagic.accio.wizard;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.pref.Configuration;

/**
 * Summary of the setup: the profiles that Finish saves.
 */
public class FinishStep extends WizardStep {

    private final ApplicationPreferences draft;

    private final VBox content = new VBox(8);
    private final Label summary = new Label();
    private final ListView<Configuration> list = new ListView<>();

    public FinishStep(ApplicationPreferences draft) {
        this.draft = draft;
        summary.setWrapText(true);
        list.setPrefHeight(150);
        // Uses the draft list itself as the items, so changes made by other steps through
        // draft.getConfigurations show here directly.
        list.setItems(draft.getConfigurations());
        list.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(Configuration item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getName());
            }
        });
        content.getChildren().addAll(summary, list);
    }

    @Override
    public String getTitle() {
        return "Finish";
    }

    @Override
    public Node getContent() {
        return content;
    }

    @Override
    public void onEnter() {
        boolean none = draft.getConfigurations().isEmpty();
        list.setVisible(!none);
        // Managed is turned off along with visibility, so the hidden list takes no space in the
        // VBox and the summary stands alone.
        list.setManaged(!none);
        summary.setText(none
                ? "Press Finish to start Accio. Add your profiles with the New menu."
                : "Press Finish to save these profiles. Choose one to launch it.");
    }
}
