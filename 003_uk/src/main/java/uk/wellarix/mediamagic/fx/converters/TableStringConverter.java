/*
 * Converter pair whose both directions also receive the ORow being shown.
 */
package uk.wellarix.mediamagic.fx.converters;

import uk.wellarix.mediamagic.fx.data.ORow;

public interface TableStringConverter<T>
{

	public String toString(ORow row, T object);

	public T fromString(ORow row, String string);

}
