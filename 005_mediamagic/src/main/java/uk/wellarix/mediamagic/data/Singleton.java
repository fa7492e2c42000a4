/*
 * Interface for objects refreshed through one Worker-annotated updateParameters call.
 */
package uk.wellarix.mediamagic.data;

import uk.wellarix.mediamagic.core.annot.Worker;

public interface Singleton {

	@Worker
	public void updateParameters() throws IllegalStateException;

}
