/*
 * A Scene that passes each constructor straight to Scene. It adds static helpers that keep a
 * per-node boolean request-focus flag in the node's properties map under REQUEST_FOCUS_PROPERTY.
 */
package uk.wellarix.mediamagic.fx.control;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.paint.Paint;

public class MScene extends Scene {
	public static final String REQUEST_FOCUS_PROPERTY = "MScene.requestFocus";

	public MScene(Parent root, double width, double height, boolean depthBuffer, SceneAntialiasing antiAliasing) {
		super(root, width, height, depthBuffer, antiAliasing);
	}

	public MScene(Parent root, double width, double height, boolean depthBuffer) {
		super(root, width, height, depthBuffer);
	}

	public MScene(Parent root, double width, double height, Paint fill) {
		super(root, width, height, fill);
	}

	public MScene(Parent root, double width, double height) {
		super(root, width, height);
	}

	public MScene(Parent root, Paint fill) {
		super(root, fill);
	}

	public MScene(Parent root) {
		super(root);
	}
	
	public static final void setRequestFocus(Node n, boolean value) {
		// The flag lives on the node itself, so it follows the node into any scene.
		n.getProperties().put(REQUEST_FOCUS_PROPERTY, value);
	}
	
	public static final boolean getRequestFocus(Node n) {
		Boolean value =  (Boolean) n.getProperties().get(REQUEST_FOCUS_PROPERTY);
		// A node that was never marked reads as false.
		return value != null && value;
	}

}
