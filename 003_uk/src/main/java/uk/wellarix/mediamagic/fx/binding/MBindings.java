/*
 * Static factories that wrap JavaFX Bindings to derive booleans, BigDecimal arithmetic and totals,
 * mapped or filtered lists and display strings from observable sources. Each factory registers its
 * source observables as dependencies, so the result is recomputed lazily after any of them
 * invalidates. Most factories check for a null source value and return a default (null, "", an
 * empty list or a given fallback) without calling the caller's function. The add and subtract
 * variants route through binOp, and select hands off to SelectBinding.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.util.StringConverter;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fxcommon.ObservableConstant;
import uk.wellarix.mediamagic.common.util.MCollectionsBase;

public class MBindings {

	private static final Logger log = MLogger.log(MBindings.class);

	/**
	 * The listener logs both the old and the new value at error level under the given label. It
	 * uses a logger obtained for the observable itself, so it serves as a debugging hook passed to
	 * addListener.
	 */
	public static ChangeListener<Object> logChanges(String name) {
		return new ChangeListener<Object>() {
			@Override
			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				MLogger.log(observable).error("{} old value {}", name, oldValue);
				MLogger.log(observable).error("{} new value {}", name, newValue);
			}
		};
	}

	@SuppressWarnings("unchecked")
	public static <T, L extends ObservableList<T>> ChangeListener<L> forListContent(ListChangeListener<T> contentListener){
		return (observable, oldValue, newValue) -> {
			if(oldValue!=null) oldValue.removeListener(contentListener);
			if(newValue!=null) newValue.addListener(contentListener);
		};
	}

	/**
	 * A null value yields def without calling test; for example, def=false with a null value gives
	 * false.
	 */
	public static <T> BooleanBinding createBoolean(ObservableValue<T> obj, boolean def, Predicate<? super T> test){
		return Bindings.createBooleanBinding(()->{
			T value = obj.getValue();
			if(value==null) return def;
			return test.test(value);
		}, obj);
	}

	/**
	 * p1 is seeded from p2 before either listener is attached, so p2's value wins at the start and
	 * the seeding write does not pass back through the listener. The same listener instance is
	 * registered on both properties.
	 */
	public static <T> void convertingBidirectionalBinding(Property<String> p1, Property<T> p2, StringConverter<T> converter){

		BindUtils.ConvertingGenericBidirectionalBinding<String, T> listener = new BindUtils.ConvertingGenericBidirectionalBinding<String, T>(p1, p2, converter::fromString, converter::toString);
		p1.setValue(converter.toString(p2.getValue()));
		p1.addListener(listener);
		p2.addListener(listener);
	}

	public static <T> BooleanBinding isEmpty(ObservableList<T> obj){
		return Bindings.createBooleanBinding(()->obj.isEmpty(), obj);
	}

	public static <T> BooleanBinding isNotEmpty(ObservableList<T> obj){
		return Bindings.createBooleanBinding(()->!obj.isEmpty(), obj);
	}

	public static <T> ObjectBinding<BigDecimal> sum(ObservableList<T> list, Function<T, BigDecimal> extractor){

		return Bindings.createObjectBinding(() -> MCollectionsBase.sum(list, extractor), list);
	}

	/**
	 * The only dependency is the holder, so adding to or removing from the held list does not
	 * invalidate the sum; only replacing the list does.
	 */
	public static <T> ObjectBinding<BigDecimal> sum(ObservableValue<ObservableList<T>> list, Function<T, BigDecimal> extractor){

		return Bindings.createObjectBinding(() -> MCollectionsBase.sum(list.getValue(), extractor), list);
	}

	public static ObjectBinding<BigDecimal> add(ObservableValue<BigDecimal> a, ObservableValue<BigDecimal> b){
		return binOp(a, b, (x, y) -> x.add(y));
	}

	public static ObjectBinding<BigDecimal> add(ObservableValue<BigDecimal> a, BigDecimal b){
		// The constant operand is wrapped as an observable so that binOp can treat both operands
		// the same way.
		return binOp(a, new ObservableConstant<>(b), (x, y) -> x.add(y));
	}

	public static ObjectBinding<BigDecimal> subtract(ObservableValue<BigDecimal> a, ObservableObjectValue<BigDecimal> b){
		return binOp(a, b, (x, y) -> x.subtract(y));
	}

	public static ObjectBinding<BigDecimal> subtract(ObservableValue<BigDecimal> a, BigDecimal b){
		return binOp(a, new ObservableConstant<>(b), (x, y) -> x.subtract(y));
	}

	/**
	 * An empty list returns initial directly; otherwise the stream folds from initial. For
	 * example, [2, 3] with initial 0 and add gives 5.
	 */
	public static ObjectBinding<BigDecimal> reduce(ObservableList<BigDecimal> a, BigDecimal initial, BinaryOperator<BigDecimal> binOp){

		return Bindings.createObjectBinding(()->{
			if(a.isEmpty()) return initial;
			return a.stream().reduce(initial, binOp);
		}, a);
	}

	/**
	 * Each element is mapped to a BigDecimal before the same fold as reduce. Only list changes
	 * invalidate the result, so a change inside an element that the list does not report is not
	 * picked up.
	 */
	public static <T> ObjectBinding<BigDecimal> mapReduce(ObservableList<T> a, Function<T, BigDecimal> map, BigDecimal initial, BinaryOperator<BigDecimal> binOp){

		return Bindings.createObjectBinding(()->{
			if(a.isEmpty()) return initial;
			return a.stream().map(map).reduce(initial, binOp);
		}, a);
	}

	public static <T, R> ObjectBinding<R> get(ObservableValue<T> a, Function<T, R> get){

		return Bindings.createObjectBinding(()->{
			T v = a.getValue();
			if(v==null) return null;
			return get.apply(v);
		}, a);
	}

	/**
	 * A null source gives defaultValue. Any exception from the function is logged at warn level
	 * and replaced by defaultValue, so computing the binding does not throw.
	 */
	public static <T, R> ObjectBinding<R> get(ObservableValue<T> a, R defaultValue, Function<T, R> get){

		return Bindings.createObjectBinding(()->{
			T v = a.getValue();
			if(v==null) return defaultValue;
			try{
				return get.apply(v);
			} catch (Exception e){
				log.warn(e.getMessage(), e);
				return defaultValue;
			}
		}, a);
	}

	public static <T, R> ObjectBinding<ObservableList<R>> getList(ObservableValue<T> a, Function<T, ObservableList<R>> get){

		@SuppressWarnings("unchecked")
		ObjectBinding<ObservableList<R>> objectBinding = Bindings.createObjectBinding(()->{
			T v = a.getValue();
			// A null source yields an empty observable list rather than null, so consumers can
			// bind to the result without null checks.
			if(v==null) return FXCollections.emptyObservableList();
			return get.apply(v);
		}, a);

		return objectBinding;
	}

	/**
	 * Both the list holder and the predicate holder are dependencies. A null predicate returns the
	 * list unfiltered; otherwise each recompute returns a new filtered view.
	 */
	public static <T> ObjectBinding<ObservableList<T>> getFilteredList(ObservableValue<ObservableList<T>> list, ObservableValue<Predicate<T>> filter){

		@SuppressWarnings("unchecked")
		ObjectBinding<ObservableList<T>> objectBinding = Bindings.createObjectBinding(()->{

			ObservableList<T> v = list.getValue();
			Predicate<T> f = filter.getValue();

			if(v==null) return FXCollections.emptyObservableList();
			if(f==null) return v;
			return v.filtered(f);
		}, list, filter);

		return objectBinding;
	}

	public static <T> StringBinding asString(ObservableValue<T> a, Function<? super T, String> get){

		StringBinding b = Bindings.createStringBinding(() -> {
			T av = a.getValue();
			// A null value renders as an empty string without calling the function.
			if (av == null) return "";
			return get.apply(av);
		}, a);

		return b;
	}

	public static <T> StringBinding asString(ObservableValue<T> a, StringConverter<? super T> conv){

		StringBinding b = Bindings.createStringBinding(() -> {
			T av = a.getValue();
			if (av == null) return "";
			return conv.toString(av);
		}, a);

		return b;
	}

	/**
	 * A null currency falls back to the default currency, and a null formatted result becomes "".
	 * The amount and the currency both trigger recomputation, and size and scale pass straight to
	 * the formatter.
	 */
	public static StringBinding asCurrencyString(ObservableValue<Currency> currency, ObservableValue<BigDecimal> a, int size, int scale){

		StringBinding b = Bindings.createStringBinding(() -> {
			Currency currencyVal = currency.getValue();
			if(currencyVal==null) currencyVal = MCurrency.getDefaultCurrency();
			String av = MCurrency.valueToString(currencyVal, size, scale, a.getValue());
			return av==null ? "" : av;
		}, a, currency);

		return b;
	}

	/**
	 * The currency is fixed here, so only the amount is a dependency.
	 */
	public static StringBinding asCurrencyString(Currency currency, ObservableValue<BigDecimal> a, int size, int scale){

		StringBinding b = Bindings.createStringBinding(() -> {
			Currency currencyVal = currency == null ? MCurrency.getDefaultCurrency() : currency;
			String av = MCurrency.valueToString(currencyVal, size, scale, a.getValue());
			return av==null ? "" : av;
		}, a);

		return b;
	}

	/**
	 * The null checks run at construction, so a missing operand fails at the call site and not at
	 * the first evaluation. Either value being null yields null; for example, add(5, null) gives
	 * null.
	 */
	public static ObjectBinding<BigDecimal> binOp(ObservableValue<BigDecimal> a, ObservableValue<BigDecimal> b, BinaryOperator<BigDecimal> op){
		if(a==null) throw new NullPointerException("A cannot be null");
		if(b==null) throw new NullPointerException("B cannot be null");

		ObjectBinding<BigDecimal> objectBinding = Bindings.createObjectBinding(() -> {
			BigDecimal a11 = a.getValue();
			BigDecimal b11 = b.getValue();
			if (a11 == null) return null;
			if (b11 == null) return null;
			return op.apply(a11, b11);
		}, a, b);

		return objectBinding;
	}

	/**
	 * The value is formatted only when test passes, otherwise the result is "". For example, with
	 * test v>0 and format "%d items", 3 gives "3 items" and 0 gives "".
	 */
	public static <T> StringBinding asString(ObservableValue<T> value, Predicate<T> test, String format){

		return new StringBinding(){

			{
				bind(value);
			}

			@Override
			protected String computeValue() {
				T v = value.getValue();
				if(v==null) return "";
				return test.test(v) ? String.format(format, v) : "";
			}};
	}

	public static <T, R> ObjectBinding<R> select(ObservableValue<T> value, Function<T, ObservableValue<R>> get){
		return new SelectBinding<T, R>(value, get);
	}

	/**
	 * Each ObservableValue in the array is replaced by its current value, and other objects are
	 * copied as they are, keeping their positions.
	 */
	private static Object[] extractValues(Object[] objs){
		final int n = objs.length;
		Object[] values = new Object[n];
		for(int i=0;i<n;i++){
			values[i] = extractValue(objs[i]);
		}
		return values;
	}

	/**
	 * Keeps only the ObservableValue arguments, in their original order, for use as dependencies.
	 */
	private static ObservableValue<?>[] extractDependencies(Object... args) {
		List<ObservableValue<?>> dependencies = new ArrayList<>();
		for(Object obj : args){
			if(obj instanceof ObservableValue) dependencies.add((ObservableValue<?>)obj);
		}
		return dependencies.toArray(new ObservableValue<?>[dependencies.size()]);
	}

	private static Object extractValue(Object obj){
		return obj instanceof ObservableValue ? ((ObservableValue<?>)obj).getValue() : obj;
	}
}
