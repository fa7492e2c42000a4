/*
 * Lets an implementing type expose its value as an int.
 */
package uk.wellarix.mediamagic.data;

public interface EnumToInt {

	public int intValue();

}
