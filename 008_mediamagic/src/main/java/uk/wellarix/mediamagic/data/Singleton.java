package uk.wellarix.mediamagic.data;

/**
 * Interface indicating that a class is a Singleton whose shared instance is updated
 * by newly created instances.
 *
 */
public interface Singleton
{
	/**
	 * Method called on the singleton by the new instance, this will allow any parameter
	 * changes to be reflected in the singleton. 
	 */
	public void updateParameters() throws IllegalStateException;

}
