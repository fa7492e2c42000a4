/*
 * Moves data set notifications onto the AWT event thread: the final dataChanged queues each event
 * with EventQueue.invokeLater, and subclasses handle it in dataChangedLater.
 */
package uk.wellarix.mediamagic.data;

import java.awt.EventQueue;

import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.data.DataSetListener;

public abstract class SwingDataSetListener implements DataSetListener {

	public SwingDataSetListener() {
	}

	@Override
	public final void dataChanged(final DataSetEvent e) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				dataChangedLater(e);
			}
		});
	}

	public abstract void dataChangedLater(DataSetEvent e);

}
