/*
 * Builds decorated JavaFX layout regions. center wraps a given region in an AnchorPane that it
 * fills, and pins two SVG decorations to opposite corners of it. header builds a navy bar holding
 * a stretched gradient and a logo. background and foreground differ only in whether the
 * decorations are drawn under or over the wrapped region. Decoration sizes are bound to the size
 * of the wrapped region or the bar, so they rescale when the window resizes.
 */
package uk.wellarix.mediamagic.accio;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;

import uk.wellarix.mediamagic.accio.fx.svg.SVGImage;

public class Elements {
	
	
	public static Region background(Region main) {
		return center(main, true);
	}
	public static Region foreground(Region main) {
		return center(main, false);
	}
	/**
	 * The four zero anchors make main fill the pane. Both decorations are mouse transparent, so
	 * clicks still reach main when the decorations are drawn on top. For example, at a main width
	 * of 1000 the top-right image gets a preferred width of 400 and the bottom-left one 300.
	 */
	public static Region center(Region main, boolean background) {
		AnchorPane.setLeftAnchor(main, 0D);
		AnchorPane.setRightAnchor(main, 0D);
		AnchorPane.setTopAnchor(main, 0D);
		AnchorPane.setBottomAnchor(main, 0D);
		SVGImage i1 = SVGImage.load(Elements.class.getResource("/background/network.svg"));
		i1.setMouseTransparent(true);
		i1.getStyleClass().addAll("background");
		i1.prefWidthProperty().bind(main.widthProperty().multiply(0.4));
		AnchorPane.setRightAnchor(i1, 0D);
		AnchorPane.setTopAnchor(i1, 0D);
		SVGImage i2 = SVGImage.load(Elements.class.getResource("/background/vee.svg"));
		i2.setMouseTransparent(true);
		i2.getStyleClass().add("background");
		i2.prefWidthProperty().bind(main.widthProperty().multiply(0.3));
		AnchorPane.setLeftAnchor(i2, 0D);
		AnchorPane.setBottomAnchor(i2, 0D);
		// AnchorPane paints its children in list order. Listing main last puts it above the
		// decorations, and listing it first puts it beneath them.
		if (background) {
			return new AnchorPane(i1, i2, main);	
		}
		return new AnchorPane(main, i1, i2);
	}
	public static Region header() {
		AnchorPane p = new AnchorPane();
		p.setStyle("-fx-background-color: -auto-navy");
		SVGImage i1 = SVGImage.load(Elements.class.getResource("/top/gradient.svg"));
		// The gradient ignores its aspect ratio so it can stretch across the whole width, with its
		// height tracking 90% of the bar. The logo keeps its ratio and follows 70% of the bar
		// height.
		i1.setPreserveRatio(false);
		i1.prefHeightProperty().bind(p.heightProperty().multiply(0.9));
		i1.setMouseTransparent(true);
		AnchorPane.setLeftAnchor(i1, 0D);
		AnchorPane.setRightAnchor(i1, 0D);
		AnchorPane.setTopAnchor(i1, 0D);
		SVGImage logo = SVGImage.load(Elements.class.getResource("/top/logo.svg"));
		logo.prefHeightProperty().bind(p.heightProperty().multiply(0.7));
		logo.setMouseTransparent(true);
		AnchorPane.setLeftAnchor(logo, 5D);
		AnchorPane.setBottomAnchor(logo, 5D);
		p.getChildren().addAll(i1, logo );
		return p;
	}
	

}
