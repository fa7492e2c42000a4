/*
 * Spinner value factory for long values that starts at min and moves by amount × step, held within
 * [min, max].
 */
package uk.wellarix.mediamagic.fx.control;

import javafx.scene.control.SpinnerValueFactory;

class LongValueFactory extends SpinnerValueFactory<Long> {

	private final long min;
	private final long max;
	private final long step;

	public LongValueFactory(long min, long max, long step) {
		this.min = min;
		this.max = max;
		this.step = step;
		setValue(min);
	}

	@Override
	public void decrement(int amount) {
		// With min 0, step 5 and value 3, one decrement gives max(0, -2) = 0.
		setValue(Math.max(min, getValue() - amount * step));

	}

	@Override
	public void increment(int amount) {
		setValue(Math.min(max, getValue() + amount * step));
	}
}
