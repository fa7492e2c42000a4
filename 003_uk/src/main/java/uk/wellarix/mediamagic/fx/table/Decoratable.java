/*
 * Lets a decorator style any row or cell through one set of properties (fill, font colour, weight,
 * posture, strike colour, style, tooltip text) and read whether it is selected.
 */
package uk.wellarix.mediamagic.fx.table;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

public interface Decoratable {
	public ObjectProperty<Color> fillColorProperty();
	public ObjectProperty<Color> fontColorProperty();
	public ObjectProperty<FontWeight> fontWeightProperty();
	public ObjectProperty<FontPosture> fontPostureProperty();
	public ObjectProperty<Color> strikeThroughProperty();
	public StringProperty styleProperty();
	public StringProperty tooltipTextProperty();
	public boolean isSelected();
	
	/**
	 * Use this to invert a colour when the row is selected.
	 * eg. 
	 * 		if (decoratable.isSelected()) {
	 * 			colour = colour.invert();
	 *		}
	 */
	
	public default Color forSelection(Color color) {
		// Each RGB channel becomes one minus itself, so white turns black on a selected row;
		// unselected colours pass through unchanged.
		return isSelected() ? color.invert() : color;
	}
	
}
