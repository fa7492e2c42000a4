/*
 * Immutable holder of a value with its column type and an optional name and currency; every
 * constructor chains to the four-argument one.
 */
package uk.wellarix.mediamagic.data;

import java.util.Currency;

import uk.wellarix.mediamagic.core.data.DataSet;

public class FieldValue {

	public final DataSet.ColType type;
	public final Object value;
	public final String name;
	public final Currency currency;

	public FieldValue(Object value, DataSet.ColType type) {
		this(null, value, type, null);
	}

	/**
	 * FieldValue with CURRENCY type
	 */
	public FieldValue(Object value, Currency currency) {
		// Currency forms fix the type to CURRENCY; the other forms leave currency null, and
		// unnamed forms leave name null.
		this(null, value, DataSet.ColType.CURRENCY, currency);
	}

	public FieldValue(String name, Object value, DataSet.ColType type) {
		this(name, value, type, null);
	}

	/**
	 * FieldValue with CURRENCY type
	 */
	public FieldValue(String name, Object value, Currency currency) {
		this(name, value, DataSet.ColType.CURRENCY, currency);
	}

	public FieldValue(String name, Object value, DataSet.ColType type, Currency currency) {
		this.type = type;
		this.value = value;
		this.name = name;
		this.currency = currency;
	}
}
