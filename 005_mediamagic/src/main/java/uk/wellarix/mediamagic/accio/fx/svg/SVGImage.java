package uk.wellarix.mediamagic.accio.fx.svg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Transform;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joox.Context;
import org.joox.JOOX;
import org.joox.Match;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.wellarix.mediamagic.common.util.RegExpTokenizer;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Regexp;

/**
 * A class to handle SVG images
 */

public class SVGImage extends Region {

	private static final Logger log = MLogger.log(SVGImage.class);

	/**
	 * Only these four function names are recognised. Any other name does not match and is passed
	 * over.
	 */
	private static final Pattern TRANSFORM =
			Pattern.compile("(matrix|translate|rotate|scale)"
					+ "\\s*\\(\\s*([^)]*)\\)");

	/**
	 * A sign or a second decimal point starts a new number. Example: "10-5" reads as 10 and -5,
	 * and "1.5.5" as 1.5 and 0.5.
	 */
	private static final Pattern NUMBER =
			Pattern.compile("\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*");


	/**
	 * The size the artwork draws at, before anything is scaled.
	 */
	private double naturalWidth;
	private double naturalHeight;
	private double aspectRatio;

	/**
	 * SVG user units (pixels) per inch.
	 */
	static private final double UNITS_PER_INCH = 96d;

	/**
	 * Scales the artwork from its natural size to this node's size. Its
	 * offset places it within the canvas.
	 */
	private final Affine toSize = new Affine();

	/**
	 * Where the artwork sits within the canvas, and how much of the canvas
	 * it fills.
	 */
	private Fit fit = Fit.CENTRED;

	/**
	 * The clip of this node, kept at this node's size.
	 */
	private final Rectangle canvas = new Rectangle();
	/**
	 * Whether the artwork keeps its aspect ratio when fitted to this node's
	 * size; when false it is stretched to fill both axes.
	 */
	private final BooleanProperty preserveRatio = new SimpleBooleanProperty(
			this, "preserveRatio", true) {

		// Changing the ratio rule refits the existing artwork at once.
		@Override protected void invalidated() {
			fitArtwork();
		}
	};

	/**
	* Indicates whether this {@code SVGImage}
	* will preserve its original aspect ratio.
	*
	*/
	final public boolean isPreserveRatio() { return preserveRatio.get(); }

	final public void setPreserveRatio(boolean value) {
		preserveRatio.set(value);
	}

	final public BooleanProperty preserveRatioProperty() {
		return preserveRatio;
	}

	/**
	* Indicates whether or not the requested file has been loaded.
	*/
	private final ReadOnlyBooleanWrapper loaded =
			new ReadOnlyBooleanWrapper(this, "loaded");
	final public boolean isLoaded() { return loaded.get(); }
	final public ReadOnlyBooleanProperty loadedProperty() {
		return loaded.getReadOnlyProperty();
	}


	/**
	 * Makes a cage around the artwork to the given size.
	 *
	 * @param artwork
	 * @param width
	 * @param height
	 */
	public SVGImage(Node artwork, double width, double height) {
		this(new Drawing(artwork, width, height, Fit.CENTRED));
	}

	/**
	 * Shows the given drawing right away.
	 * @param document
	 */
	private SVGImage(Drawing document) {
		this();
		show(document);
	}

	/**
	 * New, empty cage.
	 */
	private SVGImage() {

		// A changed preferred size calls for a new layout.
		prefWidthProperty().addListener((o, was, is) -> requestLayout());
		// The preferred size along one axis feeds the computed size along the other, so either
		// changing calls for a new layout.
		prefHeightProperty().addListener((o, was, is) -> requestLayout());


		setClip(canvas);
		// Fit the artwork whenever the size changes.
		widthProperty().addListener((o, was, is) -> fitArtwork());
		heightProperty().addListener((o, was, is) -> fitArtwork());

	}

	/**
	 * Switches over to display the artwork.
	 * @param document
	 */
	private void show(Drawing document) {

		Node artwork = document.artwork();

		double[] natural = naturalSize(artwork, document.width(), document.height());
		naturalWidth = natural[0];
		naturalHeight = natural[1];
		// A zero height leaves aspectRatio 0, which computePrefWidth and computePrefHeight read as
		// "no ratio".
		aspectRatio = naturalHeight > 0 ? naturalWidth / naturalHeight : 0;
		fit = document.fit();

		getChildren().clear();

		if(artwork != null) {
			// The artwork is unmanaged so that layout never resizes or moves it; only toSize
			// places it. toSize goes in at index 0, in front of the viewBox placement and the
			// element transforms added while reading, so it acts last: it scales the
			// already-placed drawing from its natural size to this node's size.
			artwork.setManaged(false);
			// Scale the artwork's own size up to this node's size.
			artwork.getTransforms().add(0, toSize);
			getChildren().add(artwork);
		}

		// A cage as large as the image it shows, so that its default
		// preferred size fits to the artwork's aspect ratio.
		resize(naturalWidth, naturalHeight);
		fitArtwork();
		requestLayout();

		// loaded is set only after the artwork is fitted, so listeners see it at its size.
		loaded.set(true);
	}

	/**
	 * Scales the natural size to this node's size, as the fit asks.
	 */
	private void fitArtwork() {

		// The clip follows the node's size before the early return, so it stays correct even when
		// there is nothing to scale.
		canvas.setWidth(getWidth());
		canvas.setHeight(getHeight());
		if(naturalWidth <= 0 || naturalHeight <= 0
		|| getWidth() <= 0 || getHeight() <= 0) return;

		// Example: natural size 100 by 50 in a 300 by 300 node gives wide = 3 and tall = 6. Meet
		// uses 3, leaving (300 - 150) * 0.5 = 75 above. Cover uses 6, so tx = (300 - 600) * 0.5 =
		// -150, and the clip trims the overflow.
		double wide = getWidth() / naturalWidth;
		double tall = getHeight() / naturalHeight;

		// With preserveRatio off, the document's own preserveAspectRatio is ignored and both axes
		// stretch.
		Fit fitted = isPreserveRatio() ? fit : Fit.STRETCHED;

		if(fitted.stretched()) {
			// Every part takes this node's aspect ratio.
			toSize.setMxx(wide);
			toSize.setMyy(tall);
			toSize.setTx(0);
			toSize.setTy(0);
			return;
		}

		// One factor for both axes, so that every part keeps the
		// proportions the artwork set out.
		double scale = fitted.cover() ? Math.max(wide, tall) : Math.min(wide, tall);

		toSize.setMxx(scale);
		toSize.setMyy(scale);
		// alignX and alignY split the space left over, or the overflow when covering, between the
		// two sides: 0 keeps the left or top edge, 1 the right or bottom.
		toSize.setTx((getWidth() - naturalWidth * scale) * fitted.alignX());
		toSize.setTy((getHeight() - naturalHeight * scale) * fitted.alignY());
	}

