/*
 * Declares a single setter for a width and a scale.
 */
package uk.wellarix.mediamagic.fx.converters;

public interface SizeParams
{

	public void setSize(int width, int scale);

}
