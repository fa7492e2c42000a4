/*
 * Renders a DirectoryField as a non-editable path field and an icon-only browse button; a choice
 * is written back to the control's file property, and the text follows by binding.
 */
package uk.wellarix.mediamagic.fx.control;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;

import uk.wellarix.mediamagic.accio.AwesomeIcon;
import uk.wellarix.mediamagic.fx.binding.MBindings;

class DirectoryFieldSkin extends SkinBase<DirectoryField> {

    /**
     * Shared by every skin, so each chooser opens where the last successful choice in any field
     * was made.
     */
    public static File initialDirectory = null;

    TextField fileField = new TextField();
    Button browseButton = new Button("Browse", new AwesomeIcon('\uf07c'));

    public DirectoryFieldSkin(DirectoryField control) {
       super(control);

       browseButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
       browseButton.setOnAction((a) -> getFile(a));

       fileField.setEditable(false);
       fileField.textProperty().bind(MBindings
               .asString(control.fileProperty(), File::getPath));

       HBox.setHgrow(fileField, Priority.ALWAYS);

       this.getChildren().add(new HBox(5, fileField, browseButton));
   }

    public void getFile(ActionEvent e){
       DirectoryChooser dc = new DirectoryChooser();
       if(initialDirectory != null) dc.setInitialDirectory(initialDirectory);
       // Needs the control to be in a shown scene for its window; cancelling returns null, which
       // clears the control's file while initialDirectory is kept.
       File f = dc.showDialog(getSkinnable().getScene().getWindow());
       if(f != null) initialDirectory = f;
       getSkinnable().setFile(f);
    }

}
