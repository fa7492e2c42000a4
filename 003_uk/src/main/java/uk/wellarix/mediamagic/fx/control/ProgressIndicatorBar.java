/*
 * A progress bar with a centred percentage label drawn over it; the progress accessors delegate to
 * the inner ProgressBar, and the label is bound to its progress.
 */
package uk.wellarix.mediamagic.fx.control;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;

import uk.wellarix.mediamagic.core.utils.Strings;

public class ProgressIndicatorBar extends StackPane {
	private final ProgressBar bar = new ProgressBar();
	private final Label label = new Label();

	public ProgressIndicatorBar() {
		getChildren().add(bar);
		getChildren().add(label);
		StackPane.setAlignment(label, Pos.CENTER);
		// Without this the bar stays at its preferred size instead of filling the stack pane.
		bar.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		label.textProperty().bind(Bindings.createStringBinding(() -> labelText(getProgress()), progressProperty()));
	}

	private String labelText(Double progress) {
		// Indeterminate progress (-1) and other negative values give an empty label; 0.5 passes
		// 50.0 to the "{0}%" pattern.
		if (progress == null || progress < 0) {
			return "";
		}
		return Strings.format("{0}%", progress * 100);
	}

	public final void setProgress(double value) {
		bar.setProgress(value);
	}

	public final double getProgress() {
		return bar.getProgress();
	}

	public final DoubleProperty progressProperty() {
		return bar.progressProperty();
	}
}
