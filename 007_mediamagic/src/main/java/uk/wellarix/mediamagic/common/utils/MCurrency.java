/*
 * Converts between currency amounts and text in the default locale. Parsing either evaluates an
 * arithmetic expression through MathEval, or strips a sign and a currency symbol and parses the
 * rest to BigDecimal. Formatting uses the locale's currency format with a chosen scale. Currency
 * codes resolve through getCurrency, which falls back to a locale currency rather than throwing.
 */
package uk.wellarix.mediamagic.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

import uk.wellarix.mediamagic.debug.MLogger;

public class MCurrency {

	public final static String[] SUPPORTED_CURRENCIES = { "GBP", "USD", "EUR" };
	/**
	 * Filled on the first getCurrencies call and then handed out as the same array, so writing
	 * into it changes later results.
	 */
	private static Currency[] CURRENCIES;

	/**
	 * A null code gives the default locale's currency; an unknown code is logged and replaced by
	 * the currency of the default locale.
	 */
	public static Currency getCurrency(String text) {
		if (text == null)
			return getDefaultCurrency();
		Currency c;
		try {
			c = Currency.getInstance(text);
		} catch (IllegalArgumentException e) {
			MLogger.log(MCurrency.class).severe("Unkown currency " + text);
			c = null;
		}
		if (c == null)
			c = Currency.getInstance(Locale.getDefault());
		return c;
	}

	public static Currency[] getCurrencies() {
		if (CURRENCIES == null) {
			Currency[] c = new Currency[SUPPORTED_CURRENCIES.length];
			for (int i = 0; i < c.length; i++) {
				c[i] = getCurrency(SUPPORTED_CURRENCIES[i]);
			}
			CURRENCIES = c;
		}
		return CURRENCIES;
	}

	public static Currency getDefaultCurrency() {
		return NumberFormat.getCurrencyInstance().getCurrency();
	}

	public static BigDecimal stringToValue(Currency currency, String text) throws ParseException {
		return stringToValue(currency, 11, 3, text);
	}

	public static BigDecimal stringToValue(String currency, String text) throws ParseException {
		return stringToValue(getCurrency(currency), 11, 3, text);
	}

	public static BigDecimal stringToValue(Currency currency, int width, int scale, String text) throws ParseException {
		if (text.length() > 0) {
			// Operators are searched from index 1, so a lone leading minus such as "-5" takes the
			// parsing branch; "10/4" passes checkSyntax and becomes 2.5, then 2.500 at scale 3.
			if ((text.indexOf("-", 1) >= 0 || text.indexOf("+", 1) >= 0 || text.indexOf("*", 1) >= 0 || text.indexOf("/", 1) >= 0)
					&& MathEval.checkSyntax(text)) {
				return new BigDecimal(MathEval.evaluateDouble(text)).setScale(scale, RoundingMode.HALF_UP);
			} else {
				text = text.trim();
				boolean negate = false;
				if (text.startsWith("-")) {
					negate = true;
					text = text.substring(1).trim();
				}
				NumberFormat f = NumberFormat.getInstance();
				f.setCurrency(currency);
				String symbol = f.getCurrency().getSymbol();

				// The symbol is stripped only after any leading minus has been removed.
				if (text.startsWith(symbol)) {
					text = text.substring(symbol.length());
				}
				// Without BigDecimal parsing, parse returns a Long or Double and the method
				// returns null below.
				if (f instanceof DecimalFormat)
					((DecimalFormat) f).setParseBigDecimal(true);
				else {
					MLogger.log(Currency.class).severe("NumberFormat is not instance of DecimalFormat");
				}
				f.setMaximumFractionDigits(scale);
				f.setMinimumFractionDigits(2);
				f.setMaximumIntegerDigits(width - scale);
				f.setMinimumIntegerDigits(1);
				// Parsing starts at the beginning and may stop early, so text after the number is
				// ignored; text that does not start with a number throws ParseException.
				Number n = f.parse(text);
				if (n instanceof BigDecimal) {
					if (scale > 100) {
						MLogger.log(MCurrency.class).warning("Truncating scale for value: " + text + " --> " + n + " -- " + scale);
						scale = 100;
					}
					// "12.3456" at scale 3 gives 12.346; the stripped sign is restored afterwards,
					// so "-12.5" gives -12.500.
					BigDecimal nb = ((BigDecimal) n).setScale(scale, RoundingMode.HALF_UP);
					if (negate) {
						return nb.negate();
					}
					return nb;
				} else {
					MLogger.log(Currency.class).severe("Double value found at Currency Formatter");
					return null;
				}
			}

		}

		return null;
	}

	public static String valueToString(Currency currency, Object obj) {
		return valueToString(currency, 11, 3, obj);
	}

	public static String valueToString(Currency currency, Object obj, int presision) {
		return valueToString(currency, 11, presision, obj);
	}

	public static String valueToString(String currency, Object obj) {
		return valueToString(getCurrency(currency), 11, 2, obj);
	}

	public static String valueToString(Object obj) {
		return valueToString(getDefaultCurrency(), 11, 2, obj);
	}

	/**
	 * Converts a value to a String with the given currency. Returns "" if obj is null.
	 *
	 */
	public static String valueToString(Currency currency, int width, int scale, Object obj) {
		if (obj == null)
			return "";
		if (obj instanceof Number) {
			NumberFormat nf = NumberFormat.getCurrencyInstance();

			nf.setCurrency(currency);
			if (currency.getCurrencyCode().equals("USD")) {
				// Shows the US dollar as US$.
				DecimalFormatSymbols symbols = ((java.text.DecimalFormat) nf).getDecimalFormatSymbols();
				symbols.setCurrencySymbol("US$");
				((java.text.DecimalFormat) nf).setDecimalFormatSymbols(symbols);
			}

			nf.setMinimumFractionDigits(2);
			nf.setMinimumIntegerDigits(1);
			// A scale below 2 also lowers the minimum fraction digits set above, so scale 0 prints
			// no decimals.
			nf.setMaximumFractionDigits(scale);
			// The defaults allow 8 integer digits; DecimalFormat drops the highest digits beyond
			// that.
			nf.setMaximumIntegerDigits(width - scale);
			String result = nf.format(obj);
			return result;
		} else
			return "";

	}
}