	/**
	 * The size the drawing was drawn in, written in the document or sized
	 * for by the artwork.
	 *
	 * @param artwork
	 * @param width
	 * @param height
	 * @return
	 */
	private static double[] naturalSize(Node artwork, double width, double height) {

		if(width > 0 && height > 0) return new double[] { width, height };

		Bounds bounds = measure(artwork);
		if(bounds == null || bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
			// Nothing to measure; width and height, given or nothing at all.
			return new double[] { width, height };
		}

		double ratio = bounds.getWidth() / bounds.getHeight();
		// Example: width 200 given and artwork bounds of 50 by 25 (ratio 2) give a height of 100.
		if(width > 0) return new double[] { width, width / ratio };
		if(height > 0) return new double[] { height * ratio, height };
		// Nothing given at all; the artwork itself, in its own units.
		return new double[] { bounds.getWidth(), bounds.getHeight() };
	}

	/**
	 * The bounds of the artwork in its parent, or null without artwork.
	 */
	private static Bounds measure(Node artwork) {
		return artwork == null ? null : artwork.getBoundsInParent();
	}

	@Override protected double computePrefWidth(double height) {
		// JavaFX passes -1 when no height is given, so the preferred height is used in its place.
		// Example: aspect 2 and a preferred height of 50 give 100. With neither set, the natural
		// width is returned.
		if(height <= 0) height = getPrefHeight();
		if(height > 0 && aspectRatio > 0) return height * aspectRatio;
		return naturalWidth;
	}

	@Override protected double computePrefHeight(double width) {
		if(width <= 0) width = getPrefWidth();
		if(width > 0 && aspectRatio > 0) return width / aspectRatio;
		return naturalHeight;
	}


	/**
	 * New empty cage.
	 * @return
	 */
	static public SVGImage empty() {
		return new SVGImage();
	}

	/**
	 * Loads a file by name.
	 *
	 * @param file
	 */
	static public SVGImage load(String file) {
		// The file is opened inside the task, so a missing file is caught there and ends in the
		// missing icon.
		return loading(() -> new FileInputStream(new File(file)), file);
	}

	private interface Opening {
		InputStream open() throws IOException;
	}

	/**
	 * Loads a file by URL.
	 *
	 * @param file
	 */
	static public SVGImage load(URL file) {
		return loading(file == null ? null : file::openStream, String.valueOf(file));
	}

	/**
	 * Loads a file by URI.
	 *
	 * @param uri
	 */
	static public SVGImage load(URI uri) {
		URL file;
		try { file = uri.toURL(); }
		catch(MalformedURLException e) {
			log.error("While loading {}", uri, e);
			file = null;
		}
		return load(file);
	}

	/**
	 * Loads a file by File.
	 *
	 * @param file
	 */
	static public SVGImage load(File file) {
		return loading(() -> new FileInputStream(file), file.toString());
	}

	/**
	 * @param svgData
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	static public SVGImage fromString(String svgData)
			throws IOException, ParserConfigurationException, SAXException {
		// getBytes() encodes with the platform's default charset.
		try(ByteArrayInputStream in = new ByteArrayInputStream(svgData.getBytes())) {
			return load(in);
		}
	}

	/**
	 * Loads an SVG from input stream. The image will be visible upon return.
	 *
	 * @param input
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	static public SVGImage load(InputStream input)
			throws IOException, ParserConfigurationException, SAXException {
		// Reads and shows on the caller's thread. The stream is left open for the caller to close.
		return new SVGImage(read(input));
	}

	/**
	 * Loads from something openable, on a common shared thread, and swaps
	 * the artwork in when loading is done. If anything at all goes wrong
	 * while loading, shows a missing image icon instead.
	 *
	 * @param open
	 * @param file
	 * @return
	 */
	static private SVGImage loading(Opening open, String file) {

		SVGImage image = new SVGImage();

		// Only load(URL) with a null URL, or load(URI) with a malformed one, arrives here. It
		// shows the missing icon at once.
		if(open == null) {
			log.error("Nothing to load from " + file);
			image.showMissing();
			return image;
		}

		// Opening and parsing run on the common pool, off the FX thread, so the caller gets an
		// empty image back at once.
		ForkJoinPool.commonPool().execute(() -> {
			Runnable swap;
			try(InputStream in = open.open()) {
				Drawing document = read(in);
				swap = () -> image.show(document);
			} catch(Exception e) {
				log.error("While loading " + file, e);
				swap = image::showMissing;
			}
			// The scene graph may only change on the FX thread, so the result, drawing or missing
			// icon, is swapped in there.
			Platform.runLater(swap);
		});

		return image;
	}


	/**
	 * The image a cage shows, along with the size that it asks for and
	 * how its drawing sits within its canvas.
	 *
	 * @param artwork
	 * @param width
	 * @param height
	 * @param fit
	 */
	private record Drawing(Node artwork, double width, double height, Fit fit) {}

	/**
	 * Where a drawing sits within its canvas, and whether it covers or is
	 * stretched to fill it, as its preserveAspectRatio says.
	 *
	 * @param alignX
	 * @param alignY
	 * @param cover
	 * @param stretched
	 */
	private record Fit(double alignX, double alignY, boolean cover, boolean stretched) {

		static final Fit CENTRED = new Fit(0.5, 0.5, false, false);
		static final Fit STRETCHED = new Fit(0.5, 0.5, false, true);

		/**
		 * Reads a preserveAspectRatio value.
		 * @param aspect
		 * @return
		 */
		static Fit of(String aspect) {

			if(aspect == null) return CENTRED;

			boolean aligned = false, cover = false;
			double x = 0.5, y = 0.5;

			// Words are matched upper-cased, so "xMidYMax" and "XMIDYMAX" read alike. Any word
			// holding both an X and a Y counts as the alignment word.
			for(String word: aspect.trim().toUpperCase(Locale.ROOT).split("\\s+")) {
				// "none" wins over every other word, slice included.
				if(word.equals("NONE")) return STRETCHED;
				if(word.equals("SLICE")) cover = true;
				else if(word.indexOf('X') >= 0 && word.indexOf('Y') >= 0) {
					aligned = true;
					x = edge(word, 'X');
					y = edge(word, 'Y');
				}
			}

			// A value with no alignment word gives CENTRED.
			return aligned ? new Fit(x, y, cover, false) : CENTRED;
		}

