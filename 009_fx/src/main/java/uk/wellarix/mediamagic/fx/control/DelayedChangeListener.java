/*
 * Debounces value changes: each change stores the value and restarts a one-frame timeline, so the
 * consumer gets only the latest value once the delay passes with no further change. The default
 * delay is 500 ms.
 */
package uk.wellarix.mediamagic.fx.control;

import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

public class DelayedChangeListener<T> implements ChangeListener<T> {

	Timeline delay = new Timeline();
	Consumer<T> delayedListener;
	T lastNewValue = null;

	public DelayedChangeListener(Duration delay, Consumer<T> delayedListener) {
		super();
		// The instance initializer has already added the frame, so index 0 exists. It is replaced
		// to change its time while keeping the same finish handler.
		this.delay.getKeyFrames().set(0, new KeyFrame(delay, this.delay.getKeyFrames().get(0).getOnFinished()));
		this.delayedListener = delayedListener;
	}

	public DelayedChangeListener(Consumer<T> delayedListener) {
		this(Duration.millis(500), delayedListener);
	}

	{
		// Passes on the most recent value once the timeline has run without being restarted
		delay.getKeyFrames().add(new KeyFrame(Duration.millis(500), new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				delayedListener.accept(lastNewValue);
			}
		}));
	}

	public void updateValue(T value) {
		lastNewValue = value;
		// Restarting drops any pending delivery. With a 500 ms delay, values at 0, 200 and 400 ms
		// deliver only the third value, at 900 ms.
		delay.playFromStart();
	}

	@Override
	public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
		updateValue(newValue);
	}

}
