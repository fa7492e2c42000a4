/*
 * Previews FXML files live in one window. Each launch argument is a path watched on its own
 * thread. A changed .fxml file is loaded and becomes the scene root, and a changed .css file
 * reloads the default stylesheets. All UI updates go through Platform.runLater, and a load failure
 * shows an error node instead.
 */
package uk.wellarix.mediamagic.fx.test;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import res.R;

import uk.wellarix.mediamagic.core.utils.WatchDir;
import uk.wellarix.mediamagic.fx.Units;
import uk.wellarix.mediamagic.fx.flow.FXErrors;

public class FxmlPreview extends Application {
  public File file;
  public Stage primaryStage;

  @Override
  public void start(Stage primaryStage) throws Exception {
    this.primaryStage = primaryStage;
    primaryStage.setScene(new Scene(new AnchorPane()));
    // Sets the ex unit to twice the default font size before any FXML is loaded.
    Units.setEx(Font.getDefault().getSize() * 2);
    loadCSS();
    primaryStage.setWidth(1024.0);
    primaryStage.setHeight(768.0);

    primaryStage.show();
    List<String> files = this.getParameters().getRaw();
    for (String file : files) {
      new Thread(() -> {
        try {
          WatchDir w = new WatchDir(new File(file).toPath(), true);
          w.processEvents(f -> {
            if (f.getName().endsWith(".fxml")) {
              // Watcher callbacks arrive on the background thread, so the scene is replaced on the
              // FX thread.
              Platform.runLater(() -> {
                loadScene(f, primaryStage);
              });
            } else if (f.getName().endsWith(".css")) {
              Platform.runLater(() -> loadCSS());
            }
          });
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }).start();
    }
  }

  @Override
  public void stop() throws Exception {
    super.stop();
    // Exits the JVM once FX stops, which also ends the watcher threads.
    System.exit(0);
  }

  public void loadCSS() {
    // Clears the list first, so repeated reloads do not stack duplicate stylesheets.
    primaryStage.getScene().getStylesheets().clear();
    primaryStage.getScene().getStylesheets().addAll(R.getDefaultStyleSheets());
  }

  public static void loadScene(File f, Stage primaryStage) {

    Parent n;
    try {
      n = FXMLLoader.load(f.toURI().toURL());
    } catch (IOException e) {
      // An IOException becomes an error node that is shown in place of the view.
      n = FXErrors.exceptionNode(e);
    }
    n.setStyle("-fx-font-size: 24px");

    // Stylesheets belong to the Scene, so they stay in place when the root is swapped.
    primaryStage.getScene().setRoot(n);
    primaryStage.toFront();
  }

  public static void main(String[] args) {
    launch(args);
  }
}