		/**
		 * Where the drawing aligns along one axis: 0 for MIN, 1 for MAX,
		 * otherwise the middle.
		 * @param word
		 * @param axis
		 * @return
		 */
		private static double edge(String word, char axis) {
			int at = word.indexOf(axis);
			// The three letters after the axis letter decide. Example: in "XMINYMAX", X is at 0
			// and gives "MIN" = 0; Y is at 4 and gives "MAX" = 1. Fewer than three letters after
			// it gives the middle.
			if(at < 0 || at + 3 >= word.length()) return 0.5;
			return switch(word.substring(at + 1, at + 4)) {
				case "MIN" -> 0;
				case "MAX" -> 1;
				default -> 0.5;
			};
		}
	}

	/**
	 * Reads a drawing and everything the document says of it.
	 * @param input
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	private static Drawing read(InputStream input)
			throws IOException, ParserConfigurationException, SAXException {

		Match svg = parse(input);
		double[] box = viewBox(svg);
		double[] canvas = canvas(svg, box);
		Node artwork = getNodes(svg);
		Fit fit = Fit.of(svg.attr("preserveAspectRatio"));

		place(artwork, canvas, fitted(box, canvas, fit));

		return new Drawing(artwork, canvas[0], canvas[1], fit);
	}

	/**
	 * The image for a file we could not load.
	 * @return
	 */
	private static Drawing missing() {
		SVGPath icon = new SVGPath();
		icon.setContent("M29.225,23.567l-3.778-6.542c-1.139-1.972-3.002-5.2-4.141-7.172l-3.778-6.542c-1.14-1.973-3.003-1.973-4.142,0"
			+ "L9.609,9.853c-1.139,1.972-3.003,5.201-4.142,7.172L1.69,23.567c-1.139,1.974-0.207,3.587,2.071,3.587h23.391"
			+ "C29.432,27.154,30.363,25.541,29.225,23.567zM16.536,24.58h-2.241v-2.151h2.241V24.58zM16.428,20.844h-2.023l-0.201-9.204"
			+ "h2.407L16.428,20.844z");

		//---Make the color of the missing icon use the same -icons-color property as the
		// standard icons. This way people can change the icon theme to have the fallback
		// icon change color as well.
		icon.setStyle("-fx-fill: -icons-color;");
		// A size of 0 makes naturalSize measure the icon's own bounds.
		return new Drawing(icon, 0, 0, Fit.CENTRED);
	}

	/**
	 * Shows a missing image icon.
	 */
	private void showMissing() {
		show(missing());
	}

	/**
	 * The size the drawing draws at: its own width and height, or the
	 * viewBox's, when nothing of the drawing says what it is.
	 *
	 * @param svg
	 * @param box
	 * @return
	 */
	private static double[] canvas(Match svg, double[] box) {

		double width = parseLength(svg.attr("width"), 0);
		double height = parseLength(svg.attr("height"), 0);

		if(box == null) return new double[] { width, height };
		if(width > 0 && height > 0) return new double[] { width, height };
		// Only one side given: the other follows the viewBox's ratio. Example: width 200 with
		// viewBox 0 0 100 50 gives a height of 100.
		if(width > 0) return new double[] { width, width * box[3] / box[2] };
		if(height > 0) return new double[] { height * box[2] / box[3], height };
		return new double[] { box[2], box[3] };
	}

	/**
	 * The drawing's viewBox, or null when it has no valid one.
	 * @param svg
	 * @return
	 */
	private static double[] viewBox(Match svg) {

		String box = svg.attr("viewBox");
		if(box == null) return null;

		try {

			// Commas and whitespace both separate the four numbers. A non-numeric entry throws and
			// is reported as an invalid viewBox.
			double[] edges = parseDoubles(box.trim().split("[\\s,]+"), false);
			if(edges.length < 4) throw new NumberFormatException(box);

			double width = edges[2];
			double height = edges[3];
			// A zero or negative width or height would divide by zero when placing, so the box is
			// dropped.
			if(width <= 0 || height <= 0) throw new NumberFormatException(box);

			return edges;

		} catch(NumberFormatException e) {
			log.warn("Invalid viewBox '"+box+"'");
			return null;
		}
	}

	/**
	 * Scales and moves the drawing to fit its viewBox into the canvas.
	 *
	 * @param artwork
	 * @param canvas
	 * @param box
	 */
	private static void place(Node artwork, double[] canvas, double[] box) {

		if(artwork == null) return;

		// Without a viewBox, a drawing with no size of its own is moved so that its bounds start
		// at the origin. The canvas becomes the bounds' own size, so the scale is 1 and only the
		// offset is applied. Example: bounds starting at (10, 5) are shifted by (-10, -5).
		if(box == null) {
			// Without a viewBox, a drawing that gives its own size is
			// left as drawn.
			if(canvas[0] > 0 || canvas[1] > 0) return;
			// Otherwise the drawing's own bounds serve as the viewBox.
			Bounds bounds = measure(artwork);
			if(bounds == null) return;
			box = new double[] { bounds.getMinX(), bounds.getMinY(),
				bounds.getWidth(), bounds.getHeight() };
			canvas = new double[] { box[2], box[3] };
		}

		// The viewBox's units become the drawing's size.
		double scaleX = canvas[0] / box[2];
		double scaleY = canvas[1] / box[3];
		Affine toCanvas = new Affine(scaleX, 0, -box[0] * scaleX,
									 0, scaleY, -box[1] * scaleY);

		// No transform is added when the placement changes nothing.
		if(toCanvas.isIdentity()) return;
		// Index 0 puts this in front of the root element's own "transform", so points are first
		// transformed as the document says and then mapped from viewBox units to the canvas.
		// show() later puts toSize in front of this one, so this order must hold.
		artwork.getTransforms().add(0, toCanvas);
	}

	/**
	 * The viewBox widened, or for a slice narrowed, to the canvas's aspect
	 * ratio where the fit aligns it, so that both axes scale alike.
	 *
	 * @param box
	 * @param canvas
	 * @param fit
	 * @return
	 */
	private static double[] fitted(double[] box, double[] canvas, Fit fit) {
		if(box == null || fit.stretched() || canvas[0] <= 0 || canvas[1] <= 0) return box;
		// Example: box 0 0 100 50 on a 200 by 200 canvas. Meet takes min(2, 4) = 2, so the box
		// grows to 100 by 100. The extra 50 units of height are split by alignY, so centred gives
		// y = -25 and the drawing sits in the middle. Slice takes the larger factor and shrinks
		// the box instead.
		double scale = fit.cover()
			? Math.max(canvas[0] / box[2], canvas[1] / box[3])
			: Math.min(canvas[0] / box[2], canvas[1] / box[3]);
		double width = canvas[0] / scale, height = canvas[1] / scale;
		// A negative offset widens the box on the side opposite the alignment. alignX 0 keeps the
		// left edge, 1 keeps the right and 0.5 splits the difference.
		return new double[] { box[0] - (width - box[2]) * fit.alignX(),
			box[1] - (height - box[3]) * fit.alignY(), width, height };
	}

