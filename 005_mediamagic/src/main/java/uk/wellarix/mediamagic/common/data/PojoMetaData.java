/*
 * Lets implementations mark named fields editable; every field is by default.
 */
package uk.wellarix.mediamagic.common.data;

public interface PojoMetaData {
	default boolean isEditable(String name) {
		return true; 
	}

}
