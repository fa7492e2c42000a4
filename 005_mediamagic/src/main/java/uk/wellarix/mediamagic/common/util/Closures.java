package uk.wellarix.mediamagic.common.util;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.functions.BgFunction;
import uk.wellarix.mediamagic.core.debug.MLogger;

public class Closures {

	private static final Logger	log;

	static {
		log = MLogger.log(Closures.class);
	}

	/**
	 * Execute the function and pipe the input and the result to the peek function
	 *
	 * @param <R>
	 *            the result
	 * @param f
	 *            the function to execute
	 * @param peek
	 *            a bi-func that is piped both the input and output.
	 * @return the output.
	 */
	public static <T, R> Function<T, R> peek(final Function<T, R> f, final BiConsumer<T, R> peek) {
		return (x) -> {
			R y = f.apply(x);
			peek.accept(x, y);
			return y;
		};
	}

	/**
	 * A null target matches only null; otherwise equals is called on the tested value.
	 */
	public static <T> Predicate<T> equalTo(final T to) {
		if (to == null) {
			return (x) -> x == null;
		}
		return (x) -> {
			if (x == null) {
				return to == null;
			}
			return x.equals(to);
		};
	}

	/**
	 * Returns a function that attempts to cast the object to Type
	 *
	 * @param <T>
	 *            The type to cast to.
	 * @param cls
	 *            the class token for the cast.
	 * @return a function to cast to Type T
	 */
	public static <T, R> Function<R, T> cast(final Class<T> cls) {
		// Null passes through; a value of the wrong type throws ClassCastException.
		return (R obj) -> {
			if (obj == null) {
				return null;
			}
			return cls.cast(obj);
		};
	}

	/**
	 * Safely resolves a supplier, treating a NullPointerException as an empty result.
	 */
	public static <S> Optional<S> resolve(Supplier<S> supplier) {
		// Only NullPointerException becomes empty; any other exception propagates.
		try {
			return Optional.ofNullable(supplier.get());
		} catch (NullPointerException e) {
			return Optional.empty();
		}
	}

	public static <R> Supplier<R> nullsTo(final Supplier<R> getter, R nullValue) {
		return () -> {
			try {
				R value = getter.get();
				return value == null ? nullValue : value;
			} catch (NullPointerException e) {
				return nullValue;
			}
		};
	}

	/**
	 * Returns nullValue without calling getter when the input is null, when getter returns null,
	 * or when getter throws NullPointerException.
	 */
	public static <P, R> Function<P, R> nullsTo(final Function<P, R> getter, R nullValue) {
		return (x) -> {
			try {
				if( x == null ) {
					return nullValue;
				}
				R value = getter.apply(x);
				return value == null ? nullValue : value;
			} catch (NullPointerException e) {
				return nullValue;
			}
		};
	}

	/**
	 * Same rules as nullsTo, for primitive int results.
	 */
	public static <T> ToIntFunction<T> nullsToInt(final ToIntFunction<T> getter, int nullValue) {
		return (x) -> {
			try {
				if( x == null ) {
					return nullValue;
				} else {
					return getter.applyAsInt(x);
				}
			} catch (NullPointerException e) {
				return nullValue;
			}
		};
	}

	/**
	 * @deprecated use the optional version instead {@link Closures#get(java.util.function.Supplier) }
	 */
	@Deprecated
	public static <P> P get(Supplier<P> supplier, P nullValue) {
		try {
			P value = supplier.get();
			return value == null ? nullValue : value;
		} catch (NullPointerException e) {
			return nullValue;
		}
	}

	public static <P> Optional<P> get(Supplier<P> supplier) {
		try {
			P value = supplier.get();
			return value == null ? Optional.empty() : Optional.of(value);
		} catch (NullPointerException e) {
			return Optional.empty();
		}
	}

	/**
	 * Composes two functions i.e. a( b(x) )
	 *
	 * @param <X>
	 *            The type of the input to the b function
	 * @param <R>
	 *            The type of the output from the b function and input to the a
	 *            function.
	 * @param <S>
	 *            The type of the output of the a function.
	 *
	 * @param a
	 *            the a function that accepts as input the output of the b
	 *            function.
	 * @param b
	 *            the b function that takes X as input
	 * @return a function that can be passed around as a closure.
	 */
	public static <X, R, S> Function<X, S> compose(final Function<R, S> a, Function<X, R> b) {
		return a.compose(b);
	}