	/**
	 * Loads the shape an SVG defines, flattened into one area, clips
	 * and all.
	 *
	 * @param file
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	static public Shape loadShape(URL file)
			throws IOException, ParserConfigurationException, SAXException {
		try(InputStream in = file.openStream()) {
			return loadShape(in);
		}
	}

	/**
	 * Loads the shape an SVG defines, flattened into one area.
	 *
	 * @param input
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	static public Shape loadShape(InputStream input)
			throws IOException, ParserConfigurationException, SAXException {
		Match svg = parse(input);
		double[] box = viewBox(svg);
		Shape shape = getShape(svg);
		double[] canvas = canvas(svg, box);
		place(shape, canvas, fitted(box, canvas, Fit.of(svg.attr("preserveAspectRatio"))));
		return shape;
	}

	/**
	 * Parses an SVG file.
	 *
	 * @param input
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	static Match parse(InputStream input)
			throws IOException, ParserConfigurationException, SAXException {

		DocumentBuilderFactory factory =	DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		factory.setCoalescing(true);
		// With namespace awareness off, tag and attribute names are compared as written, prefix
		// included. An element named "svg:svg" does not equal "svg", and "xlink:href" is not read
		// as "href".
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// DTDs are neither loaded nor used, and together with the entity resolver below, parsing
		// reads nothing outside the given stream.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder parser = factory.newDocumentBuilder();
		// External entities resolve to nothing.
		parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

		// Parse errors reach the caller as SAXException. Through loading() they end in the
		// missing-image icon.
		Document document = parser.parse(input);
		Match root = JOOX.$(document);

		if(root.isEmpty()) throw new IOException("Invalid SVG file");

		// if the root is an svg tag, that's what we are working with
		if("svg".equals(root.get(0).getTagName())) return root;

		//otherwise find an svg tag as the child of that and that's what is used.
		root = root.find("svg");
		if(root.isEmpty()) throw new IOException("Invalid SVG file");
		return root;
	}


	/**
	 * The paint properties an element passes on to the elements inside it.
	 *
	 * @param fill
	 * @param stroke
	 * @param strokeWide
	 * @param rule
	 */
	private record Style(Paint fill, Paint stroke, double strokeWide, FillRule rule) {

		/** What the root element paints with; the SVG defaults. */
		static final Style ROOT = new Style(Color.BLACK, null, 1, FillRule.NON_ZERO);
	}

	/**
	 * The Style the element declares, falling back to the inherited one
	 * for whatever it leaves out.
	 *
	 * @param n
	 * @param inherited
	 * @return
	 */
	private static Style declared(Match n, Style inherited) {
		return new Style(
			paint(n, "fill", inherited.fill()),
			paint(n, "stroke", inherited.stroke()),
			strokeWide(n, inherited.strokeWide()),
			rule(n, inherited.rule()));
	}

	/**
	 * A node; the shape it draws, already moved into place.
	 *
	 * @param n
	 * @param style
	 * @return
	 */
	private static Node node(Match n, Style style) {

		Node drawn = switch(n.get(0).getTagName()) {

			case "svg", "g", "a", "switch" -> contents(n, style);
			case "path" -> path(n, style);
			case "rect" -> rect(n, style);
			case "circle" -> circle(n, style);
			case "ellipse" -> ellipse(n, style);
			case "line" -> line(n, style);
			case "polygon", "polyline" -> polygon(n, style);
			case "text" -> text(n, style);

			// Nothing to draw of these themselves.
			case "defs", "metadata", "title", "desc", "clipPath",
				 "linearGradient", "radialGradient", "stop" -> null;

			default -> {
				log.info("Unknown element "+n.get(0).getTagName());
				yield null;
			}
		};

		if(drawn == null) return null;

		// The clip is in the element's local coordinates, so the element's transform, placed
		// below, moves the clip along with the drawing.
		Group clip = clip(n);
		Double opacity = getOpacity(n, "opacity");

		// A child that stood alone in its group keeps its own clip and
		// opacity beneath the group's.
		if(clip != null && drawn.getClip() != null
		|| opacity != null && drawn.getOpacity() != 1)
			drawn = new Group(drawn);

		// The element's transform goes in front of any transform the drawing already has, such as
		// one placed on a single child that contents() returned unwrapped.
		place(drawn, n.attr("transform"));
		if(clip != null) drawn.setClip(clip);

		// Opacity is clamped to [0, 1]; for example 1.5 becomes 1 and -0.2 becomes 0.
		if(opacity != null) drawn.setOpacity(Math.min(Math.max(opacity, 0), 1));

		return drawn;
	}

	/**
	 * The drawn content of a container, already gathered up together.
	 * @param n
	 * @param style
	 * @return
	 */
	private static Node contents(Match n, Style style) {

		List<Node> drawn = new ArrayList<>();
		for(Element child: n.children()) {
			Match element = JOOX.$(child);
			Node node = node(element, declared(element, style));
			if(node != null) drawn.add(node);
		}

		if(drawn.isEmpty()) return null;
		// A lone child is returned as is rather than wrapped in a Group. This is why node() has to
		// wrap before replacing a clip or opacity the child already set.
		if(drawn.size() == 1) return drawn.get(0);

		return new Group(drawn.toArray(Node[]::new));
	}

	private static Node path(Match n, Style style) {
		SVGPath path = getPath(n.attr("d"));
		path.setFillRule(style.rule());
		styled(path, style);
		return path;
	}

	private static Node rect(Match n, Style style) {

		Rectangle rect = new Rectangle(
			getDouble(n.attr("x"), 0), getDouble(n.attr("y"), 0),
			getDouble(n.attr("width"), 0), getDouble(n.attr("height"), 0));

		// An absent rx or ry takes the value of the other.
		double rx = getDouble(n.attr("rx"), -1);
		// A missing ry takes rx, and a missing rx then takes ry. With neither, both stay -1 and
		// the corners stay square.
		double ry = getDouble(n.attr("ry"), rx);
		if(rx < 0) rx = ry;
		if(rx > 0 && ry > 0) {
			// JavaFX arcs are diameters, hence 2 * rx, capped at the rectangle's size. Example: rx
			// = 30 on a 40-wide rect gives an arc width of 40.
			rect.setArcWidth(Math.min(2 * rx, rect.getWidth()));
			rect.setArcHeight(Math.min(2 * ry, rect.getHeight()));
		}

		styled(rect, style);
		return rect;
	}

	private static Node circle(Match n, Style style) {
		Circle circle = new Circle(
			getDouble(n.attr("cx"), 0), getDouble(n.attr("cy"), 0),
			getDouble(n.attr("r"), 0));
		styled(circle, style);
		return circle;
	}

	private static Node ellipse(Match n, Style style) {
		Ellipse ellipse = new Ellipse(
			getDouble(n.attr("cx"), 0), getDouble(n.attr("cy"), 0),
			getDouble(n.attr("rx"), 0), getDouble(n.attr("ry"), 0));
		styled(ellipse, style);
		return ellipse;
	}

