package res;

import javafx.scene.Node;
import javafx.scene.shape.SVGPath;

/**
 * Icons drawn as SVG paths.
 */
public final class SVGPaths
{
	/**
	 * Package-private, so instances are created only inside the res package.
	 */
	SVGPaths()
	{
		
	}

	/** An X shaped close icon. */
	public Node close()
	{
		SVGPath p = new SVGPath();
		// Coordinates lie in a 16 by 16 box, and the close-icon style class supplies the fill.
		p.setContent("M2,0 L8,6 L14,0 L16,2 L10,8 L16,14 L14,16 L8,10 L2,16 L0,14 L6,8 L0,2 Z");
		p.getStyleClass().add("close-icon");
		return p;
	}
}
