/*
 * Shows a read-only text field with "Browse" and "Open" buttons in one row, for the directory path
 * held by the control. The field is bound both ways to the control's file property. A directory
 * picked through Browse is written to that property with setFile, so it appears in the field. Open
 * reads the field's text and passes the path to the desktop to open. The static initialDirectory
 * is shared by every instance, so each chooser starts where the last successful pick ended.
 */
package uk.wellarix.mediamagic.fx.control;

import java.awt.Desktop;
import java.io.File;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;

import javax.swing.SwingUtilities;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.accio.AwesomeIcon;
import uk.wellarix.mediamagic.fx.flow.FXErrors;

class DirectoryTextFieldSkin extends SkinBase<DirectoryTextField> {

    /**
     * Set only when a chooser returns a directory; a cancelled dialog leaves it unchanged.
     */
    public static File initialDirectory = null;

    TextField fileField = new TextField();
    Button browseButton = new Button("Browse", new AwesomeIcon('\uf07c'));
    Button openButton = new Button("Open");


    public DirectoryTextFieldSkin(DirectoryTextField control) {
        super(control);
        // The button keeps the text "Browse" as its label but shows only its icon.
        browseButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        browseButton.setOnAction(event -> getFile(event));
        openButton.setOnAction(event -> openFile(event));

        // The user cannot type a path, so the text changes only through the file property, for
        // example from getFile.
        fileField.textProperty().bindBidirectional(control.fileProperty());
        fileField.setEditable(false);
        HBox.setHgrow(fileField, Priority.ALWAYS);

        // add the file, browse and open button
        getChildren().add(new HBox(5.0, fileField, browseButton, openButton));
    }

    /**
     * Returns without a message when the text is empty or the desktop API is unavailable.
     */
    public void openFile(ActionEvent e) {
        String fileName = fileField.getText();
        if (Strings.isEmpty(fileName))
            return;
        if (! Desktop.isDesktopSupported())
            return;
        if (Strings.isEmpty(fileName))
            return;

        File file = new File(fileName);
        if (file.exists()) {
            // Desktop.open runs later on the Swing event thread, not the JavaFX thread, so any
            // failure is reported from that thread.
            SwingUtilities.invokeLater(() -> {
                try {
                    Desktop.getDesktop().open(file);
                }
                catch (Exception ex) {
                    FXErrors.exception(fileField, "Unable to open file", ex);
                }
            });
        }
        else
            FXErrors.error(fileField, "The directory "+file+" does not exist.");
    }
    /**
     * Needs the control to be in a scene shown in a window, because that window owns the dialog. A
     * cancelled dialog returns null, which clears the file property.
     */
    public void getFile(ActionEvent e) {
        DirectoryChooser dc = new DirectoryChooser();
        if (initialDirectory != null)
            dc.setInitialDirectory(initialDirectory);

        File f = dc.showDialog(getSkinnable().getScene().getWindow());
        if (f != null)
            initialDirectory = f;
        getSkinnable().setFile(f == null ? null : f.toString());
    }

}
