/*
 * Disables a button for a given number of seconds while counting down in its text, then restores
 * the original text and enables it; the transition acts as its own finished handler.
 */
package uk.wellarix.mediamagic.fx;

import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.util.Duration;

public class EnableTransition extends Transition implements EventHandler<ActionEvent> {
	private final Button button;
	private final String finalText;
	private final int seconds;

	public EnableTransition(Button button, int seconds) {
		this.button = button;
		finalText = button.getText();
		this.seconds = seconds;
		setCycleDuration(Duration.seconds(seconds));
		setAutoReverse(false);
		// The button is disabled as soon as the transition is built, before play is called.
		button.setDisable(true);
		setOnFinished(this);
	}


	@Override
	protected void interpolate(double frac) {
		// Remaining seconds are rounded: with 5 seconds and frac 0.3, 5 × 0.7 = 3.5 rounds to 4,
		// shown as "4...".
		int n = Math.round(this.seconds * (1 - ((float) frac)));
		button.setText(n + "...");
	}

	@Override
	public void handle(ActionEvent event) {
		button.setText(finalText);
		button.setDisable(false);
	}
}
