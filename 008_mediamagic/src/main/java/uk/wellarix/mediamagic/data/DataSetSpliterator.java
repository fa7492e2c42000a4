package uk.wellarix.mediamagic.data;

import java.util.Spliterators;
import java.util.function.Consumer;

import uk.wellarix.mediamagic.core.data.DataSet;

/**
 * A DataSetSpliterator reads the rows of a DataSet one at a time for processing
 * through DataSetStream.
 * A DataSetSpliterator is constructed by defining a function for reading values from a DataSet by row
 *
 * @param <R> Type of the created spliterator
 * @param <D> Type of the class to split
 *
 * @see RowFunction
 */
public class DataSetSpliterator<D extends DataSet,R> extends Spliterators.AbstractSpliterator<R>
{
	private int current = 0;
	private final D dataSet;
	
	public interface RowFunction<DS extends DataSet, T>
	{
		/**
		 * Apply method 
		 * @param dataSet DataSet to work on
		 * @param row DataSet row to work on
		 * @return the value required
		 */
		public T apply(DS dataSet, int row);

		/**
		 * Returns a RowFunction for the given column name
		 * @param columnName name of the column to retrieve from the dataSet
		 * @param <T> Type of class that values will be taken from
		 * @return An instance of RowFunction for retrieving a column from a DataSet
		 */
		public static <T> RowFunction<DataSet, T> column(String columnName)
		{
			// Unchecked: the value is returned as whatever type the caller expects.
			return (d, row) -> d.getValueAt(row, columnName);
		}
	}
	
	public interface RowPredicate<DS extends DataSet>
	{
		/**
		 * Test method 
		 * @param dataSet DataSet to work on
		 * @param row DataSet row to work on
		 * @return true if the row matches
		 */
		boolean test(DS dataSet, int row);
		
		public default RowPredicate<DS> negate()
		{
			return (d,row)->!test(d, row);
		}

	}
	
	public interface RowBuilder<DS extends DataSet, RT> extends RowFunction<DS, RT>
	{
	}

	
	private RowFunction<D, R> rowBuilder;

	
	public DataSetSpliterator(D dataSet, RowFunction<D,R> rowBuilder)
	{
		// The size estimate is the row count at construction, and no characteristics are reported.
		super(dataSet.getRowCount(), 0);
		this.rowBuilder = rowBuilder;
		this.dataSet = dataSet;
	}

	@Override
	public boolean tryAdvance(Consumer<? super R> action)
	{
	
		// The row count is read again on each advance, so rows added during traversal are included
		// and removed rows end it sooner.
		if (current < dataSet.getRowCount())
		{
			R row = rowBuilder.apply(dataSet, current);
			action.accept(row);
			// current only moves on after the action returns, so if the builder or the action
			// throws, the same row is tried again on the next call.
			current++;
			return true;
		}
		return false;	
	}
}
