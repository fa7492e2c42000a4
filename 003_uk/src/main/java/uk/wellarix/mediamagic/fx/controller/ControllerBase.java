package uk.wellarix.mediamagic.fx.controller;

import javafx.beans.binding.Binding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.Parent;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.FXUtils;
import uk.wellarix.mediamagic.fx.binding.MBindings;
import uk.wellarix.mediamagic.fx.concurrent.MExecutor;
import uk.wellarix.mediamagic.fx.flow.AutoInject;
import uk.wellarix.mediamagic.fx.flow.ViewContextBase;

/**
 * Holds the view context and the view node shared by all controllers.
 */
public abstract class ControllerBase {

	public static final Logger log = MLogger.log(ControllerBase.class);
	/**
	 * The view component of the controller that should be used connected to javaFX graph
	 */
	private final ReadOnlyObjectWrapper<Node> view = new ReadOnlyObjectWrapper<>();

    /**
     * Context of the view
     */
	private final ObjectProperty<ViewContextBase> context = new SimpleObjectProperty<>();

	protected final ObjectProperty<ViewContextBase> contextProperty() {
		return context;
	}

	/**
	 * Get the context of this controller. USGE OF THIS METHOD SHOULD BE AVOIDED!! use DI or event look ups
	 * IF ResourceCollections are used only the primary context is returned.
	 * if context is null wil throw assertion
	 *
	 * @return the context
	 */
	public final ViewContextBase getContext() {
		ViewContextBase c = contextProperty().get();
		// The assertion is checked only when assertions are enabled; otherwise a null context is
		// returned.
		assert c != null : "Null context in " + getClass().getName();
		return c;
	}

	/**
	 * Context of the viewStack
	 * @param viewContext the viewContext inject
	 */
    @AutoInject
	public final void setContext(ViewContextBase viewContext) {
		this.contextProperty().set(viewContext);
	}

	//********************************************************************************************************************************************
	//  VIEW
	//********************************************************************************************************************************************

	/**
	 * Create a controller base. Binds {@link #getView()} to the root node of the context.
	 *
	 */
	public ControllerBase() {
		// Until setView or bindView is called, the view follows the context's root node. Both of
		// those methods drop this binding first.
		bindView(MBindings.get(context, ViewContextBase::getRootNode));
	}

	public final MExecutor getExecutor() {
		ViewContextBase context = this.contextProperty().get();
		// Fails explicitly, so a missing context is reported even when assertions are off.
		if (context == null) throw new NullPointerException("Context is null");
		return context.getExecutor();
	}

	/**
	 * Check if this controller is the active controller at the moment
	 *
	 * @return true is Scene is not null and {@link Scene#getFocusOwner()} is ancestor of {@link #getView()}
	 * WARNING this may be expensive
	 */
	public boolean isActive() {
		// Requires a context, because getContext asserts that it is not null.
		Parent view = getContext().getRootNode();//This may be expensive

		assert view != null;
		if (view.getScene() == null) return false;//There's no scene so can't be a parent of the focused node!
		Node n = view.getScene().getFocusOwner();
		return n != null && FXUtils.isChildOf(n, view);
	}

	/**
	 * The view component of the controller that should be used connected to javaFX graph. Read only access
	 *
	 * @return viewProperty.getReadOnlyProperty();
	 */
	public final ReadOnlyObjectProperty<Node> viewProperty() {
		return view.getReadOnlyProperty();
	}

	/**
	 * The view component of the controller that should be used connected to JavaFX graph.
	 *
	 * @return the view
	 */
	public final Node getView() {
		return view.get();
	}

	/**
	 * Create the view for the controller.
	 * WARNING call only once in the constructor. <br>
	 * WARNING cannot be null
     *
	 * @param view The view to set
	 */
	protected final void setView(Node view) {
		if (this.view == null) throw new IllegalArgumentException("View cannot be null");
		// A bound property throws on set, so the constructor binding must be removed first.
		if (this.view.isBound()) {
			this.view.unbind();
		}
		this.view.set(view);
	}

	protected final void bindView(Binding<? extends Node> view) {
		if (this.view.isBound()) {
			this.view.unbind();
		}
		this.view.bind(view);
	}
}
