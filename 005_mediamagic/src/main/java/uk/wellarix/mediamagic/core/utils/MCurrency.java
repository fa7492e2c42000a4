/*
 * Keeps currency settings in static fields and converts between text and BigDecimal amounts.
 * setSupportedCurrencies sets the supported codes and their Currency objects together, and
 * getCurrencies needs it to have run first. The default currency is used for a null code and for
 * the formatting overloads that take no currency. Parsing either evaluates an arithmetic
 * expression or strips a sign and currency symbol before a locale number format reads the text;
 * formatting uses the locale currency format with limits on digit counts.
 */
package uk.wellarix.mediamagic.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class MCurrency {

	private static final Logger log = MLogger.log(MCurrency.class);

	/**
	 * Filled lazily by getCountryCodes and reused on later calls.
	 */
	private static List<String> COUNTRY_CODES = null;

	private static String[] SUPPORTED_CURRENCIES = { "GBP", "USD", "EUR" };
	/**
	 * Stays null until setSupportedCurrencies runs, even though SUPPORTED_CURRENCIES has initial
	 * codes.
	 */
	private static Currency[] CURRENCIES;

	private static Currency DEFAULT_CURRENCY = Currency.getInstance("GBP");

	// NON-caching currency getter
	public static Currency getCurrency(final String code) {
		// Resolves in this order: a null code gives the default currency, a valid ISO 4217 code
		// gives that currency, and an unknown code is logged and replaced by the currency of the
		// default locale.
		if (code == null) {
			return getDefaultCurrency();
		}
		Currency c;
		try {
			c = Currency.getInstance(code);
		} catch (final IllegalArgumentException e) {
			log.error("Unkown currency " + code);
			c = null;
		}
		if (c == null) {
			c = Currency.getInstance(Locale.getDefault());
		}
		return c;
	}

	public static Currency[] getCurrencies() {
		if (CURRENCIES == null) {
			throw new IllegalStateException("Currencies not set!");
		}
		return CURRENCIES;
	}

	public static String[] getCurrencyCodes() {
		return SUPPORTED_CURRENCIES;
	}

	public static void setSupportedCurrencies(final String[] currencies) {
		// The array is stored as given, and each code goes through getCurrency, so an unknown code
		// becomes the locale currency instead of failing.
		MCurrency.SUPPORTED_CURRENCIES = currencies;
		final Currency[] converted = new Currency[MCurrency.SUPPORTED_CURRENCIES.length];
		for (int i = 0; i < converted.length; i++) {
			converted[i] = getCurrency(MCurrency.SUPPORTED_CURRENCIES[i]);
		}
		CURRENCIES = converted;
	}

	public static void setDefaultCurrency(final Currency currency) {
		MCurrency.DEFAULT_CURRENCY = currency;
	}

	public static Currency getDefaultCurrency() {
		Objects.requireNonNull(MCurrency.DEFAULT_CURRENCY, "The default currency has not been set");
		return MCurrency.DEFAULT_CURRENCY;
	}

	public static BigDecimal stringToValue(final Currency currency, final String text) throws ParseException {
		return MCurrency.stringToValue(currency, 11, 3, text);
	}

	public static BigDecimal stringToValue(final String currency, final String text) throws ParseException {
		return MCurrency.stringToValue(getCurrency(currency), 11, 3, text);
	}

	/**
	 * width counts all digits and scale the fractional ones, so the defaults 11 and 3 allow eight
	 * integer digits; empty text returns null.
	 */
	public static BigDecimal stringToValue(final Currency currency, final int width, int scale, String text) throws ParseException {
		if (text.length() > 0) {
			// evaluate as an expression when an operator follows the first character
			if ((text.indexOf("-", 1) >= 0 || text.indexOf("+", 1) >= 0 || text.indexOf("*", 1) >= 0 || text.indexOf("/", 1) >= 0)
					&& MathEval.checkSyntax(text)) {
				// Searching for operators from index 1 lets a leading minus, as in "-5", fall
				// through to plain parsing, while "10-2" goes to MathEval.evaluateDouble and the
				// double result is rounded half-up to scale.
				return new BigDecimal(MathEval.evaluateDouble(text)).setScale(scale, RoundingMode.HALF_UP);
			}
			// attempt using NumberFormat
			text = text.trim();
			// The sign is removed before the currency symbol so that text with a minus in front of
			// the symbol still parses; it is applied again to the rounded result.
			boolean negate = false;
			if (text.startsWith("-")) {
				negate = true;
				text = text.substring(1).trim();
			}
			final NumberFormat f = NumberFormat.getInstance();
			f.setCurrency(currency);
			final String symbol = f.getCurrency().getSymbol();
			if (text.startsWith(symbol)) {
				text = text.substring(symbol.length());
			}

			// With setParseBigDecimal the parse returns a BigDecimal instead of a Long or Double,
			// which the branch below requires; any other result is logged and null is returned.
			if (f instanceof DecimalFormat) {
				((DecimalFormat) f).setParseBigDecimal(true);
			} else {
				log.error("NumberFormat is not instance of DecimalFormat");
			}
			f.setMaximumFractionDigits(scale);
			f.setMinimumFractionDigits(2);
			f.setMaximumIntegerDigits(width - scale);
			f.setMinimumIntegerDigits(1);

			// NumberFormat.parse reads from the start of the text and ignores trailing characters,
			// throwing ParseException only when no number can be read at the beginning.
			final Number n = f.parse(text);

			if (n instanceof BigDecimal) {
				// cap the scale so setScale cannot allocate a huge value
				if (scale > 100) {
					log.warn("Truncating scale for value: " + text + " --> " + n + " -- " + scale);
					scale = 100;
				}
				final BigDecimal nb = ((BigDecimal) n).setScale(scale, RoundingMode.HALF_UP);
				return negate ? nb.negate() : nb;
			} else {
				log.error("Double value found at Currency Formatter");
			}

		}
		return null;
	}

	public static String valueToString(final Currency currency, final Object obj) {
		return MCurrency.valueToString(currency, 11, 3, obj);
	}

	public static String valueToString(final Currency currency, final Object obj, final int presision) {
		return MCurrency.valueToString(currency, 11, presision, obj);
	}

	public static String valueToString(final String currency, final Object obj) {
		return MCurrency.valueToString(getCurrency(currency), 11, 2, obj);
	}

	public static String valueToString(final Object obj) {
		return MCurrency.valueToString(getDefaultCurrency(), 11, 2, obj);
	}

	public static String valueToString(final Object obj, final int width, final int scale) {
		return MCurrency.valueToString(getDefaultCurrency(), width, scale, obj);
	}

	/**
	 * format the number to the scale given.
	 *
	 * @param currency
	 * @param width
	 * @param scale
	 * @param obj
	 * @return
	 */
	public static String valueToString(final Currency currency, final int width, final int scale, final Object obj) {
		// Only Number values are formatted; null or any other type gives an empty string.
		if (obj == null) {
			return "";
		}

		if (obj instanceof Number) {
			final NumberFormat nf = NumberFormat.getCurrencyInstance();
			nf.setCurrency(currency);

			// For USD the symbol is replaced by US$ on this formatter's own copy of the symbols,
			// so other currencies keep the locale's symbol.
			if (currency.getCurrencyCode().equals("USD")) {
				final DecimalFormat df = (DecimalFormat) nf;
				final DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
				symbols.setCurrencySymbol("US$");
				df.setDecimalFormatSymbols(symbols);
			}
			nf.setMinimumFractionDigits(2);
			nf.setMinimumIntegerDigits(1);
			nf.setMaximumFractionDigits(scale);
			nf.setMaximumIntegerDigits(width - scale);
			return nf.format(obj);
		} else {
			return "";
		}
	}

	/**
	 * ISO country codes are sorted by their display name in the default locale on the first call
	 * and cached as an unmodifiable list, so a later locale change does not re-sort them.
	 */
	public static List<String> getCountryCodes() {
		if (COUNTRY_CODES == null) {
			final String[] codes = Locale.getISOCountries();
			final Comparator<String> comp = Comparator.comparing(c -> new Locale("", c).getDisplayCountry());
			Arrays.sort(codes, comp);
			COUNTRY_CODES = Collections.unmodifiableList(Arrays.asList(codes));
		}
		return COUNTRY_CODES;
	}

	public static boolean isDefaultCurrency(final Currency currency) {
		if (currency == null) {
			return false;
		}
		// Compares currency codes, not instances, against the stored default; a null argument
		// never counts as the default.
		return Strings.equals(currency.getCurrencyCode(), DEFAULT_CURRENCY.getCurrencyCode());
	}
}
