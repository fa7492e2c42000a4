/*
 * Base converter that stores a size and scale set through SizeParams for subclasses to read.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.math.MathContext;

import javafx.util.StringConverter;

public abstract class MStringConverter<T> extends StringConverter<T> implements SizeParams {
	/**
	 * Defaults are an unbounded size and a scale equal to the DECIMAL32 precision of 7 digits.
	 */
	private int size = Integer.MAX_VALUE;
	private int scale = MathContext.DECIMAL32.getPrecision();

	
	@Override public void setSize(int size, int scale) {
		this.size = size;
		this.scale = scale;
	}

	public final int getSize() {
		return size;
	}

	public final int getScale() {
		return scale;
	}
}