	private static Node line(Match n, Style style) {
		Line line = new Line(
			getDouble(n.attr("x1"), 0), getDouble(n.attr("y1"), 0),
			getDouble(n.attr("x2"), 0), getDouble(n.attr("y2"), 0));
		styled(line, style);
		return line;
	}

	private static Node polygon(Match n, Style style) {

		double[] points = numbers(n.attr("points"));
		// An odd count drops the last number so the coordinates pair up into points. Example: "0,0
		// 10,10 5" reads as two points.
		if(points.length%2 != 0)
			points = Arrays.copyOf(points, points.length-1);

		Shape outline = "polygon".equals(n.get(0).getTagName())
			? new Polygon(points) : new Polyline(points);
		styled(outline, style);
		return outline;
	}

	/**
	 * Applies the paint of the style to the drawing.
	 * @param drawn
	 * @param style
	 */
	private static void styled(Shape drawn, Style style) {
		drawn.setFill(style.fill());
		drawn.setStroke(style.stroke());
		drawn.setStrokeWidth(style.strokeWide());
	}

	private static Node text(Match n, Style style) {

		// The text of the tspan children if there are any, else the
		// element's own.
		Match tspan = n.children("tspan");
		String content = tspan.isEmpty() ? n.content() : tspan.content();

		Text text = new Text(
			getDouble(n.attr("x"), 0), getDouble(n.attr("y"), 0),
			content == null ? "" : content.trim());
		styled(text, style);
		return text;
	}

	/**
	 * The clip a "clip-path" reference puts on the element; the shapes of
	 * the referenced clipPath, with its own transform.
	 *
	 * @param n
	 * @return
	 */
	private static Group clip(Match n) {

		String reference = n.attr("clip-path");
		if(reference == null) return null;

		String[] url = Regexp.matchAny("url\\(\\s*#(.*?)\\s*\\)", reference);
		if(url == null) return null;

		Match path = find(n, url[1]);
		if(path.isEmpty() || !"clipPath".equals(path.get(0).getTagName())) return null;

		// Clip shapes are read with the root style, not the referring element's, because only
		// their area counts.
		Node shapes = contents(path, Style.ROOT);
		if(shapes == null) return null;

		Group clip = new Group(shapes);
		// The clipPath's own transform applies to the clip, on top of the referring element's
		// transform.
		place(clip, path.attr("transform"));
		return clip;
	}

	/**
	 * Puts the transform an attribute gives in front of the node's others.
	 * @param drawn
	 * @param transform
	 */
	private static void place(Node drawn, String transform) {
		Transform at = getTransform(transform);
		if(at != null) drawn.getTransforms().add(0, at);
	}

	/**
	 * Gets the full sets of nodes defined by the SVG.
	 *
	 * @param svg
	 * @return
	 */
	static public Node getNodes(Match svg) {
		return node(svg, declared(svg, Style.ROOT));
	}

	/**
	 * Gets the shape defined by the SVG, flattened into one area.
	 *
	 * @param svg
	 * @return
	 */
	static public Shape getShape(Match svg) {
		return flatten(getNodes(svg));
	}

	/**
	 * Every shape under a node, run together, with whatever transforms
	 * and clips the nodes put upon them.
	 *
	 * @param artwork
	 * @return
	 */
	private static Shape flatten(Node artwork) {
		List<Shape> shapes = new ArrayList<>();
		flatten(artwork, new Affine(), shapes);
		return join(shapes);
	}

	/**
	 * Transforms stack up from the root on down.
	 *
	 * @param artwork
	 * @param above
	 * @param shapes
	 */
	private static void flatten(Node artwork, Affine above, List<Shape> shapes) {

		// below holds every transform from the root down to and including this node's own;
		// children and clips of this node are in that space.
		Affine below = above.clone();
		for(Transform at: artwork.getTransforms()) below.append(at);

		if(artwork instanceof Group group) {

			// Without a clip, the children simply join the others.
			if(group.getClip() == null) {
				for(Node child: group.getChildren()) flatten(child, below, shapes);
				return;
			}

			// With a clip, the children are cut apart from the others.
			List<Shape> drawn = new ArrayList<>();
			for(Node child: group.getChildren()) flatten(child, below, drawn);
			// The group's clip is cut from the union of its children alone, so it never trims
			// shapes outside the group.
			shapes.add(cut(drawn, artwork.getClip(), below));
			return;
		}

		if(artwork instanceof Shape shape) {

			// A union with an empty path copies the outline, with the
			// shape's own transforms applied.
			Shape at = Shape.union(shape, new SVGPath());
			// The union already bakes in the shape's own transforms, so only the ancestors'
			// transforms (above, not below) are still to be added.
			if(!above.isIdentity()) at.getTransforms().add(above);
			shapes.add(artwork.getClip() == null ? at : cut(List.of(at), artwork.getClip(), below));
		}
	}

	/**
	 * The part of the shapes that the clip leaves in sight.
	 * @param drawn
	 * @param clip
	 * @param below
	 * @return
	 */
	private static Shape cut(List<Shape> drawn, Node clip, Affine below) {
		List<Shape> cuts = new ArrayList<>();
		flatten(clip, below, cuts);

		Shape union = join(drawn);
		// A clip that yields no shapes leaves the drawing uncut.
		return cuts.isEmpty() ? union : Shape.intersect(union, join(cuts));
	}

	/**
	 * The shapes run together into one; an empty path when there are none.
	 * @param shapes
	 * @return
	 */
	private static Shape join(List<Shape> shapes) {
		// With one shape, that shape itself is returned, unjoined.
		if(shapes.isEmpty()) return new SVGPath();

		Shape shape = shapes.get(0);
		for(Shape next: shapes.subList(1, shapes.size()))
			shape = Shape.union(shape, next);
		return shape;
	}

	/**
	 * The paint that a "fill" or "stroke" property says, resolving "none"
	 * and the gradients it points at as we go.
	 *
	 * @param n
	 * @param property
	 * @param inherited
	 * @return
	 */
	private static Paint paint(Match n, String property, Paint inherited) {

		String value = getProperty(n, property);

		// An absent property inherits; "none" paints nothing.
		if(value == null) return inherited;
		if("none".equalsIgnoreCase(value.trim())) return none(property);

		// A url() reference resolves to a gradient anywhere in the document by id. A reference to
		// nothing, or to a gradient without stops, paints as "none".
		String[] url = Regexp.matchAny("url\\(\\s*#(.*?)\\s*\\)", value);
		if(url != null) {
			Paint gradient = getGradientPaint(find(n, url[1]));
			return gradient == null ? none(property) : gradient;
		}

		// fill-opacity and stroke-opacity apply only to plain colours, not to gradients.
		Color color = withOpacity(getColor(value), getOpacity(n, property+"-opacity"));

		// An unknown colour keeps the inherited paint.
		return color == null ? inherited : color;
	}

