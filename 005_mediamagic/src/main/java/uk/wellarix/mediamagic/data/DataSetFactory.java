/*
 * Declares a lookup that returns a data set of the requested class for an invoker and parameters.
 */
package uk.wellarix.mediamagic.data;

import uk.wellarix.mediamagic.core.data.DataSet;

public interface DataSetFactory  {

	public <T extends DataSet> T getSource(Object invoker, Class<T> type, Object... parameters);

}
