/*
 * Runs fluent validation over named values. Each check reads a value by name through a lookup
 * function, throws DataCheckException on the first failure and otherwise returns this, so checks
 * can be chained. The constructors are private, so the static with and withPropertyMap factories
 * build every instance; they supply the key set and install the lookup. Callback lets checks be
 * composed and run against one instance.
 */
package uk.wellarix.mediamagic.fx.data;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyProperty;

import uk.wellarix.mediamagic.core.data.DataCheckException;
import uk.wellarix.mediamagic.core.data.DataSet;

public class DataCheck {
	public interface Check {
		public void apply(String name) throws DataCheckException;
	}

	@FunctionalInterface
	public interface Callback {
		public void check(DataCheck data) throws DataCheckException;
		
		/**
		 * Composes two callbacks that run a then b on the same instance. A null side is dropped,
		 * so seq(null, b) returns b itself and seq(null, null) returns null.
		 */
		public static Callback seq(Callback a, Callback b) {
			if (a == null) return b;
		    if (b == null) return a;
			
			return data -> {
				a.check(data);
				b.check(data);
			};
		}
	}
	
	/**
	 * Maps a name to its current value. The value checks call it directly, so it must be set
	 * before they run; every factory sets it.
	 */
	private Function<String,Object> getData;
	private final Set<String> keys;
	
	private DataCheck(Set<String> keys) {
		this.keys = keys;
	}
	
	/**
	 * Duplicate names in the array collapse in the HashSet, and forAll then visits the names in no
	 * fixed order.
	 */
	private DataCheck(String[] keys) {
		this.keys = new HashSet<>(Arrays.asList(keys));
	}
	
	/**
	 * Tests a condition that is not tied to any one name, so the exception is raised with an empty
	 * name.
	 */
	public DataCheck check(String message, BooleanSupplier test) throws DataCheckException {
		if (!test.getAsBoolean()) throw new DataCheckException("", message);
		return this;
	}
	
	public DataCheck setData(Function<String,Object> getData) {
		this.getData = getData;
		return this;
	}
	
	public DataCheck forAll(Check check) throws DataCheckException {
		for (String k : keys) {
			check.apply(k);
		}
		return this;
	}
	
	public DataCheck notNull(String s) throws DataCheckException {
		Object o = getData.apply(s);
		if (o == null) throw new DataCheckException(s, "%s must not be null");
		
		return this;
	}
	
	/**
	 * Fails on null and on a String of length zero. Any other non-null value passes, so a zero
	 * number is not rejected here.
	 */
	public DataCheck notEmpty(String ... ss) throws DataCheckException {
		for (String s : ss) {
			Object o = getData.apply(s);
			if (o == null) throw new DataCheckException(s, "%s must not be empty");
			else if (o instanceof String) {
				if (((String) o).length() <= 0) throw new DataCheckException(s, "%s must not be empty");
			}
		}
		
		return this;
	}
	
	/**
	 * Only BigDecimal values are compared with zero, using compareTo, so 0.00 fails as well as 0.
	 * Non-null values of other types pass.
	 */
	public DataCheck notZero(String s) throws DataCheckException {
		Object o = getData.apply(s);
		if (o == null) throw new DataCheckException(s, "%s must not be empty");
		else if (o instanceof BigDecimal) {
				if (BigDecimal.ZERO.compareTo((BigDecimal) o) == 0) throw new DataCheckException(s, "%s must not be empty");
		}
		
		return this;
	}
	
	/**
	 * Uses compareTo rather than BigDecimal.equals, so scale is ignored and 2.0 matches 2.00.
	 */
	public DataCheck equals(String s, BigDecimal bd) throws DataCheckException {
		Object o = getData.apply(s);
		if (o == null) throw new DataCheckException(s, "%s must not be empty");
		else if (!(o instanceof BigDecimal)) throw new DataCheckException(s, "%s is not a BigDecimal");
		else if (((BigDecimal) o).compareTo(bd) != 0) throw new DataCheckException(s, "%s must be %s", bd);
		
		return this;
	}
	
