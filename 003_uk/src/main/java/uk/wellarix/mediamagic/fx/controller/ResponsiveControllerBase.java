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

import uk.wellarix.mediamagic.fx.Units;

/**
 * Shows one centre node per width breakpoint and caches the node for each.
 */
public class ResponsiveControllerBase extends ControllerCommandBase {

	public enum BreakPoint {
		None, Narrow, Medium, Wide, XWide
	}

	private final BorderPane view = new BorderPane();
	private final EnumMap<BreakPoint, SoftReference<Node>> centerNodeCache = new EnumMap<>(BreakPoint.class);
	private final ObjectBinding<BreakPoint> currentBreakPoint;

	@SuppressWarnings("javadoc")
	public ResponsiveControllerBase() {
		this.setView(view);
		// Any width change invalidates this, so createOrUpdateNode can be called again for an
		// unchanged breakpoint.
		this.currentBreakPoint = Bindings.createObjectBinding(this::getBreakPoint, view.widthProperty());
	}

	/**
	 * Must be called to wire the centre. Until then the centre stays empty.
	 */
	protected void init() {
		centerNodeProperty().bind(
				Bindings.createObjectBinding(() -> {
					return getCenterNode(currentBreakPoint.get());
				}, currentBreakPoint));

	}

	protected BreakPoint getBreakPoint() {
		final double width = view.getWidth();
		// Covers widths before the first layout, where the width is 0.
		if (width < 10) {
			return BreakPoint.None;
		}

		// Bounds are inclusive: a width of exactly 30ex is Narrow.
		if (width <= Units.ex(30)) {
			return BreakPoint.Narrow;
		}
		if (width <= Units.ex(50)) {
			return BreakPoint.Medium;
		}
		if (width <= Units.ex(80)) {
			return BreakPoint.Wide;
		}

		return BreakPoint.XWide;
	}

	protected ObjectExpression<BreakPoint> breakPointProperty() {
		return currentBreakPoint;
	}

	/**
	 * The Centre node property provides the component that should be rendered in the center of the Pane.
	 * @return
	 * 			the center property of the view
	 */
	public ObjectProperty<Node> centerNodeProperty() {
		return view.centerProperty();
	}

	/**
	 * Get the Centre node for the appropriate breakpoint
	 * @param breakPoint
	 * 			The breakpoint used for matching
	 * @return
	 * 			the node created or updated for the breakpoint, which is then cached
	 */
	public Node getCenterNode(BreakPoint breakPoint) {
		// Soft references can be cleared under memory pressure. The node is then passed as null
		// and rebuilt.
		SoftReference<Node> srn = centerNodeCache.get(breakPoint);
		Node n = null;
		if (srn != null) {
			n = srn.get();
		}
		final Node newNode = createOrUpdateNode(n, breakPoint);

		centerNodeCache.put(breakPoint, new SoftReference<>(newNode));
		return newNode;
	}

	/**
	 * Create or update the centre node for a breakpoint. The default returns an empty pane.
	 * @param node
	 * 			the cached node for the breakpoint, or null if there is none
	 * @param breakPoint
	 * 			the current breakpoint
	 * @return
	 * 			the node to show in the center
	 */
	public Node createOrUpdateNode(Node node, BreakPoint breakPoint) {
		return new Pane();
	}


}
