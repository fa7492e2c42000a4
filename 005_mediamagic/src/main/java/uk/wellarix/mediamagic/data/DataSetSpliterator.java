/*
 * Spliterator over a data set's rows that builds each element from the row index with a
 * RowFunction, advancing one row per tryAdvance call.
 */
package uk.wellarix.mediamagic.data;

import java.util.Spliterators;
import java.util.function.Consumer;

import uk.wellarix.mediamagic.core.data.DataSet;

public class DataSetSpliterator<D extends DataSet, R> extends Spliterators.AbstractSpliterator<R> {

	private int current = 0;

	private final D dataSet;
	private DataSet.RowFunction<D, R> rowBuilder;

	public DataSetSpliterator(D dataSet, DataSet.RowFunction<D, R> rowBuilder) {
		// The size estimate is the row count at construction, with no characteristics; tryAdvance
		// rechecks the current count.
		super(dataSet.getRowCount(), 0);
		this.rowBuilder = rowBuilder;
		this.dataSet = dataSet;
	}

	@Override
	public boolean tryAdvance(Consumer<? super R> action) {
		if(current < dataSet.getRowCount()) {
			R row = rowBuilder.apply(dataSet, current);

			action.accept(row);

			++current;

			return true;
		}
		else
			return false;
	}

	public interface RowBuilder<DS extends DataSet, RT> extends DataSet.RowFunction<DS, RT> {

	}

}
