/*
 * Object binding over BigDecimal values with arithmetic and comparison that treat null as "no
 * value" instead of failing. Each operation goes through create, which binds a Callable to its
 * dependencies. The Callable is re-evaluated when any dependency is invalidated; an exception is
 * logged and the binding yields null. bigDecimalExpression adapts any observable BigDecimal into
 * this type so the operations can be chained.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.StringConverter;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.misc.ImmutableObservableList;

public abstract class BigDecimalBinding extends ObjectBinding<BigDecimal>
{
private static final Logger log = MLogger.log(BigDecimalBinding.class);

public IntegerBinding compareTo(BigDecimal other)
{
	return Bindings.createIntegerBinding(() -> {
		BigDecimal v = get();
		// Two nulls are equal, and null sorts after any value: a null left side gives 1 and a null
		// right side gives -1.
		if (v == null && other == null)
		{
			return 0;
		}
		if (v == null)
		{
			return 1;
		}
		if (other == null)
		{
			return -1;
		}
		return v.compareTo(other);
	} , this);
}

public IntegerBinding compareTo(ObservableValue<BigDecimal> other)
{
	return Bindings.createIntegerBinding(() -> {
		BigDecimal v1 = get();
		BigDecimal v2 = other.getValue();
		if (v1 == null && v2 == null)
		{
			return 0;
		}
		if (v1 == null)
		{
			return 1;
		}
		if (v2 == null)
		{
			return -1;
		}
		return v1.compareTo(v2);
	} , this, other);
}

public StringBinding asString(StringConverter<BigDecimal> conv)
{
	return new StringBinding()
	{
		{
			bind(BigDecimalBinding.this);
		}

		@Override
		protected String computeValue()
		{
			return conv.toString(BigDecimalBinding.this.get());
		}
	};
}

public StringBinding asString(Function<BigDecimal, String> conv)
{
	return new StringBinding()
	{
		{
			bind(BigDecimalBinding.this);
		}

		@Override
		protected String computeValue()
		{
			return conv.apply(BigDecimalBinding.this.get());
		}
	};
}

public BigDecimalBinding add(ObservableValue<BigDecimal> other)
{
	return create(() -> {
		BigDecimal x = get();
		BigDecimal y = other.getValue();
		// A null operand makes the result null, which propagates through chained bindings.
		return (x == null || y == null) ? null : x.add(y);
	} , this, other);
}

public BigDecimalBinding divide(ObservableValue<BigDecimal> other)
{
	return create(() -> {
		BigDecimal x = get();
		BigDecimal y = other.getValue();
		if (x == null || y == null)
		{
			return null;
		}
		// compareTo is used rather than equals, so zero at any scale, such as 0.00, counts as a
		// zero divisor.
		if (y.compareTo(BigDecimal.ZERO) == 0)
		{
			return null; // Here we don't want any exception. NULL means NaN.
		}
		// DECIMAL128 keeps 34 significant digits, so non-terminating quotients like 1/3 round
		// instead of throwing.
		return x.divide(y, MathContext.DECIMAL128);
	} , this, other);
}

public BigDecimalBinding divide(ObservableValue<BigDecimal> other, RoundingMode roundingMode)
{
	return create(() -> {
		BigDecimal x = get();
		BigDecimal y = other.getValue();
		if (x == null || y == null)
		{
			return null;
		}
		if (y.compareTo(BigDecimal.ZERO) == 0)
		{
			return null; // Here we don't want any exception. NULL means NaN.
		}
		// The result keeps the dividend's scale: 10 / 3 with HALF_UP gives 3, while 10.00 / 3
		// gives 3.33.
		return x.divide(y, roundingMode);
	} , this, other);
}

public BigDecimalBinding subtractFrom(ObservableValue<BigDecimal> other)
{
	return create(() -> {
		BigDecimal x = get();
		BigDecimal y = other.getValue();
		if (x == null || y == null)
		{
			return null;
		}
		// The operands are reversed: the result is other minus this.
		return y.subtract(x);
	} , this, other);
}

public BigDecimalBinding subtract(ObservableValue<BigDecimal> other)
{
	return create(() -> {
		BigDecimal x = get();
		BigDecimal y = other.getValue();
		return (x == null || y == null) ? null : x.subtract(y);
	} , this, other);
}

public static <T> BigDecimalBinding bigDecimalExpression(ObservableObjectValue<BigDecimal> value)
{
	if (value == null)
	{
		throw new NullPointerException("Value must be specified.");
	}
	// An existing BigDecimalBinding is returned as is, without wrapping.
	if (value instanceof BigDecimalBinding)
	{
		return (BigDecimalBinding) value;
	}
	return new BigDecimalBinding()
	{
		{
			super.bind(value);
		}

		@Override
		public void dispose()
		{
			super.unbind(value);
		}

		@Override
		protected BigDecimal computeValue()
		{
			return value.get();
		}

		@Override
		public ObservableList<ObservableObjectValue<BigDecimal>> getDependencies()
		{
			return FXCollections.singletonObservableList(value);
		}
	};
}

public static BigDecimalBinding create(Callable<BigDecimal> func, Observable... dependencies)
{
	return new BigDecimalBinding()
	{
		{
			bind(dependencies);
		}

		@Override
		protected BigDecimal computeValue()
		{
			try
			{
				return func.call();
			}
			catch (Exception e)
			{
				log.error("Exception while evaluating binding", e);
				return null;
			}
		}

		@Override
		public ObservableList<?> getDependencies()
		{
			// The dependency list is sized to match: empty, singleton, or an immutable list
			// wrapping the array.
			return dependencies == null || dependencies.length == 0 ? FXCollections.emptyObservableList()
			        : dependencies.length == 1 ? FXCollections.singletonObservableList(dependencies[0])
			                : new ImmutableObservableList<>(dependencies);
		}
	};
}

}
