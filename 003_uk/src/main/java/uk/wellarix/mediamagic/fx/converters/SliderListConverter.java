/*
 * Maps double positions to entries of a label array and back, by index.
 */
package uk.wellarix.mediamagic.fx.converters;

import javafx.util.StringConverter;

public class SliderListConverter extends StringConverter<Double>
{
	final String[] labels;

	public SliderListConverter(String[] labels)
	{
		this.labels = labels;
	}

	@Override
	public Double fromString(String string)
	{
		if (string == null)
			return null;
		// Exact, case-sensitive match; the first equal label wins and unknown text gives null.
		for (int i = 0; i < labels.length; i++)
		{
			if (string.equals(labels[i]))
				return (double) i;
		}

		return null;
	}

	@Override
	public String toString(Double object)
	{
		if (object == null)
			return "";
		// Truncates, so 2.9 shows labels[2]; out-of-range values show the number.
		int i = object.intValue();
		if (0 <= i && i < labels.length)
		{
			return labels[i];
		}
		//- otherwise
		return object.toString();
	}

}