	/**
	 * How "none" paints: a transparent fill, or no stroke at all.
	 * @param property
	 * @return
	 */
	private static Paint none(String property) {
		// A transparent fill still leaves the shape's area in place, whereas a null stroke draws
		// no outline at all.
		return "fill".equals(property) ? Color.TRANSPARENT : null;
	}

	/**
	 * Which rule fills a shape that twists out upon itself.
	 *
	 * @param n
	 * @param inherited
	 * @return
	 */
	private static FillRule rule(Match n, FillRule inherited) {
		String rule = getProperty(n, "fill-rule");
		if(rule == null) return inherited;
		// Any value other than "evenodd", in any case, gives NON_ZERO.
		return "evenodd".equalsIgnoreCase(rule.trim())
			? FillRule.EVEN_ODD : FillRule.NON_ZERO;
	}

	/**
	 * The stroke width the element declares, or the inherited one.
	 *
	 * @param n
	 * @param inherited
	 * @return
	 */
	private static double strokeWide(Match n, double inherited) {
		String wide = getProperty(n, "stroke-width");
		return wide == null ? inherited : parseLength(wide, inherited);
	}

	/**
	 * The value the element gives a property: from its "style" attribute
	 * first, then from the attribute of that name; null when neither has
	 * one.
	 *
	 * @param n
	 * @param property
	 * @return
	 */
	private static String getProperty(Match n, String property) {

		String style = n.attr("style");
		if(style != null) {
			// A declaration in "style" takes precedence over the attribute of the same name. The
			// match must begin the style or follow a ';' and be followed by ':', so asking for
			// "fill" does not pick up "fill-opacity: 0.5" or "x-fill: red".
			String[] declaration = Regexp.matchAny(
				"(?:^|;)\\s*"+property+"\\s*:\\s*([^;]+)", style);
			if(declaration != null) return declaration[1].trim();
		}

		// A blank attribute counts as absent, so it inherits.
		String value = n.attr(property);
		return value == null || value.isBlank() ? null : value.trim();
	}

	/**
	 * An opacity property of the element; null when absent or invalid.
	 *
	 * @param n
	 * @param property
	 * @return
	 */
	private static Double getOpacity(Match n, String property) {

		String value = getProperty(n, property);
		if(value == null) return null;

		try { return Double.valueOf(value); }
		catch(NumberFormatException e) {
			log.warn("Invalid "+property+" '"+value+"'");
			return null;
		}
	}

	/**
	 * The colour with the given opacity applied; unchanged when there is
	 * no opacity or it is 1 or more.
	 *
	 * @param color
	 * @param opacity
	 * @return
	 */
	private static Color withOpacity(Color color, Double opacity) {
		if(color == null || opacity == null || opacity >= 1) return color;
		// The opacity multiplies any alpha the colour already has. Example: rgba(255,0,0,0.5) with
		// opacity 0.5 gives alpha 0.25. Negative opacity gives 0.
		return new Color(
			color.getRed(), color.getGreen(), color.getBlue(),
			color.getOpacity()*Math.max(opacity, 0));
	}

	/**
	 * The colour a property of the element says; null when absent, "none"
	 * or unknown.
	 *
	 * @param n
	 * @param property
	 * @return
	 */
	private static Color getColor(Match n, String property) {
		return getColor(getProperty(n, property));
	}

	/**
	 * The paint of a gradient element; null when there is no element or
	 * it makes no valid gradient.
	 *
	 * @param gradient
	 * @return
	 */
	static public Paint getGradientPaint(Match gradient) {

		if(gradient.isEmpty()) return null;

		List<Stop> stops = getGradientStops(gradient);
		if(stops.isEmpty()) {
			log.warn("Gradient '"+gradient.attr("id")+"' has no stops");
			return null;
		}

		if("radialGradient".equals(gradient.get(0).getTagName()))
			return radialGradient(gradient, stops);
		return linearGradient(gradient, stops);
	}

	/**
	 * The linear gradient an element declares, along its transformed
	 * vector.
	 *
	 * @param gradient
	 * @param stops
	 * @return
	 */
	private static Paint linearGradient(Match gradient, List<Stop> stops) {

		boolean proportional = isProportional(gradient);
		Transform at = gradientTransform(gradient);

		Point2D start = at.transform(new Point2D(
			coordinate(gradient, "x1", 0, proportional),
			coordinate(gradient, "y1", 0, proportional)));
		Point2D end = at.transform(new Point2D(
			coordinate(gradient, "x2", 100, proportional),
			coordinate(gradient, "y2", 0, proportional)));

		return new LinearGradient(
			start.getX(), start.getY(), end.getX(), end.getY(),
			proportional, cycleMethod(gradient), stops);
	}

	/**
	 * The radial gradient an element declares, with its focus where the
	 * element puts it. An invalid one is null.
	 *
	 * @param gradient
	 * @param stops
	 * @return
	 */
	private static Paint radialGradient(Match gradient, List<Stop> stops) {

		boolean proportional = isProportional(gradient);
		Transform at = gradientTransform(gradient);

		double cx = coordinate(gradient, "cx", 50, proportional);
		double cy = coordinate(gradient, "cy", 50, proportional);
		double r = coordinate(gradient, "r", 50, proportional);
		if(r <= 0) {
			log.warn("Gradient '"+gradient.attr("id")+"' has no radius");
			return null;
		}

		// The radius is measured along x after the transform.
		Point2D centre = at.transform(new Point2D(cx, cy));
		// Example: r = 0.5 under gradientTransform scale(2) gives a radius of 1. A transform that
		// squashes x to nothing gives 0, which is rejected below.
		double radius = at.transform(new Point2D(cx+r, cy)).distance(centre);
		if(radius <= 0) {
			log.warn("Gradient '"+gradient.attr("id")+"' is transformed to nothing");
			return null;
		}

		// The focus defaults to the centre.
		Double fx = coordinate(gradient, "fx", proportional);
		Double fy = coordinate(gradient, "fy", proportional);
		Point2D focus = at.transform(new Point2D(
			fx == null ? cx : fx,
			fy == null ? cy : fy));
		double focusDistance = centre.distance(focus);
		if(proportional) focusDistance /= radius;

		// The angle of the focus seen from the centre.
		double focusAngle = Math.toDegrees(Math.atan2(
			focus.getY()-centre.getY(), focus.getX()-centre.getX()));

		return new RadialGradient(
			focusAngle, focusDistance, centre.getX(), centre.getY(), radius,
			proportional, cycleMethod(gradient), stops);
	}

