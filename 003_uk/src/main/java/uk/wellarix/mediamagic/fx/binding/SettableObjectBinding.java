/*
 * A binding that reads through getter and writes through setter. It recomputes when any of deps
 * invalidates, and it also acts as a Property so it can take part in bidirectional bindings. A
 * write goes only to setter; the new value appears after a dependency invalidates and computeValue
 * runs the getter again. One-way bind is rejected.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableObjectValue;

public class SettableObjectBinding<T> extends ObjectBinding<T> implements Property<T>, WritableObjectValue<T> {

	final Supplier<T> getter;
	final Consumer<T> setter;
	final Object bean;
	final String name;

	public SettableObjectBinding(Object bean, String name, Supplier<T> getter, Consumer<T> setter, Observable ... deps) {
		this.bean = bean;
		this.name = name;
		this.getter = getter;
		this.setter = setter;
		bind(deps);
	}

	@Override
	protected T computeValue() {
		return getter.get();
	}

	@Override
	public void setValue(T value) {
		set(value);
	}

	@Override
	public void set(T value) {
		// Writes are refused while isBound reports a bound dependency property.
		if(isBound()) throw new RuntimeException("A bound value cannot be set.");
		setter.accept(value);
	}

	@Override
	public void bindBidirectional(Property<T> other) {
		// The standard bidirectional binding writes back through setValue, which reaches the
		// setter through set.
		Bindings.bindBidirectional(this, other);
	}

	@Override
	public void unbindBidirectional(Property<T> other) {
		Bindings.unbindBidirectional(this, other);
	}

	@Override
	public Object getBean() {
		return bean;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns true as soon as a dependency that is a Property is bound; dependencies that are not
	 * properties are ignored.
	 */
	@Override
	public boolean isBound() {
		for(Object o : getDependencies()){
			if(o instanceof Property && ((Property<?>)o).isBound()) return true;
		}
		return false;
	}

	@Override
	public void bind(ObservableValue<? extends T> observable) {
		throw new UnsupportedOperationException("Cannot bind this type of property");
	}

	@Override
	public void unbind() {
	}
}
