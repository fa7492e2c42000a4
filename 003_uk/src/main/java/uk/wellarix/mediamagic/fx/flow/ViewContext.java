/*
 * Context for one view in a flow. It holds the action name, the active bean and its class, the
 * view node and a popup flag. Parents are walked up to a FlowContext, which supplies the root pane
 * and the window. saveState and restoreState run FlowLifeCycle beans around navigation, and
 * restoreState also gives focus back to the node recorded by saveContextState. The popup flag can
 * only change before a view is set.
 */
package uk.wellarix.mediamagic.fx.flow;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.concurrent.MExecutor;

public class ViewContext extends ViewContextBase {
    private static final Logger log = MLogger.log(ViewContext.class);
    Class<?> type;
    private Object activeBean;
    private Node activeView;
    private final String action;
    private boolean isDialog = false;
    private Node savedLastFocusedNode;

    public ViewContext(ContextBase parent, String action) {
	super(parent);
	this.action = action;
    }

    public ViewContext createChildContext(String actionName) {
	return new ViewContext(this, actionName);
    }

    public boolean isPopup() {
	return isDialog;
    }

    
    public void setPopup(boolean isDialog) {
	if (activeView != null) {
	    // Once a view exists, its popup mode is fixed.
	    throw new IllegalStateException("Cannot set dialog after view has been created");
	}
	this.isDialog = isDialog;
    }

  

    @Override
    public Pane getRootNode() {
	return getFlowContext().getRootNode();
    }

    public FlowContext getFlowContext() {
	// Walks up through nested view contexts; a parent of any other kind stops the walk with an
	// exception.
	ContextBase base = getParent();
	if (base instanceof FlowContext) {
	    return (FlowContext) base;
	} else if (base instanceof ViewContext) {
	    return ((ViewContext) base).getFlowContext();
	}
	throw new IllegalStateException("Known context in hierarchy " + base.getClass().getName());
    }

    public Window getWindow() {
	// The root node must be attached to a scene.
	return getRootNode().getScene().getWindow();
    }

    public void saveContextState() {
	if (getActiveView() != null && getActiveView().getScene() != null) {
	    // Records the scene's focus owner so that restoreState can give focus back later.
	    savedLastFocusedNode = getActiveView().getScene().getFocusOwner();
	    System.out.println("Saving the focused node as " + savedLastFocusedNode);
	} else {
	    savedLastFocusedNode = null;
	}

    }

    /**
     * Returns true when navigation may go on: no save is needed, the user picks NO, or the bean's
     * own save succeeds. CANCEL, closing the dialog (an empty Optional) or an exception returns
     * false.
     */
    boolean saveState(Node node) {
	try {
	    Object bean = getActiveBean();
	    if (bean instanceof FlowLifeCycle && ((FlowLifeCycle) bean).isSaveRequired()) {
		Alert alert = new Alert(Alert.AlertType.WARNING,
			"Would you like to save the changes?",
			ButtonType.YES,
			ButtonType.NO,
			ButtonType.CANCEL);
		alert.getDialogPane().setStyle(res.R.mainStyle.getStyle());
		// showAndWait blocks and must run on the JavaFX application thread.
		Optional<ButtonType> o = alert.showAndWait();
		if (o.isPresent() && o.get() == ButtonType.YES) {
		    return ((FlowLifeCycle) bean).saveState(this);
		} else if (o.isPresent() && o.get() == ButtonType.NO) {
		    return true;
		}
		return false;
	    }
	} catch (Exception e) {
	    FXErrors.exception(node, "Save Error", e);
	    return false;
	}
	return true;
    }

    void restoreState() {
	Object bean = getActiveBean();
	if (bean instanceof FlowLifeCycle) {
	    ((FlowLifeCycle) bean).restoreState(this, false);
	}
	if (savedLastFocusedNode != null) {
	    // Deferred with runLater so the focus request runs after the current event handling ends.
	    Platform.runLater(() -> savedLastFocusedNode.requestFocus());
	}
    }

    @Override
    public MExecutor getExecutor() {
	return getBean(MExecutor.class);
    }

    public ContextBase getParent() {
	return parent;
    }

    
    public <T> T setActiveBean(Class<T> type) {
	if (type == null) {
	    throw new NullPointerException("Active Bean cannot be null");
	}
	T bean = getBean(type);
	if (bean != null) {
	    return setActiveBean(type, bean);
	} else {
	    // When nothing is found the previous active bean stays in place and null is returned.
	    log.info("Could not find bean {}", type);
	}
	return null;
    }

    public <T> T setActiveBean(Class<T> type, T bean) {
	this.type = type;
	activeBean = bean;
	return bean;
    }

    @SuppressWarnings("unchecked")
    public <T> Class<T> getActiveState() {
	if (type == null) {
	    throw new IllegalStateException("State has not been set");
	}
	return (Class<T>) type;
    }

    public Object getActiveBean() {
	return activeBean;
    }

    @SuppressWarnings("unchecked")
    public <T> T getActiveBean(Class<T> c) {
	// Compared by identity, so asking with a supertype or interface of the stored class is
	// rejected.
	if (type == c) {
	    return (T) activeBean;
	}
	throw new IllegalArgumentException(
		"Requested class " + c.getName() + " does not match state " + type.getName());
    }

    public Node getActiveView() {
	return activeView;
    }

    void setActiveView(Node activeView) {
	this.activeView = activeView;
    }

    public String getAction() {
	return action;
    }

}
