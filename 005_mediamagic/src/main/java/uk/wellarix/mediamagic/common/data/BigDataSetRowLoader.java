/*
 * Defines the paging component that a BigDataSet builds through a Factory and drives with
 * onInitialised and loadMore. Null is a do-nothing loader: it loads no rows, returns no model and
 * never reports itself finished.
 */
package uk.wellarix.mediamagic.common.data;

public interface BigDataSetRowLoader {
	
	public interface Factory {
		public BigDataSetRowLoader newInstance(BigDataSet ds, int pageSize);
	}
	
	/**
	 * Called after the metadata has been loaded
	 */
	void onInitialised();
	

	void loadMore(int rowIndex);

	BigDataSet getModel() throws InterruptedException;

	void clearModel();

	boolean isFinished();

	public class Null implements BigDataSetRowLoader {
		public Null(BigDataSet ds, int pageSize) {}

		public void onInitialised() {	}

		public void loadMore(int request) {  }

		public BigDataSet getModel() throws InterruptedException { return null; }

		public void clearModel() {  }

		public boolean isFinished() { return false;  }

	}

}
