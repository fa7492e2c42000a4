/*
 * flash animates the pane's -fx-color from startColor to endColor after a 500 ms delay. It runs 10
 * eased 500 ms cycles that auto-reverse, so the colour swings back and forth. Speed caching is on
 * while it runs. On finish the cache hint returns to DEFAULT and the inline style is set to null,
 * which also drops any style set before the flash.
 */
package uk.wellarix.mediamagic.fx.helpers;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.CacheHint;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class Transitions {
  public static final void flash(Pane n, Color startColor, Color endColor) {
    new Transition() {
        {
          setInterpolator(Interpolator.EASE_BOTH);
          setCycleDuration(Duration.millis(500.0D));
          setAutoReverse(true);
          setDelay(Duration.millis(500.0D));
          setCycleCount(10);
          setOnFinished(e -> {
                  n.setCacheHint(CacheHint.DEFAULT);
                  n.setStyle(null);
                });
          n.setCacheHint(CacheHint.SPEED);
          play();
        }
        protected void interpolate(double frac) {
          String i = Colors.toRGBCode(startColor.interpolate(endColor, frac));
          n.setStyle("-fx-color: " + i);
        }
      };
  }
}
