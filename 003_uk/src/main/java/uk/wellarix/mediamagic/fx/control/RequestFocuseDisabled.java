/*
 * Factories for buttons and choice boxes that do not keep keyboard focus when used. The plain
 * variants take focus as their own handling needs, then hand it back to the previous owner later
 * on the FX thread. The menu variants remember the previous owner and restore it when their menu
 * closes, and the on-screen keyboard button never takes focus.
 */
package uk.wellarix.mediamagic.fx.control;

import java.lang.ref.WeakReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.ToggleButton;

public class RequestFocuseDisabled {

	/**
	 * Unlike the button variants, this one assumes the box is already in a scene when focus is
	 * requested.
	 */
	public static final <T> ChoiceBox<T> choiceBox() {
		return new ChoiceBox<T>() {
			@Override
			public void requestFocus() {
				Node oldFocus = getScene().getFocusOwner();
				super.requestFocus();
				if (oldFocus != null) {
					// Running later lets the current event finish with the control focused before
					// focus returns to the old owner.
					Platform.runLater(() -> oldFocus.requestFocus());
				}
			}
		};
	}

	public static final Button button() {
		return new Button() {
			@Override
			public void requestFocus() {
				Scene scene = getScene();
				if (scene != null) {
					Node oldFocus = scene.getFocusOwner();
					super.requestFocus();
					if (oldFocus != null) {
						Platform.runLater(() -> oldFocus.requestFocus());
					}
				}
			}
		};
	}
	
	public static final Button oskButton() {
		return new Button() {
			{
				// A click clears the focused flag and is consumed; together with the empty
				// requestFocus the button never holds focus.
				setOnMouseClicked(e -> {setFocused(false); e.consume();});
			}

			@Override
			public void requestFocus() {
			}
		};
	}
	
	public static final ToggleButton toggleButton() {
		return new ToggleButton() {
			@Override
			public void requestFocus() {
				Scene scene = getScene();
				if (scene != null) {
					Node oldFocus = scene.getFocusOwner();
					super.requestFocus();
					if (oldFocus != null) {
						Platform.runLater(() -> oldFocus.requestFocus());
					}
				}
			}
		};
	}

	public static final MenuButton menuButton() {
		return new MenuButton() {
			// Weak, so remembering a node does not keep it alive after it leaves the scene.
			WeakReference<Node> oldFocus;
			{
				// Focus is restored only when the menu closes, so the button keeps it while the
				// menu is open; after restoring, the reference is cleared.
				showingProperty().addListener((v,o,n)->{
					Node oNode = oldFocus==null?null:oldFocus.get();
					if (!n && oNode!=null) {
						oNode.requestFocus();
						oldFocus = null;
					}
					
				});
			}
			@Override
			public void requestFocus() {
				Scene scene = getScene();
				if (scene != null) {
					oldFocus = new WeakReference<>(scene.getFocusOwner());
				}
				super.requestFocus();
			}
		};
	}
	
	/**
	 * Same focus handling as menuButton, applied to a split menu button.
	 */
	public static final SplitMenuButton splitMenuButton() {
		return new SplitMenuButton() {
			WeakReference<Node> oldFocus;
			{
				showingProperty().addListener((v,o,n)->{
					Node oNode = oldFocus==null?null:oldFocus.get();
					if (!n && oNode!=null) {
						oNode.requestFocus();
						oldFocus = null;
					}
					
				});
			}
			@Override
			public void requestFocus() {
				Scene scene = getScene();
				if (scene != null) {
					oldFocus = new WeakReference<>(scene.getFocusOwner());
				}
				super.requestFocus();
			}
		};
	}
}
