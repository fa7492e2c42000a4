/*
 * Converts BigDecimal values to and from text using NumberConverter's parsing and formatting. The
 * two-argument constructor fixes width and scale through setSize.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.math.BigDecimal;

public class BigDecimalConverter extends NumberConverter<BigDecimal> {

	public BigDecimalConverter() {
	}

	public BigDecimalConverter(int width, int scale) {
		setSize(width, scale);
	}

	@Override
	public BigDecimal fromString(String source) {
		return super.toBigDecimal(source);
	}

	@Override
	public String toString(BigDecimal object) {
		return super.toString(object);
	}

}
