/*
 * Provides a BigDecimal-valued JavaFX binding that derives further bindings from itself: integer
 * comparisons, string renderings and arithmetic with another observable value. Each derived
 * binding lists this binding among its dependencies. It is therefore invalidated when this one is,
 * and it recomputes lazily on the next read. Arithmetic results are built through the static
 * factory, which turns a Callable and its dependencies into a new instance of this same class.
 * Results can therefore be chained, such as a.add(b).divide(c).
 */
package uk.wellarix.mediamagic.fx.binding;

import com.sun.javafx.collections.ImmutableObservableList;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.logging.Level;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.debug.MLogger;

public abstract class BigDecimalBinding extends ObjectBinding<BigDecimal> {

    /**
     * Nulls are ordered after every number: with this value null and other 5 the result is 1, with
     * this at 5 and other null it is -1, and two nulls give 0. Only this binding is a dependency,
     * because other is a fixed value.
     */
    public IntegerBinding compareTo(final BigDecimal other) {
        return Bindings.createIntegerBinding(() -> {
            BigDecimal v = get();
            if (v == null && other == null) {
                return 0;
            } else if (v == null) {
                return 1;
            } else if (other == null) {
                return -1;
            } else {
                return v.compareTo(other);
            }
        }, this);
    }

    /**
     * Uses the same null ordering as the fixed-value form, but both observables are dependencies,
     * so a change in either one invalidates the result.
     */
    public IntegerBinding compareTo(final ObservableValue<BigDecimal> other) {
        return Bindings.createIntegerBinding(() -> {
            BigDecimal v1 = get();
            BigDecimal v2 = other.getValue();
            if (v1 == null && v2 == null) {
                return 0;
            } else if (v1 == null) {
                return 1;
            } else if (v2 == null) {
                return -1;
            } else {
                return v1.compareTo(v2);
            }
        }, this, other);
    }

    /**
     * The converter is called with null whenever this binding holds null, so it has to accept that
     * input.
     */
    public StringBinding asString(final StringConverter<BigDecimal> conv) {
        return new StringBinding() {
            {
                bind(BigDecimalBinding.this);
            }

            @Override
            protected String computeValue() {
                return conv.toString(BigDecimalBinding.this.get());
            }
        };
    }

    public StringBinding asString(final Function<BigDecimal, String> conv) {
        return new StringBinding() {
            {
                bind(BigDecimalBinding.this);
            }

            @Override
            protected String computeValue() {
                return conv.apply(BigDecimalBinding.this.get());
            }
        };
    }


    /**
     * Like every arithmetic binding here, this yields null rather than throwing when either
     * operand is null.
     */
    public BigDecimalBinding add(final ObservableValue<BigDecimal> b) {
        return create(() -> {
            BigDecimal x = get();
            BigDecimal y = b.getValue();
            if (x == null || y == null) {
                return null;
            }
            return x.add(y);
        }, this, b);
    }

    public BigDecimalBinding divide(final ObservableValue<BigDecimal> b) {
        return create(() -> {
            BigDecimal x = get();
            BigDecimal y = b.getValue();
            if (x == null || y == null) {
                return null;
            }
            // compareTo ignores scale, so a divisor such as 0.00 also counts as zero and gives
            // null instead of an ArithmeticException.
            if (y.compareTo(BigDecimal.ZERO) == 0) {
                return null;
            }
            // DECIMAL128 rounds to 34 significant digits, so a non-terminating quotient such as
            // 1/3 is rounded rather than throwing.
            return x.divide(y, MathContext.DECIMAL128);
        }, this, b);
    }

    public BigDecimalBinding subtractFrom(final ObservableValue<BigDecimal> b) {
        return create(() -> {
            BigDecimal x = get();
            BigDecimal y = b.getValue();
            if (x == null || y == null) {
                return null;
            }
            // The operands are reversed here: with this at 3 and b at 10 the result is 7.
            return y.subtract(x);
        }, this, b);
    }

    public BigDecimalBinding subtract(final ObservableValue<BigDecimal> b) {
        return create(() -> {
            BigDecimal x = get();
            BigDecimal y = b.getValue();
            if (x == null || y == null) {
                return null;
            }
            return x.subtract(y);
        }, this, b);
    }

    /**
     * An exception from func is logged and the value becomes null, so a reader cannot tell a
     * failure from a genuine null result.
     */
    public static BigDecimalBinding create(Callable<BigDecimal> func, Observable... dependencies) {
        return new BigDecimalBinding() {
            {
                super.bind(dependencies);
            }

            @Override
            protected BigDecimal computeValue() {
                try {
                    return func.call();
                } catch (Exception e) {
                    MLogger.log(this).log(Level.SEVERE, "Exception while evaluating binding", e);
                    return null;
                }
            }

            @Override
            public ObservableList<?> getDependencies() {
                // Reports the observables given to bind as an unmodifiable list: an empty list for
                // none, a singleton list for one, and otherwise a list over the array.
                return dependencies == null || dependencies.length == 0 ? FXCollections.emptyObservableList() : dependencies.length == 1 ? FXCollections.singletonObservableList(dependencies[0]) : new ImmutableObservableList<>(dependencies);
            }
        };
    }
}
