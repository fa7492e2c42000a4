package uk.wellarix.mediamagic.accio;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.SVGPath;

/**
 * Icons drawn from SVG path data.
 */
public class Icons {

    public enum Size {
        Medium(24);

        private final double pixels;

        Size(double pixels) {
            this.pixels = pixels;
        }

        public double getPixels() {
            return pixels;
        }
    }

    /**
     * @param svgPathData the path data ("d" attribute of an SVG path)
     * @param size        the icon size
     * @return the path scaled so its larger side is the size in pixels
     */
    public static Node createIcon(String svgPathData, Size size) {
        SVGPath path = new SVGPath();
        path.setContent(svgPathData);
        path.getStyleClass().add("icon");
        // The bounds are read before any scale is set. For example, a path 48 high at Medium (24)
        // gets a scale of 0.5.
        Bounds bounds = path.getBoundsInLocal();
        double largest = Math.max(bounds.getWidth(), bounds.getHeight());
        // Empty or unparsable path data has zero bounds. It is left unscaled so that nothing is
        // divided by zero.
        if (largest > 0) {
            double scale = size.getPixels() / largest;
            path.setScaleX(scale);
            path.setScaleY(scale);
        }
        // The Group's layout bounds include the child's scale, so layout sees the scaled size.
        return new Group(path);
    }
}
