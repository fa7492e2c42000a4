package uk.wellarix.mediamagic.common.data;

import uk.wellarix.mediamagic.core.data.DataSet;

/**
 * Wraps a dataset.
 *
 * @param <DS>
 */
public interface DataSetContainer<DS extends DataSet>  {

    /**
     * @return The dataset stored in this container
     */
    public DS getDataSet();

    /**
     * Replaces the data set that getDataSet returns.
     */
    public void setDataSet(DS dataSet);

}
