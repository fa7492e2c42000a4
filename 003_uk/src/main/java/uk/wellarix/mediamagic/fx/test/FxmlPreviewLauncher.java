package uk.wellarix.mediamagic.fx.test;

import javafx.application.Application;

/**
 * Starts {@link FxmlPreview} when JavaFX is on the class path (an Application subclass cannot be the main class there).
 */
public class FxmlPreviewLauncher {

  public static void main(String[] args) {
    // This does not return until the application exits.
    Application.launch(FxmlPreview.class, args);
  }
}