	/**
	 * The "gradientTransform" of the gradient or those it refers to; the
	 * identity when there is none.
	 * @param gradient
	 * @return
	 */
	private static Transform gradientTransform(Match gradient) {
		// A gradientTransform may come from a gradient further up the href chain, just as the
		// coordinates may.
		Transform at = getTransform(gradientAttribute(gradient, "gradientTransform", null));
		return at == null ? new Affine() : at;
	}

	/**
	 * The stops of the first gradient along the "href" chain that has
	 * any; none, when none has.
	 *
	 * @param gradient
	 * @return
	 */
	static public List<Stop> getGradientStops(Match gradient) {

		// The elements seen stop loops in the "href" chain.
		Set<Element> seen = new HashSet<>();
		Match g = gradient;
		// seen ends the walk when an href chain returns to an element already visited. Without it,
		// a gradient that refers to itself would loop forever.
		while(!g.isEmpty() && seen.add(g.get(0))) {

			List<Stop> stops = gradientStops(g);
			if(!stops.isEmpty()) return stops;

			g = gradientParent(g);
		}

		return List.of();
	}

	/**
	 * The stops one element holds itself.
	 *
	 * @param gradient
	 * @return
	 */
	private static List<Stop> gradientStops(Match gradient) {

		List<Stop> stops = new ArrayList<>();
		double offset = 0;

		for(Element child: gradient.children("stop")) {
			Match stop = JOOX.$(child);

			// Stops without a usable colour are skipped.
			Color color = withOpacity(
				getColor(stop, "stop-color"), getOpacity(stop, "stop-opacity"));
			if(color == null) continue;

			// A stop with no offset, or an invalid one, reuses the previous stop's offset,
			// starting at 0. Offsets are clamped, so "150%" becomes 1.
			offset = getStopOffset(stop, offset);
			stops.add(new Stop(offset, color));
		}

		return stops;
	}

	/**
	 * The offset of one stop, clamped to [0, 1]; the previous offset when
	 * it has none or an invalid one.
	 * @param stop
	 * @param previousOffset
	 * @return
	 */
	private static double getStopOffset(Match stop, double previousOffset) {
		String value = stop.attr("offset");
		if(value == null) return previousOffset;

		Double offset = parseCoordinate(value);
		if(offset == null) {
			log.warn("Invalid stop offset '"+value+"'");
			return previousOffset;
		}
		return Math.min(Math.max(offset, 0), 1);
	}

	/**
	 * The gradient an element refers to with its "href"; none, when it
	 * refers to nothing.
	 * @param gradient
	 * @return
	 */
	private static Match gradientParent(Match gradient) {
		String href = gradient.attr("href");
		// Only an href of the form "#id" is followed. Anything else ends the chain.
		if(href != null && href.startsWith("#"))
			return find(gradient, href.substring(1));
		return JOOX.$();
	}

	/**
	 * An attribute read from the element or, failing that, along its
	 * "href" chain.
	 *
	 * @param gradient
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	private static String gradientAttribute(Match gradient, String name, String defaultValue) {

		// Like the stops, the elements seen stop loops in the "href" chain.
		Set<Element> seen = new HashSet<>();
		Match g = gradient;
		while(!g.isEmpty() && seen.add(g.get(0))) {
			String value = g.attr(name);
			if(value != null && !value.isBlank()) return value;
			g = gradientParent(g);
		}

		return defaultValue;
	}

	/**
	 * The element with the given id anywhere in the document; or none,
	 * when there is no document.
	 * @param n
	 * @param id
	 * @return
	 */
	private static Match find(Match n, String id) {

		Document document = n.document();
		if(document == null) return JOOX.$();

		return JOOX
			.$(document)
			.find((Context c) -> id.equals(c.element().getAttribute("id")));
	}

	/**
	 * Whether the gradient is laid out on the bounding box, the SVG
	 * default, rather than in user space.
	 *
	 * @param gradient
	 * @return
	 */
	private static boolean isProportional(Match gradient) {
		return !"userSpaceOnUse".equals(
			gradientAttribute(gradient, "gradientUnits", "objectBoundingBox"));
	}

	/**
	 * How the colour goes on past the stops, by "spreadMethod".
	 *
	 * @param gradient
	 * @return
	 */
	private static CycleMethod cycleMethod(Match gradient) {
		// Values are matched case-sensitively. Anything other than "reflect" or "repeat" pads.
		return switch(gradientAttribute(gradient, "spreadMethod", "pad")) {
			case "reflect" -> CycleMethod.REFLECT;
			case "repeat" -> CycleMethod.REPEAT;
			default -> CycleMethod.NO_CYCLE;
		};
	}

	/**
	 * One coordinate of the gradient, or the default percentage when it
	 * has none; as a fraction when proportional.
	 *
	 * @param gradient
	 * @param name
	 * @param defaultPercent
	 * @param proportional
	 * @return
	 */
	private static double coordinate(Match gradient, String name, double defaultPercent, boolean proportional) {
		Double value = coordinate(gradient, name, proportional);
		if(value != null) return value;
		// Defaults are given in percent. Example: 50 becomes 0.5 on the bounding box and stays 50
		// in user space.
		return proportional ? defaultPercent/100 : defaultPercent;
	}

	/**
	 * One coordinate of the gradient; null when absent or invalid.
	 * @param gradient
	 * @param name
	 * @param proportional
	 * @return
	 */
	private static Double coordinate(Match gradient, String name, boolean proportional) {

		String value = gradientAttribute(gradient, name, null);
		if(value == null) return null;

		Double number = parseCoordinate(value);
		if(number == null) {
			log.warn("Invalid "+name+" '"+value+"' in gradient '"+gradient.attr("id")+"'");
			return null;
		}
		return number;
	}

	/**
	 * Parses one gradient coordinate; divided by 100 when a "%"
	 * follows it.
	 * @param value
	 * @return
	 */
	private static Double parseCoordinate(String value) {

		String[] number = Regexp.matchStart(
			"\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*", value);
		if(number == null) return null;

		double parsed = Double.parseDouble(number[1]);
		// Example: "50%" gives 0.5 and "0.5" gives 0.5. Any other text after the number is
		// ignored.
		return value.trim().endsWith("%") ? parsed/100 : parsed;
	}

	/**
	 * This returns an SVGPath element configured with the given data
	 *
	 * @param s
	 * @return
	 */
	static public SVGPath getPath(String s) {
		SVGPath p = new SVGPath();
		p.setContent(s == null ? "" : s.trim().replaceAll("[\\n]", ""));
		return p;
	}

	/**
	 * Returns the length in pixels or the defaultValue if empty, null or invalid
	 *
	 * @param d
	 * @param defaultValue
	 * @return
	 */
	static public double getDouble(String d, double defaultValue) {
		if(d == null || d.length() == 0)
			return defaultValue;

		return parseLength(d, defaultValue);
	}

