/*
 * Parses and formats BigDecimal money amounts for a currency held in an ObservableValue, so the
 * currency can change after construction. Size defaults to 11 and scale to 2. Input text may also
 * be an arithmetic expression, which is evaluated and rounded to the scale. Nested subclasses
 * negate values, read the currency from a table row, or show accounting notation. Static factories
 * build these and filtered variants.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Currency;
import java.util.Objects;

import javafx.beans.value.ObservableValue;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.utils.MathEval;
import uk.wellarix.mediamagic.fx.data.ORow;
import uk.wellarix.mediamagic.fxcommon.ObservableConstant;

public class CurrencyConverter extends NumberConverter<BigDecimal> implements CurrencyParams {

	/**
	 * Negates in both directions: the shown value is the negation of the stored one, and parsed
	 * text is negated before it is returned. Null stays null.
	 */
	public static class Negate extends CurrencyConverter {

		@Override
		public String toString(BigDecimal object) {
			return super.toString(object == null ? null : object.negate());
		}

		@Override
		public BigDecimal fromString(String source) {
			BigDecimal b = super.fromString(source);
			return b == null ? null : b.negate();
		}

	}

	private ObservableValue<Currency> currency;

	public CurrencyConverter() {
		this(MCurrency.getDefaultCurrency(), 11, 2);
	}

	public CurrencyConverter(Currency currency) {
		// A null currency falls back to the default currency.
		this(currency == null ? MCurrency.getDefaultCurrency() : currency, 11, 2);
	}

	public CurrencyConverter(int size, int scale) {
		this(MCurrency.getDefaultCurrency(), size, scale);
	}

	public CurrencyConverter(ObservableValue<Currency> currency) {
		setCurrency(currency);
		setSize(11, 2);
	}

	public CurrencyConverter(ObservableValue<Currency> currency, int size, int scale) {
		setCurrency(currency);
		setSize(size, scale);
	}

	public CurrencyConverter(Currency currency, int size, int scale) {
		this(new ObservableConstant<Currency>(currency), size, scale);
	}

	public final Currency getCurrency() {
		return currency.getValue();
	}

	@Override
	public void setCurrency(Currency currency) {
		// A null currency is rejected with a NullPointerException instead of being stored.
		Objects.requireNonNull(currency);
		setCurrency(ObservableConstant.of(currency));
	}

	public void setCurrency(ObservableValue<Currency> currency) {
		Objects.requireNonNull(currency);
		this.currency = currency;
	}

	@Override
	public BigDecimal fromString(String source) {
		if (source == null)
			return null;
		if (source.length() == 0)
			return null;
		// an operator after the first character means the input is an arithmetic expression
		if ((source.indexOf("-", 1) >= 0 || source.indexOf("+", 1) >= 0 || source.indexOf("*", 1) >= 0 || source.indexOf("/", 1) >= 0)
				&& MathEval.checkSyntax(source)) {
			// Searching for operators from index 1 lets a leading sign such as "-5" be parsed as a
			// plain amount. For "10/3", the double 3.333… is rounded half up to the scale, giving
			// 3.33 at scale 2. Text that fails checkSyntax falls through to normal parsing.
			BigDecimal answer = new BigDecimal(MathEval.evaluateDouble(source));
			return answer.setScale(getScale(), BigDecimal.ROUND_HALF_UP);
		}

		try {
			// Parse failures are rethrown unchecked, wrapping the ParseException.
			return MCurrency.stringToValue(getCurrency(), getSize(), getScale(), source);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString(BigDecimal object) {
		Currency currency = getCurrency();
		// Without a currency, NumberConverter's plain number formatting is used.
		if (currency == null) {
			return super.toString(object);
		}

		return MCurrency.valueToString(currency, getSize(), getScale(), object);
	}

	public static <T extends Number> StringConverter<T> forNumber(final Currency currency, int size, int scale) {
		return new ToStringConverter<T>(i -> {
			if (i == null)
				return null;
			if (i instanceof BigDecimal) {
				return MCurrency.valueToString(currency, size, scale, (BigDecimal) i);
			} else {
				// Non-BigDecimal numbers go through their decimal string, so a double 0.1 becomes
				// exactly 0.1 instead of its binary expansion.
				return MCurrency.valueToString(currency, size, scale, new BigDecimal(i.toString()));
			}
		});
	}

	public static <T extends Number> StringConverter<T> forNumber() {
		return forNumber(MCurrency.getDefaultCurrency(), 11, 2);
	}

	/**
	 * Only allows BigDecimal.ZERO-plus values, i.e. 0 and positive
	 */
	public static NumberConverter<BigDecimal> onlyPlus() {
		// The mapping turns negative amounts into null and keeps zero and positives, e.g. -1
		// becomes null and 0 stays 0.
		return with(new CurrencyConverter(), b -> BigDecimal.ZERO.compareTo(b) > 0 ? null : b);
	}

	public static NumberConverter<BigDecimal> forAccounts() {
		return new AccountsConverter();
	}

	/**
	 * Only allows values below zero, which are then negated
	 */
	public static NumberConverter<BigDecimal> onlyMinusAndNegate() {
		// Zero and positive amounts become null and negatives flip sign, e.g. -7.50 becomes 7.50.
		return with(new CurrencyConverter(), b -> BigDecimal.ZERO.compareTo(b) <= 0 ? null : b.negate());
	}

	/**
	 * Negates the value
	 */
	public static NumberConverter<BigDecimal> negate() {
		return with(new CurrencyConverter(), b -> b.negate());
	}

	public static CurrencyConverter forMultiCurrency() {
		return new MultiCurrencyConverter();
	}

	/**
	 * The row methods use the currency code in the row's "currency" column, which must hold a
	 * String, instead of this converter's own currency.
	 */
	private static class MultiCurrencyConverter extends CurrencyConverter implements TableStringConverter<BigDecimal> {

		public MultiCurrencyConverter() {
			super();
		}

		@Override
		public BigDecimal fromString(ORow row, String string) {
			try {
				String currency = (String) row.getValueAt("currency");
				return MCurrency.stringToValue(MCurrency.getCurrency(currency), getSize(), getScale(), string);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public String toString(ORow row, BigDecimal object) {
			String currency = (String) row.getValueAt("currency");
			return MCurrency.valueToString(MCurrency.getCurrency(currency), getSize(), getScale(), object);
		}

	}

	private static class AccountsConverter extends CurrencyConverter {

		public AccountsConverter() {
			super();
		}

		/**
		 * Zero shows as "--" and negatives appear in parentheses, so -12.5 shows as the formatted
		 * 12.5 wrapped in ( and ).
		 */
		@Override
		public String toString(BigDecimal object) {
			if (object == null)
				return null;
			if (object.signum() == 0)
				return "--";
			if (object.signum() < 0) {
				return "(" + super.toString(object.negate()) + ")";
			}
			return super.toString(object);
		}

		/**
		 * Reverses toString after trimming: "--" gives zero, and "(12.50)" parses the inner 12.50
		 * and negates it to -12.50.
		 */
		@Override
		public BigDecimal fromString(String source) {
			if (source == null)
				return null;

			source = source.trim();
			if (source.equals("--"))
				return BigDecimal.ZERO;
			if (source.startsWith("(") && source.endsWith(")")) {
				BigDecimal out = super.fromString(source.substring(1, source.length() - 1));
				return out == null ? null : out.negate();
			}
			return super.fromString(source);
		}
	}

}