	/**
	 * Selects the next function if the left function returns a non null
	 * value.
	 *
	 * @return null if the result of f1 is null, otherwise the result of f2
	 */
	public static <A, B, C> Function<A, C> select(Function<A, B> f1, Function<B, C> f2) {
		// f2 is never called with null; a null from f1 short-circuits to null.
		return (a) -> {
			B b = f1.apply(a);
			if (b == null) {
				return null;
			}
			return f2.apply(b);
		};
	}

	/**
	 * Composes the two functions i.e. b(a(x)) or a then b
	 *
	 * @param <X>
	 *            The type of the input to the a function
	 * @param <R>
	 *            The type of the output from the a function and input to the b
	 *            function.
	 * @param <S>
	 *            The type of the output of the b function.
	 *
	 * @param a
	 *            the first function that accepts as input the input to the
	 *            function.
	 * @param b
	 *            the second function that takes the output of the first
	 *            function as an input.
	 * @return a function that can be passed around as a closure.
	 */
	public static <X, R, S> Function<X, S> follows(final Function<X, R> a, final Function<R, S> b) {
		return a.andThen(b);
	}

	/**
	 * Composes the two functions i.e. b(a(x)) or a then b
	 *
	 * @param <S>
	 *            The type of the input to the a function and the input to the b
	 *            function.
	 *
	 * @param a
	 *            the first function that accepts as input the input to the
	 *            function.
	 * @param b
	 *            the second function that takes the output of the first
	 *            function as an input.
	 * @return a function that can be passed around as a closure.
	 */
	public static <S> UnaryOperator<S> follows(final UnaryOperator<S> a, final UnaryOperator<S> b) {
		// a is applied first, then b.
		return (s) -> b.apply(a.apply(s));
	}

	/**
	 * returns a function that will format the output from the closure using the
	 * defined format.
	 *
	 * @param <T>
	 *            The input type
	 * @param <R>
	 *            the output type from the closure
	 * @param closure
	 *            the closure to run
	 * @param format
	 *            the format for the output
	 * @return a function that can be passed around as a closure.
	 */
	public static <T, R> Function<T, String> format(final Function<T, R> closure, final String format) {
		return (x) -> {
			// The closure result is the only format argument, so the format must take exactly one.
			return String.format(format, closure.apply(x));
		};
	}

	public static <T, R> R guardedValue(final T obj, final Function<T, R> closure, final R defaultValue) {
		try {
			// getter is never called for a null obj.
			return obj == null ? defaultValue : closure.apply(obj);
		} catch (NullPointerException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns a wrapper for the executable function that turns the checked exception into a RuntimeException.
	 */
	public static <T, R> Function<T, R> throwing(BgFunction<T, R> f) {

		// Every Exception is wrapped, including unchecked ones, so callers see a RuntimeException
		// whose cause is the original.
		return (a) -> {
			try {
				return f.apply(a);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

	/**
	 * Catches Throwable, including Errors, logs it and returns the fallback's value.
	 */
	public static <T> Supplier<T> excpetionally(Callable<T> f, Supplier<T> onException) {
		return () -> {
			try {
				return f.call();
			} catch (Throwable e) {
				log.error("While executing funciton", e);
				return onException.get();
			}

		};
	}

	/**
	 * returns the first non null value in the supplier of the input list.
	 *
	 * @param <T>
	 *            the type of the values
	 * @param suppliers
	 *            a list of suppliers
	 * @return the first non-null or null if not found.
	 */
	public static <T> T coalesce(final List<Supplier<T>> suppliers) {
		// Suppliers run in list order, and none after the first non-null result are called.
		T t = null;
		for (Supplier<T> s : suppliers) {
			t = s.get();
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Starts a chain of nullable suppliers; the first non-null value is returned.
	 *
	 * <pre>
	 * <code>
	 * Closures.coalesce( products::getFirst ).orElse( products::getLast ).get()
	 * </code>
	 * </pre>
	 */
	public static <T> CoalesceSupplier<T> coalesce(Supplier<T> t) {
		return () -> t.get();
	}

	/**
	 * An interface that enables short hand for coalescing multiple nullable getters.
	 *
	 * @param <T> the type to return
	 */
	public static interface CoalesceSupplier<T> extends Supplier<T> {
		/**
		 * Lazy: the chain is re-evaluated on every get, and supplier runs only when the earlier
		 * result is null.
		 */
		default CoalesceSupplier<T> orElse(Supplier<T> supplier) {
			return () -> {
				T t = this.get();
				return t != null ? t : supplier.get();
			};

		}

		default CoalesceSupplier<T> orElse(T value) {
			return () -> {
				T t = this.get();
				return t != null ? t : value;
			};
		}
	}

}
