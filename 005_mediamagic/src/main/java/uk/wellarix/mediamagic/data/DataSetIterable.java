package uk.wellarix.mediamagic.data;

import java.util.Iterator;
import java.util.Spliterator;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetRow;

/**
 * <p>An <code>Iterable</code> that iterates over a dataset. This can be used to
 * obtain a java stream for instance by calling 
 * {@linkplain DataSetIterable#spliterator()}
 */
public class DataSetIterable<D extends DataSet, R extends DataSetRow> implements Iterable<R> {

	private final D dataSet;
	private final DataSetSpliterator.RowBuilder<D,R> rowBuilder;

	/**
	 * Construct an iterable.
	 * @param dataSet The dataset to iterate over.
	 * @param rowBuilder Used to return the row. This can be implemented using a custom lambda or using
	 * a class associated with the dataset.
	 */
	public DataSetIterable(D dataSet, DataSetSpliterator.RowBuilder<D,R> rowBuilder) {
		this.dataSet = dataSet;
		this.rowBuilder = rowBuilder;
	}

	/**
	 * Each call starts a new iterator at row 0, so the iterable can be walked more than once.
	 */
	@Override
	public Iterator<R> iterator() {
		return new DataSetIterator<>(dataSet, rowBuilder);
	}

	@Override
	public Spliterator<R> spliterator() {
		// Its size estimate is the row count when this is called.
		return new DataSetSpliterator<>(dataSet, rowBuilder);
	}

}
