package uk.wellarix.mediamagic.data;

import java.util.ArrayList;

import uk.wellarix.mediamagic.core.data.DataSet;

public class AbstractDSF implements DataSetFactory {
	public static DataSetFactory factory;

	public static DataSetFactory getFactory() {
		return factory;
	}

	public static void setFactory(DataSetFactory factory) {
		AbstractDSF.factory = factory;
	}

	public final ArrayList<DataSetFactory> factoryList=new ArrayList<>();	

	protected AbstractDSF() {
	}

	/**
	* this methods scans throw the source factories to find 
	* a data source that provides the assoicated id object,
	*/
    @Override
	public <T extends DataSet> T getSource(Object id,Class<T> cls,Object ... params) {
		// Factories are asked in the order they were added, and the first non-null DataSet wins,
		// so an earlier factory hides later ones for the same id. Returns null if none match or
		// the list is empty.
		for (DataSetFactory f:factoryList) {
			T source=f.<T>getSource(id,cls,params);
			if (source!=null) return source;
		}
		return null;
	}

	/**
	* Adds a DataSetFactory to use as a source of DataSets
	*/
	public void addFactory(DataSetFactory f) {
		factoryList.add(f);
	}

	/**
	* Removes a DataSetFactory to as a source of DataSets
	*/
	public void removeFactory(DataSetFactory f) {
		factoryList.remove(f);
	}
	
	/** Clear out all data source */
	public void clear() {
		factoryList.clear();
	}
}
