/*
 * A DataSetListener subtype that adds no methods, usable as a marker.
 */
package uk.wellarix.mediamagic.data;

import uk.wellarix.mediamagic.core.data.DataSetListener;

public interface SyncDataSetListener extends DataSetListener {

}
