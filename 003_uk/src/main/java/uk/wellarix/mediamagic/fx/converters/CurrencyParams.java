/*
 * Lets a converter be given the currency it formats amounts in.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.util.Currency;

public interface CurrencyParams {

	public void setCurrency(Currency currency);
}
