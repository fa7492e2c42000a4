/*
 * Declares a listener type that adds no methods to PropertyChangeListener.
 */
package uk.wellarix.mediamagic.common.data;

import java.beans.PropertyChangeListener;

public interface SyncPropertyChangeListener extends PropertyChangeListener {

}
