/*
 * Shows a running javafx Task in its own window. showDialog loads the FXML layout with a fresh
 * TaskDialog as controller, and bind then ties the message label, progress bar and cancel button
 * to the task's properties. Output from MTask or FTask tasks, and the formatted text of any
 * exception the task reports, are appended to one text area that scrolls to its end on each
 * change. Hiding the window cancels the task. bind needs the injected controls, so it must run
 * after the FXML load.
 */
package uk.wellarix.mediamagic.fx;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import res.R;

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.concurrent.FTask;
import uk.wellarix.mediamagic.fx.concurrent.MTask;

public class TaskDialog {

    @FXML private ResourceBundle resources;
    @FXML private URL location;

    @FXML private ImageView imageView;

    @FXML private Button cancelButton;

    @FXML private Label messageLabel;

    @FXML private TextArea outputText;

    @FXML private ProgressBar progressBar;

    /**
     * Run by the FXML loader once the fields are injected; the asserts check injection only when
     * assertions are enabled.
     */
    @FXML
    void initialize() {
        assert cancelButton != null : "fx:id=\"cancelButton\" was not injected: check your FXML file 'TaskPanel.fxml'.";
        assert imageView != null : "fx:id=\"imageView\" was not injected: check your FXML file 'TaskPanel.fxml'.";
        assert messageLabel != null : "fx:id=\"messageLabel\" was not injected: check your FXML file 'TaskPanel.fxml'.";
        assert outputText != null : "fx:id=\"outputText\" was not injected: check your FXML file 'TaskPanel.fxml'.";
        assert progressBar != null : "fx:id=\"progressBar\" was not injected: check your FXML file 'TaskPanel.fxml'.";

        // On every text change, jumps to the bottom and left edge so the newest appended output
        // stays in view.
        outputText.textProperty().addListener((ChangeListener)(observable,oldValue,newValue)->{
            outputText.setScrollTop(Double.MAX_VALUE);
            outputText.setScrollLeft(0);
        });

    }
    /**
     * Binds rather than copies, so the label and bar follow the task until the dialog goes away;
     * each call adds a further set of output and exception listeners.
     */
    public void bind(Task<?> t) {
        messageLabel.textProperty().bind(t.messageProperty());
        progressBar.progressProperty().bind(t.progressProperty());
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                t.cancel();
            }
        });
        // Each change appends the property's new value as it stands, so the area gains one chunk
        // for every value the property takes; other task types show only message, progress and
        // exceptions.
        if(t instanceof MTask){
            ((MTask)t).getStandardOutProperty().addListener(new ChangeListener<String>(){

                @Override
                public void changed(ObservableValue<? extends String> o, String oldValue, String newValue) {
                    outputText.appendText(newValue);
                }

            });
        }else if(t instanceof FTask){
            ((FTask)t).getStandardOutProperty().addListener(new ChangeListener<String>(){

                @Override
                public void changed(ObservableValue<? extends String> o, String oldValue, String newValue) {
                    outputText.appendText(newValue);
                }

            });
        }

        // The button is enabled only while the task runs, so it is disabled before the task starts
        // and again once it succeeds, fails or is cancelled.
        cancelButton.disableProperty().bind(t.runningProperty().not());
        t.exceptionProperty()
                .addListener((ChangeListener<Throwable>) this::onException);
    }
    /**
     * Writes a line of asterisks as a divider, then the formatted exception, after any output
     * already shown.
     */
    public void onException(Observable observable, Throwable oldException, Throwable newException) {
        outputText.appendText("************************************** \n");
        outputText.appendText(MLogger.format(newException));
    }
    /**
     * Returns the same task so the call can be chained; it only shows the dialog and does not
     * start the task.
     */
    public static <T>  Task<T> showDialog(Node parent, Task<T> t) {
        TaskDialog td = new TaskDialog();
        Parent comp = MFXMLLoader.loadFX(TaskDialog.class.getResource("TaskDialog.fxml"), td);
        td.bind(t);
        Stage stage = new Stage();
        // Closing or otherwise hiding the window cancels the task with interruption; on a task
        // that has already finished, cancel changes nothing.
        stage.setOnHidden(e->t.cancel(true));
        stage.setScene(new Scene(comp));
        stage.getScene().getStylesheets().addAll(R.getDefaultStyleSheets());
        comp.setStyle(R.mainStyle.getStyle());
        stage.titleProperty().bind(t.titleProperty());

        // When no owner window is found, the stage opens without an owner rather than failing.
        Window owner = FXUtils.getWindow(parent);

        if(owner!=null){
            stage.initOwner(owner);
        }
        stage.show();
        return t;
    }

}
