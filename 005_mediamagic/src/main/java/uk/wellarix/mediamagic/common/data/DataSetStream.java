/*
 * Static helpers that walk a DataSet row by row and turn its rows into sums, reductions, a
 * first-match index, lists, sets, maps, partitions or collector results. Row-object views go
 * through DataSetSpliterator and DataSetIterable. Most other methods loop over row indices and
 * pass (dataset, row) to caller-supplied predicates and functions while holding the monitor from
 * getLock, so a wrapper's lock guards the whole pass. A null dataset or zero rows usually
 * short-circuits to the identity or an empty result. createFieldNameBuilder uses reflection to
 * copy row values into new objects through Column-annotated fields.
 */
package uk.wellarix.mediamagic.common.data;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.IntBinaryOperator;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.common.util.MCollectionsBase;
import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.data.DataSetRow;
import uk.wellarix.mediamagic.core.data.DataSetWrapper;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.data.DataSetIterable;
import uk.wellarix.mediamagic.data.DataSetSpliterator;
import uk.wellarix.mediamagic.data.DataUtils;

/**
 * Utility class for working with DataSet Streams, Iterables, and other collections.
 */
public class DataSetStream 
	{

	/**
	 * Gathers all rows into a list, then builds an ArrayDataSet from the first row's metadata and
	 * appends every row to it, so all rows get that first row's columns; an empty stream yields
	 * DataUtils.getEmptyDataSet instead.
	 */
	public Collector<DataSetRow, ?, DataSet> toDataSet()
		{
		return Collectors.collectingAndThen(
				Collectors.<DataSetRow>toList(),
				l -> {
					if (l.isEmpty())
						return DataUtils.getEmptyDataSet();
					DataSetRow r = l.get(0);
					ArrayDataSet ds = ArrayDataSet.of(r.getMetaData());
					l.forEach(ds::addRow);
					return ds;					
				}
				);
		}	
	
	/**
	 * A DataSetWrapper supplies its own lock object, so locking on the result coordinates with
	 * other code that uses that lock; any other object is used as its own monitor.
	 */
	public static Object getLock(Object o)
		{
		return (o instanceof DataSetWrapper) ? ((DataSetWrapper)o).getLock() : o;
		}
	
	public static Iterable<DataSetRow> asIterable(DataSet ds)
		{
		// Uses DataSetRow.Row::new as the default builder for each row object.
		return asIterable(ds, DataSetRow.Row::new);
		}
	
	public static <D extends DataSet, T extends DataSetRow> Iterable<T> asIterable(
			D ds,
			DataSetSpliterator.RowBuilder<D,T> gen)
		{
		return new DataSetIterable<>(ds, gen);
		}	  
	
	public static Stream<DataSetRow> asStream(DataSet ds)
	  {
		// The false argument makes the stream sequential, so rows are visited in spliterator order
		// on the caller's thread.
		return StreamSupport.stream(new DataSetSpliterator(ds, DataSetRow.Row::new), false);
	  }
	
	public static <D extends DataSet,  T>
		Stream<T> asStream(D ds, DataSet.RowFunction<D,T> gen)
	  {
		return StreamSupport.stream(new DataSetSpliterator(ds, gen), false);
	  }	
	
	/**
	 * Delegates to the core utils isValidRow, not to the data-package DataUtils imported above.
	 */
	public static <DS extends DataSet> Predicate<DS> validRow(int row)
		{
		return ds -> uk.wellarix.mediamagic.core.utils.DataUtils.isValidRow(row, ds);
		}		

	/**
	 * All-match test that returns true when there are no rows and stops at the first failure; with
	 * five rows and a failure at row 2, only rows 0, 1 and 2 are tested. The row count is read
	 * before the lock is taken.
	 */
	public static <DS extends DataSet> boolean check(DS ds, DataSet.RowPredicate<DS> test)
		{
		int rows = ds.getRowCount();
		if (rows <= 0)
			return true;
		synchronized(getLock(ds))
		  {			
			for (int row = 0; row < rows; row++)
				{
				if (!test.test(ds, row))
					return false;
				}
			return true;
		 }
		}
	
	/**
	 * Tests only the listed indices, in list order, with no range check here; a duplicate index is
	 * tested again.
	 */
	public static <DS extends DataSet> boolean check(DS ds, List<Integer> rows, DataSet.RowPredicate<DS> test)
		{
		if (rows.isEmpty())
			return true;
		synchronized(getLock(ds))
		  {			
			for (int row : rows)
				{
				if (!test.test(ds, row))
					return false;
				}
			return true;
		 }
		}	
	
	/**
	 * Iterates through the spliterator rather than by index, and takes no lock of its own.
	 */
	public static final void forEach(DataSet ds, Consumer<DataSetRow> closure)
		{
		if (ds == null)
			return;
		DataSetSpliterator<DataSet,DataSetRow> s = new DataSetSpliterator<>(ds, DataSetRow.Row::new);
		s.forEachRemaining(closure);
		}
	
	/**
	 * Sums the extractor's value over rows that pass the test and skips null values; for matching
	 * values 2.50, null and 1.25 the result is 3.75. A null dataset or zero rows gives
	 * BigDecimal.ZERO.
	 */
	public static <DS extends DataSet> BigDecimal total(DS ds, DataSet.RowPredicate<DS> test,
			DataSet.RowFunction<DS,BigDecimal> extractor)
		{
		if (ds == null)
			return BigDecimal.ZERO;
		int rows = ds.getRowCount();
		if (rows <= 0)
			return BigDecimal.ZERO;
		BigDecimal reduction = BigDecimal.ZERO;
		synchronized(getLock(ds))
		  {			
			for (int row = 0; row < rows; row++)
				{
				if (test.test(ds, row))
					{
					BigDecimal value = extractor.apply(ds, row);
					if (value != null)
						reduction = reduction.add(value);
					}
				}
		 }
		return reduction;
		}
	
	/**
	 * Accumulates in an int, so a sum past Integer.MAX_VALUE wraps to negative under Java
	 * arithmetic; for example, MAX_VALUE plus 1 becomes MIN_VALUE.
	 */
	public static <DS extends DataSet> int totalInt(DS ds, DataSet.RowPredicate<DS> test,
			DataSet.RowFunction<DS,Integer> extractor)
		{
		if (ds == null)
			return 0;
		int rows = ds.getRowCount();
		if (rows <= 0)
			return 0;
		int reduction = 0;
		synchronized(getLock(ds))
		  {			
			for (int row = 0; row < rows; row++)
				{
				if (test.test(ds, row))
					{
					Number value = extractor.apply(ds, row);
					if (value != null)
						reduction += value.intValue();
					}
				}
		 }
		return reduction;
		}	
	
	
	
	/**
	 * Same as totalInt but accumulates in a long, which raises the overflow limit to
	 * Long.MAX_VALUE.
	 */
	public static <DS extends DataSet> long totalLong(DS ds, DataSet.RowPredicate<DS> test,
			DataSet.RowFunction<DS,Long> extractor)
		{
		if (ds == null)
			return 0L;
		int rows = ds.getRowCount();
		if (rows <= 0)
			return 0L;
		long reduction = 0L;
		synchronized(getLock(ds))
		  {			
			for (int row = 0; row < rows; row++)
				{
				if (test.test(ds, row))
					{
					Number value = extractor.apply(ds, row);
					if (value != null)
						reduction += value.longValue();
					}
				}
		 }
		return reduction;
		}	
	
	/**
	 * Folds every row's extracted value into the accumulator, starting from identity; a null value
	 * skips the accumulator for that row, so the result is identity when every value is null.
	 */
	public static final <A,U,D extends DataSet> A reduce(D ds, A identity,
			DataSet.RowFunction<D,U> extractor, BiFunction<A, U, A> accumulator)
		{
		if (ds == null)
			return identity;
		int rows = ds.getRowCount();
		if (rows <= 0)
			return identity;
		A reduction = identity;
		synchronized(getLock(ds))
		  {			
			for (int row = 0; row < rows; row++)
				{
				U value = extractor.apply(ds, row);
				if (value != null)
					reduction = accumulator.apply(reduction, value);
				}
		 }
		return reduction;
		}
	
	/**
	 * Returns identity when the dataset has no rows, even if the index list is not empty;
	 * otherwise it visits the listed rows in list order.
	 */
	public static final <A,U,D extends DataSet> A reduce(D ds, List<Integer> rows, A identity,
			BiFunction<D, Integer, U> extractor, BiFunction<A, U, A> accumulator)
		{
		if (ds == null)
			return identity;
		int rowCount = ds.getRowCount();
		if (rowCount <= 0)
			return identity;
		if (rows.size() == 0)
			return identity;
		A reduction = identity;
		synchronized(getLock(ds))
		  {			
			for (int row : rows)
				{
				U value = extractor.apply(ds, row);
				if (value != null)
					reduction = accumulator.apply(reduction, value);
				}
		 }
		return reduction;
		}	
	
	/**
	 * Primitive-int fold; with identity 0, values 3, null and 4, and Math::max as accumulator, the
	 * result is 4.
	 */
	public static final <D extends DataSet> int intReduce(D ds, int identity,
			DataSet.RowFunction<D,Integer> extractor, IntBinaryOperator accumulator)
		{
		if (ds == null)
			return identity;
		int rows = ds.getRowCount();
		if (rows <= 0)
			return identity;
		int reduction = identity;
		synchronized(getLock(ds))
		  {			
			for (int row = 0; row < rows; row++)
				{
				Integer value = extractor.apply(ds, row);
				if (value != null)
					reduction = accumulator.applyAsInt(reduction, value);
				}
		 }
		return reduction;
		}
	
	/**
	 * Hands each row index to the closure under the dataset's lock.
	 */
	public static final <D extends DataSet> void forEach(D ds, ObjIntConsumer<D> closure)
		{
		if (ds == null)
			return;
		int rows = ds.getRowCount();
		if (rows <= 0)
			return;
		synchronized(getLock(ds))
		  {			
			for (int row = 0; row < rows; row++)
				{
				closure.accept(ds, row);
				}
		  }	
		}
	
	/**
	 * The container is created before the null check, so a null or empty dataset still returns the
	 * finisher applied to a fresh container. Unlike the fold methods, null extracted values are
	 * passed to the accumulator.
	 */
	public static final <A,R,T,D extends DataSet> R collect(D ds, BiFunction<D,Integer,T> extractor,
			Collector<T,A,R> collector)
		{
		A acc = collector.supplier().get();
		if (ds == null)
			return collector.finisher().apply(acc);
		int rows = ds.getRowCount();
		if (rows <= 0)
			return collector.finisher().apply(acc);
		synchronized(getLock(ds))
		  {			
			BiConsumer<A, T> accumulator = collector.accumulator();
			for (int row = 0; row < rows; row++)
				{
				T value = extractor.apply(ds, row);
				accumulator.accept(acc, value);
				}
		  }
		return collector.finisher().apply(acc);
		}
	
	/**
	 * Returns the index of the first row that passes the test, or empty when no row does.
	 */
	public static final <D extends DataSet> Optional<Integer> findFirst(D ds, DataSet.RowPredicate<D> test)
		{
		if (ds == null)
			return Optional.empty();
		int rows = ds.getRowCount();
		if (rows <= 0)
			return Optional.empty();
		synchronized(getLock(ds))
		  {			
			for (int row = 0; row < rows; row++)
				{
				if (test.test(ds, row))
					return Optional.of(row);
				}
		  }
		return Optional.empty();
		}	
	
	/**
	 * Drops null results. A null dataset gives the immutable emptyList, while zero rows gives a
	 * new empty ArrayList.
	 */
	public static final <R,D extends DataSet> List<R> collectAsList(D ds, DataSet.RowFunction<D,R> closure)
		{
		if (ds == null)
			return Collections.emptyList();
		List<R> l = new ArrayList<>();
		int rows = ds.getRowCount();
		synchronized(getLock(ds))
		  {			
			for (int row = 0; row < rows; row++)
				{
				R r = closure.apply(ds, row);
				if (r != null)
					l.add(r);
				}
		  }
		return l;
		}	
	
	/**
	 * Has no empty-list shortcut; indices are passed to the closure exactly as listed, duplicates
	 * included.
	 */
	public static final <R,D extends DataSet> List<R> collectAsList(D ds, List<Integer> rows, DataSet.RowFunction<? super D,R> closure)
		{
		if (ds == null)
			return Collections.emptyList();
		List<R> l = new ArrayList<>();
		synchronized(getLock(ds))
		  {			
			for (int row : rows)
				{
				R r = closure.apply(ds, row);
				if (r != null)
					l.add(r);
				}
		  }
		return l;
		}	
	
	/**
	 * Duplicates collapse by equals and hashCode, and null results are dropped.
	 */
	public static final <R,D extends DataSet> Set<R> collectAsSet(D ds, DataSet.RowFunction<D,R> closure)
		{
		if (ds == null)
			return Collections.emptySet();
		Set<R> l = new HashSet<>();
		int rows = ds.getRowCount();
		synchronized(getLock(ds))
		  {			
			for (int row = 0; row < rows; row++)
				{
				R r = closure.apply(ds, row);
				if (r != null)
					l.add(r);
				}
		  }
		return l;
		}	
	
	/**
	 * Keeps the later row's value when two rows share a key, because the merge function (a,b) -> b
	 * returns the newer value.
	 */
	public static final <K,V,D extends DataSet> Map<K,V> collectAsMap(D ds,
			DataSet.RowFunction<D,K> key,
			DataSet.RowFunction<D,V> value)
		{
		return collectAsMap(ds, key, value, (a,b) -> b);
		}
	
	/**
	 * Skips rows whose key or value is null; Map.merge calls mergeFunction for a repeated key and
	 * removes the key if it returns null. A null or empty dataset returns an immutable empty map.
	 */
	public static final <K,V,D extends DataSet> Map<K,V> collectAsMap(D ds,
			DataSet.RowFunction<D,K> key,
			DataSet.RowFunction<D,V> value,
			BinaryOperator<V> mergeFunction)
		{
		if (ds == null || ds.getRowCount() == 0)
			return Collections.emptyMap();
		Map<K,V> m = new HashMap<>();
		int rows = ds.getRowCount();
		synchronized(getLock(ds))
		  {			
			for (int row = 0; row < rows; row++)
				{
				K k = key.apply(ds, row);
				V v = value.apply(ds, row);
				if (v != null && k != null)					
					m.merge(k,v,mergeFunction);
				}
		  }
		return m;
		}
	
	/**
	 * Uses put rather than merge, so for a repeated key the last listed row wins.
	 */
	public static final <K,V,D extends DataSet> Map<K,V> collectAsMap(D ds, List<Integer> rows,
			DataSet.RowFunction<D,K> key,
			DataSet.RowFunction<D,V> value)
		{
		if (ds == null || ds.getRowCount() == 0)
			return Collections.emptyMap();
		Map<K,V> m = new HashMap<>();
		synchronized(getLock(ds))
		  {			
			for (int row : rows)
				{
				K k = key.apply(ds, row);
				V v = value.apply(ds, row);
				if (v != null && k != null)
					m.put(k, v);
				}
		  }
		return m;
		}	
	
	/**
	 * Sizes the array by the column count and fills it in getColumnsList order, without taking the
	 * dataset lock.
	 */
	public static final Object[] rowAsArray(DataSet ds, int row)
		{
		Object[] data = new Object[ds.getMetaData().getColumnCount()];
		List<String> cols = ds.getMetaData().getColumnsList();
		for(int i = 0; i < cols.size(); i++)
			data[i] = ds.getValueAt(row, cols.get(i));
		return data;
		}
	
	/**
	 * Null results reach the predicate and land in whichever list it picks; the row count is read
	 * again under the lock.
	 */
	public static final <R,D extends DataSet> Map<Boolean,List<R>> partition(D ds, Predicate<R> pred,
			DataSet.RowFunction<D,R> closure)
		{
		if (ds == null || ds.getRowCount() <= 0)
			return MCollectionsBase.createPartition(Collections.emptyList(), Collections.emptyList());
		List<R> forTrue = new ArrayList<>();
		List<R> forFalse = new ArrayList<>();
		synchronized(getLock(ds))
		  {
			int rows = ds.getRowCount();
			for (int row = 0; row < rows; row++)
				{
				R r = closure.apply(ds, row);
				if (pred.test(r))
					forTrue.add(r);
				else 
					forFalse.add(r);
				}
		  }
		return MCollectionsBase.createPartition(forTrue, forFalse);
		}
	
	/**
	 * Applies the predicate to each mapped value and keeps only the values it accepts.
	 */
	public static final <R,D extends DataSet> List<R> filter(D ds,
			DataSet.RowFunction<D,R> closure, Predicate<R> pred)
		{
		if (ds == null || ds.getRowCount() <= 0)
			return Collections.emptyList();
		List<R> forTrue = new ArrayList<>();
		synchronized(getLock(ds))
		  {
			int rows = ds.getRowCount();
			for (int row = 0; row < rows; row++)
				{
				R r = closure.apply(ds, row);
				if (pred.test(r))
					forTrue.add(r);
				}
		  }
		return forTrue;
		}
	
	/**
	 * Tests the row before mapping it, so the closure runs only for matching rows; null results
	 * are still kept.
	 */
	public static final <R,D extends DataSet> List<R> filter(D ds,
			DataSet.RowPredicate<D> pred, DataSet.RowFunction<D,R> closure)
		{
		if (ds == null || ds.getRowCount() <= 0)
			return Collections.emptyList();
		List<R> forTrue = new ArrayList<>();
		synchronized(getLock(ds))
		  {
			int rows = ds.getRowCount();
			for (int row = 0; row < rows; row++)
				{
				if (pred.test(ds, row))
					{
					R r = closure.apply(ds, row);
					forTrue.add(r);
					}
				}
		  }
		return forTrue;
		}
	

	/**
	 * Reflection over the class runs once, when the builder is created. The returned function
	 * reuses fieldMap and creates a new object for each row it is applied to.
	 */
	public static <T> DataSet.RowFunction<DataSet, T> createFieldNameBuilder(Class<T> cls)
		{
		// Returns the annotated fields, even private ones
		List<Field> fields = ReflectUtils.annotatedFields(cls, Column.class);
		Map<String,Field> fieldMap = new HashMap<>();
		for (Field f : fields)
			{
			f.setAccessible(true); // set accessible, even if private
			Column col = f.getAnnotation(Column.class);
			String colName;
			if (col != null && col.value() != null)
			    colName = col.value();
			else
			    colName = f.getName();
			// When two fields map to the same column name, the later field replaces the earlier
			// one in the map.
			fieldMap.put(colName,f); // default column name = field name
			}
			
		
		return (ds,row) -> {
			try
				{
				DataSetMetaData rsm = ds.getMetaData();
				T pojo = ReflectUtils.newInstance(cls);
				for(String columnName : fieldMap.keySet())
					{
					// Fields whose column is missing from the metadata keep whatever value the new
					// instance already had.
					if (rsm.columnExists(columnName))
						{
						Field field = fieldMap.get(columnName);
						
						// A LocalDate field expects a java.sql.Date value, and a LocalDateTime
						// field expects a Timestamp. Any other value type throws
						// ClassCastException, which the catch below does not wrap.
						if (field.getType() == LocalDate.class)
							{
							Date date = (Date) ds.getValueAt(row, columnName);
							field.set(pojo, date == null ? null : date.toLocalDate());
							}
						else if (field.getType() == LocalDateTime.class)
							{
							Timestamp date = (Timestamp) ds.getValueAt(row, columnName);
							field.set(pojo, date == null ? null : date.toLocalDateTime());
							}						
						else
							field.set(pojo, ds.getValueAt(row, columnName));
						} // if column exists
					} // for				

				return pojo;
				}
			catch(InstantiationException|IllegalAccessException|IllegalArgumentException
					|InvocationTargetException|NoSuchMethodException|SecurityException e)
				{
				// Rethrows the checked reflection exceptions, along with IllegalArgumentException
				// and SecurityException, as an unchecked RuntimeException that keeps the original
				// cause.
				throw new RuntimeException(e);
				}
			};
		} // createFieldNameBuilder	
	
	}