	/**
	 * Gets a color object from SVG data. This could be a name or hex
	 * or rgb(r, g, b) but don't worry about that, Color.web can
	 * handle all that..
	 *
	 * @param color
	 * @return
	 */
	static public Color getColor(String color) {

		if(color == null || color.isBlank() || "none".equalsIgnoreCase(color.trim()))
			return null;

		try { return Color.web(color.trim()); }
		catch(IllegalArgumentException e) {
			log.warn("Unknown colour '"+color+"'");
			return null;
		}
	}

	/**
	 * Gets a transform object from SVG transform data. This can be
	 * any of:
	 *
	 * matrix(a, b, c, d, e, f)
	 * translate(tx, ty) or translate(tx)
	 * rotate(angle, cx, cy) or rotate(angle)
	 * scale(sx, sy) or scale(s)
	 *
	 * Missing arguments count as 0. Returns null when there is nothing
	 * to apply.
	 *
	 * @param trans
	 * @return
	 */
	static public Transform getTransform(String trans) {

		if(trans == null) return null;

		Affine affine = new Affine();
		Matcher fn = TRANSFORM.matcher(trans);
		boolean reads = false;

		// Finds all transform functions, applied from left to right.
		while(fn.find()) {
			// Every call sets reads, even one with no arguments, so the result is an Affine rather
			// than null.
			double[] args = numbers(fn.group(2));
			reads = true;

			switch(fn.group(1)) {

				// SVG lists the matrix column by column (a b c d e f). The JavaFX Affine takes it
				// row by row, so the arguments are reordered.
				case "matrix" -> affine.append(new Affine(
					arg(args, 0), arg(args, 2), arg(args, 4),
					arg(args, 1), arg(args, 3), arg(args, 5)));

				case "translate" -> affine.append(
					Transform.translate(arg(args, 0), arg(args, 1)));

				case "rotate" -> affine.append(Transform.rotate(
					arg(args, 0), arg(args, 1), arg(args, 2)));

				case "scale" -> {
					double scale = arg(args, 0);
					// With one argument the same factor applies to both axes. Example: scale(2)
					// gives sx = sy = 2, while scale(2, 3) gives sy = 3.
					affine.append(new Affine(
						scale, 0, 0, 0, arg(args, 1, scale), 0));
				}

				default -> {}
			}
		}

		// Each append acts before the functions read earlier, so the leftmost function acts last,
		// as SVG reads them. Example: "translate(10) scale(2)" takes (1, 1) to (2, 2) and then to
		// (12, 2).
		return reads ? affine : null;
	}

	/**
	 * Every number an attribute holds, however they are separated.
	 *
	 * @param attribute
	 * @return
	 */
	private static double[] numbers(String attribute) {

		if(attribute == null || attribute.isBlank()) return new double[0];

		List<Double> found = new ArrayList<>();
		Matcher number = NUMBER.matcher(attribute);
		// Commas, spaces and any other text between numbers all act as separators.
		while(number.find())
			found.add(Double.valueOf(Double.parseDouble(number.group(1))));

		double[] values = new double[found.size()];
		for(int i = 0; i < values.length; i++) values[i] = found.get(i);
		return values;
	}

	private static double arg(double[] args, int index, double missing) {
		return index < args.length ? args[index] : missing;
	}

	private static double arg(double[] args, int index) {
		return arg(args, index, 0);
	}

	/**
	 * Parses every string as a double, optionally skipping the first.
	 *
	 * @param p
	 * @param skipFirst
	 * @return
	 */
	static public double[] parseDoubles(String[] p, boolean skipFirst) {

		int skip = skipFirst ? 1 : 0;
		double[] points = new double[p.length-skip];

		for(int i = 0; i < points.length; i++)
			points[i] = Double.parseDouble(p[i+skip]);

		return points;
	}

	/**
	 * A length in pixels; the default when absent or invalid.
	 *
	 * @param length
	 * @param defaultValue
	 * @return
	 */
	static public double parseLength(String length, double defaultValue) {

		if(length == null || length.isBlank()) return defaultValue;

		try { return parseLength(length.trim()); }
		catch(NumberFormatException e) {
			log.warn("Invalid length '"+length+"'");
			return defaultValue;
		}
	}

	/**
	 * A length in pixels; a number without a unit, or in px, is taken
	 * as is.
	 *
	 * @param s
	 * @return
	 */
	static public double parseLength(String s) {

		String[] number = Regexp.matchStart(
			"\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*", s);
		if(number == null) throw new NumberFormatException("Not a length: "+s);

		double value = Double.parseDouble(number[1]);
		// The unit is whatever follows the number. Example: "2.54cm" gives 96, and so do "1in",
		// "72pt" and "6pc".
		String unit = s.substring(number[0].length()).trim();

		if(unit.isEmpty() || "px".equals(unit)) return value;

		// Units other than these, "%" and "em" included, throw. parseLength(String, double) turns
		// that into its default.
		return switch(unit) {
			case "in" -> value*UNITS_PER_INCH;
			case "cm" -> value*UNITS_PER_INCH/2.54;
			case "mm" -> value*UNITS_PER_INCH/25.4;
			case "pt" -> value*UNITS_PER_INCH/72.0;	// Points
			case "pc" -> value*UNITS_PER_INCH/6.0;	// Picas
			default -> throw new NumberFormatException("Unknown unit '"+unit+"' in "+s);
		};
	}

	/**
	 * Tester main.
	 * @param args
	 */
	@SuppressWarnings("unused")
	static public void mainX(String[] args) {

		final String str = "M 1800,410 C 1800,400.66667 "
				+	"1800.3778,395 1801,395 C 1801.55,395 1802,395.96974 1802,397.15499 C 1802,399.14148 1802.1368,399.18667 "
				+ "1803.75,397.7329 Z ";
		System.out.println(str);

		RegExpTokenizer r = new RegExpTokenizer(str);

		while(r.hasMore()) {
			if(r.matchToken(
					"M\\s*"
					+ "\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*"
					+ "\\s*,\\s*"
					+ "\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*"
					)) System.out.println("got M "+Arrays.toString(r.getMatches()));

			else if(r.matchToken(
					  "C\\s*"
					+ "\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*"
					+ "\\s*,\\s*"
					+ "\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*"
					+ "\\s*,\\s*"
					+ "\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*"
					+ "\\s*,\\s*"
					+ "\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*"
					+ "\\s*,\\s*"
					+ "\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*"
					+ "\\s*,\\s*"
					+ "\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*"
					)) System.out.println("got C "+Arrays.toString(r.getMatches()));

			else if(r.matchToken("[Z,z]\\s*")) System.out.println("got Z");

			else {
				System.out.println("no match");
				break;
			}
		}

		System.out.println(r.toString());
	}
}
