/*
 * Keeps a font size and a base colour as observable properties and turns them into a JavaFX inline
 * style string. The style binding depends on both properties, so a change to either invalidates it
 * and the string is rebuilt on the next read. Only the declarations whose values are set appear in
 * the string.
 */
package res;

import javafx.beans.Observable;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

import uk.wellarix.mediamagic.fx.helpers.Colors;

public class MainStyle
{
	/**
	 * Zero or a negative value means no font size, so no font declaration is written.
	 */
	private final DoubleProperty			fontSize		= new SimpleDoubleProperty(0);
	public final DoubleProperty fontSizeProperty() { return fontSize; }
	public final double getFontSize() { return fontSizeProperty().get(); }
	public final void setFontSize(double fontSize) { fontSizeProperty().set(fontSize); }

	/**
	 * Null means no base colour, so no -fx-base declaration is written.
	 */
	private final ObjectProperty<Color> baseColor = new SimpleObjectProperty<Color>();
	public final ObjectProperty<Color> baseColorProperty() { return baseColor; }
	public final Color getBaseColor() { return baseColorProperty().get(); }
	public final void setBaseColor(Color baseColor) { baseColorProperty().set(baseColor); }

	
	private final StringBinding style = new StringBinding()
	{
		{
			// Registering both properties as dependencies is what makes the binding invalidate;
			// without it the first computed string would never change.
			bind(new Observable[] { fontSize, baseColor });
		}
		@Override protected String computeValue()
		{
			StringBuilder sb = new StringBuilder();
			// A double is appended, so setting 14 gives "-fx-font-size: 14.0;".
			if (fontSize.get()>0)
				sb.append("-fx-font-size: ").append(fontSize.get()).append(";");
			if (baseColor.get()!=null)
				sb.append("-fx-base: ").append(Colors.toRGBCode(baseColor.get())).append(";");
			// With neither value set this returns an empty string.
			return sb.toString();
		}
	};
	
	public StringBinding styleProperty() { return style; }
	public String getStyle() { return style.get(); }
}
