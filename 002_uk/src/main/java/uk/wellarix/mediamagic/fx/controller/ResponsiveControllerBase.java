/*
 * Picks the center of a BorderPane from its current width. A binding on the pane's width maps it
 * to a BreakPoint through getBreakPoint; after init, the center is bound to getCenterNode for that
 * break point. getCenterNode hands the node last cached for it, held softly, to createOrUpdateNode
 * and caches the result, which subclasses override to supply content.
 */
package uk.wellarix.mediamagic.fx.controller;

import java.lang.ref.SoftReference;
import java.util.EnumMap;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

import uk.wellarix.mediamagic.fx.Units;

/**
 * A controller that makes different choices to the central view depending on
 * the available width.
 * <br>
 * The center node created for each breakpoint is cached.
 */
public class ResponsiveControllerBase extends ControllerCommandBase {

	public enum BreakPoint {None, Narrow, Medium, Wide, XWide};

	private final BorderPane view;
	private final EnumMap<BreakPoint, SoftReference<Node>> centerNodeCache = new EnumMap<>(BreakPoint.class);
	private final ObjectBinding<BreakPoint> currentBreakPoint;

	public ResponsiveControllerBase() {
		view = new BorderPane();
		// The view must be assigned before this line because the binding takes
		// getView().widthProperty() as its dependency.
		currentBreakPoint = Bindings.createObjectBinding(this::getBreakPoint, getView().widthProperty());
	}

	protected void init() {
		// Until this runs the center stays unbound; afterwards each break point change recomputes
		// the center node.
		centerNodeProperty().bind(Bindings.createObjectBinding(() -> getCenterNode(currentBreakPoint.get()), currentBreakPoint));
	}

	protected BreakPoint getBreakPoint() {
		double width = getView().getWidth();
		// Widths under 10, such as the zero width of a pane not yet laid out, give None.
		if (width < 10)
			return ResponsiveControllerBase.BreakPoint.None;
		if (width <= Units.ex(30))
			return ResponsiveControllerBase.BreakPoint.Narrow;
		if (width <= Units.ex(50))
			return ResponsiveControllerBase.BreakPoint.Medium;
		if (width <= Units.ex(80))
			return ResponsiveControllerBase.BreakPoint.Wide;
		return ResponsiveControllerBase.BreakPoint.XWide;
	}

	protected ObjectExpression<BreakPoint> breakPointProperty() {
		return currentBreakPoint;
	}

	@Override
	public Region getView() {
		return view;
	}

	public ObjectProperty<Node> centerNodeProperty() {
		return view.centerProperty();
	}

	public Node getCenterNode(BreakPoint breakPoint) {
		SoftReference<Node> srn = centerNodeCache.get(breakPoint);
		Node n = null;
		if (srn != null) {
			n = srn.get();
		}
		// n is null when nothing was cached or the soft reference was cleared, so
		// createOrUpdateNode must accept null.
		Node newNode = createOrUpdateNode(n, breakPoint);
		centerNodeCache.put(breakPoint, new SoftReference<>(newNode));
		return newNode;
	}

	public Node createOrUpdateNode(Node node, BreakPoint breakPoint) {
		// The default ignores the cached node and returns a new empty Pane.
		return new Pane();
	}
}
