package uk.wellarix.mediamagic.fx.controller;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.Parent;

import uk.wellarix.mediamagic.fx.FXUtils;
import uk.wellarix.mediamagic.fx.concurrent.MExecutor;
import uk.wellarix.mediamagic.fx.flow.AutoInject;
import uk.wellarix.mediamagic.fx.flow.ViewContextBase;

/**
 * Primary goal: Make setting up of views easier <p>
 * As ControllerBase is GUI class, everything is assumed to be in JavaFX thread unless stated otherwise.
 */
public abstract class ControllerBase {

    // -- context
    private final ObjectProperty<ViewContextBase> context = new SimpleObjectProperty<>();

    protected final ObjectProperty<ViewContextBase> contextProperty() {
        return context;
    }

    public final ViewContextBase getContext() {
        ViewContextBase c = contextProperty().get();
        // The check runs only with assertions enabled. Otherwise a missing context comes back as
        // null.
        assert c != null : "Null context in " + getClass().getName();
        return c; // assertion fails if context is null
    }

    @AutoInject
    public final void setContext(ViewContextBase viewContext) {
        contextProperty().set(viewContext);
    }

    public Node getView() {
        return getContext().getRootNode();
    }

    // -- Misc
    public final MExecutor getExecutor() {
        ViewContextBase context = contextProperty().get();
        if (context == null) {
            // Unlike getContext, this check does not depend on assertions being enabled.
            throw new NullPointerException("Context is null");
        }
        return context.getExecutor();
    }

    /**
     * True only when the scene's focus owner lies inside this view. False when the view has no
     * scene or nothing has focus.
     */
    public boolean isActive() {
        Parent view = getContext().getRootNode();
        assert view != null;

        if (view.getScene() == null) {
            return false; //not active as not attached to a scene!
        }
        Node n = view.getScene().getFocusOwner();
        boolean result = (n != null) && FXUtils.isChildOf(n, view);
        return result;
    }

}
