/*
 * An object property whose fireValueChangedEvent is public, so code that changes the held object
 * in place can still notify listeners. Its createBinding and createBooleanBinding methods derive
 * values from the property through the static null-guarded helpers.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

public class MObjectProperty<T> extends SimpleObjectProperty<T> {

	@Override
	public void fireValueChangedEvent(){
		super.fireValueChangedEvent();
	}

	public <R> ObservableValue<R> createBinding(Function<T, R> getter){
		return Bindings.createObjectBinding(()->guardedGet(this, getter), this);
	}

	public ObservableBooleanValue createBooleanBinding(Predicate<T> getter){
		return Bindings.createBooleanBinding(()->guardedPredicate(this, getter), this);
	}

	/**
	 * A null observable or a null value yields null, so the getter never receives null.
	 */
	public static <T, R> R guardedGet(ObservableValue<T> t, Function<T, R> getter){
		if(t==null) return null;
		T value = t.getValue();
		if(value==null) return null;
		return getter.apply(value);
	}

	/**
	 * Works like guardedGet but returns false, so the predicate never receives null.
	 */
	public static <T> boolean guardedPredicate(ObservableValue<T> t, Predicate<T> getter){
		if(t==null) return false;
		T value = t.getValue();
		if(value==null) return false;
		return getter.test(value);
	}
}