	public DataCheck lessThanEq(String s, BigDecimal bd) throws DataCheckException {
		Object o = getData.apply(s);
		if (o == null) throw new DataCheckException(s, "%s must not be empty");
		else if (!(o instanceof BigDecimal)) throw new DataCheckException(s, "%s is not a BigDecimal");
		else if (((BigDecimal) o).compareTo(bd) > 0) throw new DataCheckException(s, "%s must be less than or equal to %s", bd);
		
		return this;
	}
	
	public DataCheck lessThan(String s, BigDecimal bd) throws DataCheckException {
		Object o = getData.apply(s);
		if (o == null) throw new DataCheckException(s, "%s must not be empty");
		else if (!(o instanceof BigDecimal)) throw new DataCheckException(s, "%s is not a BigDecimal");
		else if (((BigDecimal) o).compareTo(bd) >= 0) throw new DataCheckException(s, "%s must be less than %s", bd);
		
		return this;
	}
	
	public DataCheck greaterThan(String s, BigDecimal bd) throws DataCheckException {
		Object o = getData.apply(s);
		if (o == null) throw new DataCheckException(s, "%s must not be empty");
		else if (!(o instanceof BigDecimal)) throw new DataCheckException(s, "%s is not a BigDecimal");
		else if (((BigDecimal) o).compareTo(bd) <= 0) throw new DataCheckException(s, "%s must be greater than %s", bd);
		
		return this;
	}
	
	public DataCheck greaterThanEq(String s, BigDecimal bd) throws DataCheckException {
		Object o = getData.apply(s);
		if (o == null) throw new DataCheckException(s, "%s must not be empty");
		else if (!(o instanceof BigDecimal)) throw new DataCheckException(s, "%s is not a BigDecimal");
		else if (((BigDecimal) o).compareTo(bd) < 0) throw new DataCheckException(s, "%s must be greater than or equal to %s", bd);
		
		return this;
	}
	
	/**
	 * The value is cast to LocalDate, so any other type throws ClassCastException instead of
	 * DataCheckException. Equal dates fail because isBefore is strict.
	 */
	public DataCheck before(String s, LocalDate b) throws DataCheckException {
		LocalDate a = (LocalDate) getData.apply(s);
		if (a == null) throw new DataCheckException(s, "%s must not be empty");
		else if (b == null) throw new DataCheckException(s, "%s must not be empty");
		else if (!a.isBefore(b)) throw new DataCheckException(s, "%s must be before %te-%<tb-%<tY", b);
		
		return this;
	}
	
	public DataCheck after(String s, LocalDate b) throws DataCheckException {
		LocalDate a = (LocalDate) getData.apply(s);
		if (a == null) throw new DataCheckException(s, "%s must not be empty");
		else if (b == null) throw new DataCheckException(s, "%s must not be empty");
		else if (!a.isAfter(b)) throw new DataCheckException(s, "%s must be after %te-%<tb-%<tY", b);
		
		return this;
	}
	
	/**
	 * The key set is the map's live keySet view, so forAll also sees keys added to the map later.
	 */
	public static DataCheck with(Map<String,Object> data) {
		return new DataCheck(data.keySet()).setData(s -> data.get(s));
	}
	
	public static DataCheck with(DataSet ds, int rowIndex) {
		return new DataCheck(ds.getMetaData().getColumns()).setData(s -> ds.getValueAt(rowIndex, s));
	}

	/**
	 * A name with no property in the map reads as null, so notNull and notEmpty fail for it.
	 */
	public static DataCheck withPropertyMap(Map<String, ? extends ReadOnlyProperty<?>> data) {
		return new DataCheck(data.keySet()).setData(s -> data == null || data.get(s) == null ? null : data.get(s).getValue());
	}
}
