/*
 * Fixed-value implementations of the JavaFX observable interfaces, for code that needs an
 * ObservableValue whose value never changes. The value can never change, so every listener method
 * does nothing and never keeps a reference to the listener. The static of overloads choose the
 * type from the argument's static type: Integer gives Int, Boolean gives ConstantBoolean, String
 * gives ConstantString, and anything else gives the generic class. TRUE and FALSE are shared
 * instances, and ofPredicate returns them.
 */
package uk.wellarix.mediamagic.fxcommon;

import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;

public class ObservableConstant<T> implements ObservableObjectValue<T> {

	/* ===========================================================================
	 * Statics 
	 * =========================================================================== */

	public static final ObservableBooleanValue TRUE = new ConstantBoolean(true);
	public static final ObservableBooleanValue FALSE = new ConstantBoolean(false);
	
	/**
	 * May be null; empty() creates an instance holding null.
	 */
	final T value;

	public static final <T> ObservableConstant<T> empty() {
		// Each call creates a new instance rather than reusing a shared one.
		return new ObservableConstant<T>(null);
	}

	public static final <T> Function<T, ObservableBooleanValue> ofPredicate(Predicate<T> pred) {
		// The predicate is tested once, when the returned function is applied. The observable it
		// returns stays fixed even if the answer would later differ.
		return t -> pred.test(t) ? TRUE : FALSE;
	}

	/**
	 * The Integer is unboxed when passed to Int(int), so a null argument throws
	 * NullPointerException.
	 */
	public static final ObservableIntegerValue of(Integer i) {
		return new Int(i);
	}
	public static final ObservableBooleanValue of(Boolean i) {
		// Unboxed into ConstantBoolean(boolean), so a null argument throws NullPointerException.
		return new ConstantBoolean(i);
	}

	/**
	 * A null string is accepted, and get then returns null.
	 */
	public static final <T> ObservableStringValue of(String s) {
		return new ConstantString(s);
	}
	/**
	 * Overloads are resolved at compile time, so of((Object) 5) reaches this method and returns an
	 * ObservableConstant, not an Int.
	 */
	public static final <T> ObservableValue<T> of(T obj) {
		return new ObservableConstant<>(obj);
	}
	public ObservableConstant(T value) {
		super();
		this.value = value;
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public T get() {
		return value;
	}

	/**
	 * The value never changes and so never invalidates; the listener is not stored, and the
	 * matching remove has nothing to undo.
	 */
	@Override
	public void addListener(InvalidationListener listener) {

	}

	@Override
	public void removeListener(InvalidationListener listener) {

	}

	@Override
	public void addListener(ChangeListener<? super T> listener) {

	}

	@Override
	public void removeListener(ChangeListener<? super T> listener) {

	}

	public static class Int implements ObservableIntegerValue
	{
		final int i;

		public Int(int i) {
			super();
			this.i = i;
		}

		@Override
		public double doubleValue() {
			// Widening conversions: long and double are exact, but float rounds above 2^24; for
			// example, 16777217 becomes 16777216.0f.
			return i;
		}

		@Override
		public float floatValue() {
			return i;
		}

		@Override
		public int intValue() {
			return i;
		}

		@Override
		public long longValue() {
			return i;
		}

		@Override
		public void addListener(ChangeListener<? super Number> listener) {

		}

		@Override
		public Number getValue() {
			return i;
		}

		@Override
		public void removeListener(ChangeListener<? super Number> listener) {

		}

		@Override
		public void addListener(InvalidationListener listener) {

		}

		@Override
		public void removeListener(InvalidationListener listener) {

		}

		@Override
		public int get() {
			return i;
		}

	}
	
	/* ============================================================
	 * Boolean 
	 * ============================================================ */
	
	public static class ConstantBoolean implements ObservableBooleanValue
	{
		final boolean value;

		public ConstantBoolean(boolean v) {
			value = v;
		}

		@Override
		public boolean get() {
			return value;
		}

		@Override
		public void addListener(ChangeListener<? super Boolean> listener) {

		}

		@Override
		public Boolean getValue() {
			return value;
		}

		@Override
		public void removeListener(ChangeListener<? super Boolean> listener) {

		}

		@Override
		public void addListener(InvalidationListener listener) {

		}

		@Override
		public void removeListener(InvalidationListener listener) {

		}
	}
	
	/* ============================================================
	 * String 
	 * ============================================================ */
	
	public static class ConstantString implements ObservableStringValue
	{
		/**
		 * May be null; both get and getValue then return null.
		 */
		final String value;

		public ConstantString(String v) {
			value = v;
		}

		@Override
		public String get() {
			return value;
		}

		@Override
		public void addListener(ChangeListener<? super String> listener) {

		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public void removeListener(ChangeListener<? super String> listener) {

		}

		@Override
		public void addListener(InvalidationListener listener) {

		}

		@Override
		public void removeListener(InvalidationListener listener) {

		}
	}
}
