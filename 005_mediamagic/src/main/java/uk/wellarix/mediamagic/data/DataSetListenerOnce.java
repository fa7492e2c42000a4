package uk.wellarix.mediamagic.data;

import java.awt.EventQueue;

import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.data.DataSetListener;

/**
 * <p>This is a convenience class for a data set listener that is only triggered once, when the data set<br>
 * has been initialised. The listener then removes itself and handles the event on the event queue.
 */
public abstract class DataSetListenerOnce implements DataSetListener {

	@Override
	public final void dataChanged(DataSetEvent e) {
		// Events that arrive before initialisation are ignored, and the listener stays registered.
		if(e.getDataSet().isInitialised()) {
			// Removed before scheduling so later events cannot trigger it again.
			e.getDataSet().removeDataSetListener(this);

			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Runs later on the AWT event thread, not on the firing thread.
					dataChanged0(e);
				}
			});
		}			

	}

	public abstract void dataChanged0(DataSetEvent event);

}
