/*
 * Gathers workarounds for JavaFX controls. scrollTo reaches into the TableView skin's VirtualFlow
 * and nudges it pixel by pixel. fixDatePicker makes a DatePicker commit typed text on focus loss
 * and step days with the arrow keys. The setShortcut overloads register keyboard accelerators on
 * the enclosing RootPane through weakly referencing handlers and register again whenever the
 * node's scene changes. The rest are standalone helpers for focus, ancestor visibility, closing a
 * tab through its skin, a scene without accelerators and logging an observable's changes.
 */
package uk.wellarix.mediamagic.fx;

import com.sun.javafx.scene.control.behavior.TabPaneBehavior;
import com.sun.javafx.scene.control.skin.TabPaneSkin;
import com.sun.javafx.scene.control.skin.TableViewSkin;
import com.sun.javafx.scene.control.skin.VirtualFlow;

import java.lang.ref.WeakReference;
import java.time.LocalDate;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableMap;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.util.NullObservableMap;
import uk.wellarix.mediamagic.util.WeakWrapper;

public class FxHacks {

	/*
	 * Scrolls a TableView pixel by pixel until the given row is visible.
	 */

	@SuppressWarnings("restriction")
	public void scrollTo(TableView<?> table, int row, int column) {
		try {
			TableViewSkin<?> tableSkin = (TableViewSkin<?>) table.getSkin();
			// Relies on the skin's second child being its VirtualFlow; any other layout throws,
			// which is caught and logged, not propagated.
			VirtualFlow<?> virtualFlow = (VirtualFlow<?>) tableSkin.getChildren().get(1);
			scrollTo(virtualFlow, row);
		} catch (Throwable e) {
			MLogger.log(this).log(Level.SEVERE, "While scrolling TableView", e);
		}
	}

	@SuppressWarnings("restriction")
	public void scrollTo(VirtualFlow<?> virtualFlow, int index) {

		// adjustPixels returns how far the flow actually moved, so zero or the wrong sign means an
		// edge was reached and the loop stops. Example: target 3 with first visible 5 scrolls up
		// until row 2 is first; a target past the last visible row scrolls down until the last
		// visible index exceeds it; targets strictly between need no movement.
		int first = virtualFlow.getFirstVisibleCell().getIndex();
		int last = virtualFlow.getLastVisibleCell().getIndex();
		if (index <= first)
			while (index <= first)
				if (virtualFlow.adjustPixels(-1) >= 0)
					break;
				else
					first = virtualFlow.getFirstVisibleCell().getIndex();
		else
			while (index >= last)
				if (virtualFlow.adjustPixels(1) <= 0)
					break;
				else
					last = virtualFlow.getLastVisibleCell().getIndex();
	}

	public static DatePicker fixDatePicker(DatePicker datePicker) {

		// The property markers make the method idempotent: calling it again on the same picker
		// adds no second listener or handler.
		if (!datePicker.getProperties().containsKey("date.picker.focus.fix")) {
			datePicker.getProperties().put("date.picker.focus.fix", true);
			datePicker.focusedProperty().addListener((ChangeListener<Boolean>) (v, o, n) -> {
				// On focus loss the editor text is parsed and committed; text the converter cannot
				// parse clears the value instead of keeping the old one.
				if (!n)
					try {
						datePicker.setValue(datePicker.getConverter().fromString(datePicker.getEditor().getText()));
					} catch (Exception e) {
						datePicker.setValue(null);
					}

			});
		}

		if (!datePicker.getProperties().containsKey("date.picker.shortcuts")) {
			datePicker.getProperties().put("date.picker.shortcuts", true);
			datePicker.addEventHandler(KeyEvent.KEY_RELEASED, e -> {
				// Only plain Up and Down are handled; any modifier leaves the key alone. Up goes
				// one day back, Down one day forward, and with no value either key selects today;
				// the event is consumed so it goes no further.
				LocalDate now = datePicker.getValue();
				if (e.isControlDown())
					return;
				if (e.isMetaDown())
					return;
				if (e.isShiftDown())
					return;
				if (e.isAltDown())
					return;
				if (e.isShortcutDown())
					return;
				if (e.getCode() == KeyCode.UP) {
					datePicker.setValue(now == null ? LocalDate.now() : now.minusDays(1));
					e.consume();
				} else if (e.getCode() == KeyCode.DOWN) {
					datePicker.setValue(now == null ? LocalDate.now() : now.plusDays(1));
					e.consume();
				}
			});
		}

		return datePicker;
	}

	public static EventHandler<DialogEvent> requestFocusOnShown(Dialog<?> d) {
		// The returned handler refocuses whatever node already owns focus in the content's scene,
		// deferred with runLater so it runs after the current event; a missing pane, content,
		// scene or owner makes it a no-op.
		return e -> {
			DialogPane dp = d.getDialogPane();
			if (dp == null)
				return;

			Node content = dp.getContent();
			if (content == null)
				return;

			Scene scene = content.getScene();
			if (scene == null)
				return;

			Node owner = scene.getFocusOwner();
			if (owner == null)
				return;

			Platform.runLater(() -> owner.requestFocus());
		};
	}
	public static void requestFocus(Node content) {

		// Falls back to focusing the content itself when the scene has no focus owner; both
		// requests are deferred with runLater, and a node not yet in a scene is ignored.
		if (content == null)
			return;

		Scene scene = content.getScene();
		if (scene == null) {
			System.out.println("***** CANOOt as scene is null");
			return;
		}

		Node owner = scene.getFocusOwner();
		if (owner == null) {
			System.out.println("***** Request focus on content");
			Platform.runLater(() -> content.requestFocus());
		} else {
			System.out.println("***** Request focus on owner");
			Platform.runLater(() -> owner.requestFocus());
		}
	}

	public static void setShortcut(ButtonBase b, final KeyCombination keyCombo) {

		// The button is both anchor and target, so the accelerator holds it only weakly and stops
		// acting once the button is collected or disabled.
		EventHandler<KeyEvent> action = new WeakFireAction(b, b);

		// Work if the node is already in a scene.
		if (b.getScene() != null) {
			RootPane rp = FXUtils.parentOf(RootPane.class, b);
			if (rp != null)
				rp.addAccelerator(keyCombo, action);
		}

		// Work if the root pane changes.
		b.sceneProperty().addListener((ChangeListener<Scene>) (v, o, n) -> {
			RootPane newRP = FXUtils.parentOf(RootPane.class, b);
			if (newRP != null) {
				newRP.addAccelerator(keyCombo, action);
			}
		});
	}

	public static void setShortcut(Node node, final KeyCombination keyCombo, EventHandler<KeyEvent> e) {

		// WeakEventHandler keeps only a weak reference to e, so the caller must keep e reachable
		// or the shortcut stops working once e is collected.
		@SuppressWarnings("deprecation")
		EventHandler<KeyEvent> action = new WeakEventHandler<KeyEvent>(e);

		// Work if the node is already in a scene.
		if (node.getScene() != null) {
			RootPane rp = FXUtils.parentOf(RootPane.class, node);
			if (rp != null)
				rp.addAccelerator(keyCombo, action);
		}

		// Work if the root pane changes.
		node.sceneProperty().addListener((ChangeListener<Scene>) (v, o, n) -> {
			RootPane newRP = FXUtils.parentOf(RootPane.class, node);
			if (newRP != null) {
				newRP.addAccelerator(keyCombo, action);
			}
		});

	}

	public static void setShortcut(Node anchor, MenuItem mi, final KeyCombination keyCombo) {

		// A MenuItem is not a Node, so the anchor supplies both the scene used to find the
		// RootPane and the disabled state that gates the shortcut.
		EventHandler<KeyEvent> action = new WeakFireAction(anchor, mi);

		// Work if the node is already in a scene.
		if (anchor.getScene() != null) {
			RootPane rp = FXUtils.parentOf(RootPane.class, anchor);
			if (rp != null)
				rp.addAccelerator(keyCombo, action);
		}

		// Work if the root pane changes.
		anchor.sceneProperty().addListener((ChangeListener<Scene>) (v, o, n) -> {
			RootPane newRP = FXUtils.parentOf(RootPane.class, anchor);
			if (newRP != null) {
				newRP.addAccelerator(keyCombo, action);
			}
		});

	}

	/**
	 * Accelerator that fires a ButtonBase or MenuItem through weak references, so registering it
	 * keeps neither the target nor its anchor alive.
	 */
	private static class WeakFireAction implements EventHandler<KeyEvent>, WeakWrapper {

		final WeakReference<Object> ref;
		final WeakReference<Node> anchorRef;

		public WeakFireAction(Node anchor, Object button) {
			ref = new WeakReference<>(button);
			anchorRef = new WeakReference<>(anchor);
		}

		@Override
		public void handle(KeyEvent event) {
			Object o = ref.get();
			Node anchor = anchorRef.get();
			if (o == null || anchor == null)
				return;

			// isDisabled also reflects disabled ancestors, so a shortcut inside a disabled pane is
			// ignored and the key event is left unconsumed.
			if (anchor.isDisabled())
				return;

			if (o instanceof ButtonBase) {
				ButtonBase b = (ButtonBase) o;
				// A disabled target is not fired but the event is still consumed, so the key
				// reaches no other handler; targets of other types leave it unconsumed.
				if (!b.isDisable())
					b.fire();
				event.consume();
			} else if (o instanceof MenuItem) {
				MenuItem b = (MenuItem) o;
				if (!b.isDisable())
					b.fire();
				event.consume();
			}
		}

		@Override
		public boolean wasGarbageCollected() {
			return (ref.get() == null || anchorRef.get() == null);
		}
	}

	public static boolean isVisibleInTree(Node n) {
		return isVisibleInTree(n, null);
	}

	/**
	 * Walks up from n, passing the node it came from as child. A TabPane passes only if its
	 * selected tab's content has that child as parent, and a collapsed TitledPane hides everything
	 * below it; reaching the root returns true. Node visibility flags are not checked, only tab
	 * selection and pane expansion.
	 */
	private static boolean isVisibleInTree(Node n, Node child) {

		// For nodes in TabPane check it and its child is visible.
		if (n instanceof TabPane) {
			Tab tab = ((TabPane) n).getSelectionModel().getSelectedItem();
			if (tab.getContent().getParent() != child) {
				System.out.println("Not visible as tab is not selected");
				return false;
			}
		} else if (n instanceof TitledPane)
			if (!((TitledPane) n).isExpanded())
				return false;

		if (n.getParent() == null)
			return true;

		return isVisibleInTree(n.getParent(), n);
	}

	public static void requestClose(Tab tab) {
		// Closes the tab through the skin's behavior, and only when canCloseTab allows it.
		@SuppressWarnings("restriction")
		TabPaneBehavior behavior = (TabPaneBehavior) ((TabPaneSkin) tab.getTabPane().getSkin()).getBehavior();
		if (behavior.canCloseTab(tab))
			behavior.closeTab(tab);
	}

	/**
	 * Creates a Scene whose accelerators map ignores all entries. Use it just
	 * like a Scene.
	 * 
	 * @param root
	 *            The root Parent.
	 * @return The scene
	 */
	public static Scene createSceneWithoutAccelerators(Parent root) {
		return new Scene(root) {
			// Each scene gets its own NullObservableMap, returned from getAccelerators in place of
			// the Scene's own map.
			NullObservableMap<KeyCombination, Runnable> accelerators = new NullObservableMap<>();

			@Override
			public ObservableMap<KeyCombination, Runnable> getAccelerators() {
				return accelerators;
			}
		};
	}

	public static void watch(String tag, ObservableValue<?> o) {
		// Adding a ChangeListener makes a lazy observable evaluate on each invalidation, so an
		// invalidation line is normally followed by a change line unless the new value equals the
		// old.
		o.addListener((InvalidationListener) i -> {
			MLogger.log().info(tag + ": Invalidated");
		});
		o.addListener((ChangeListener<Object>) (v, old, n) -> {
			MLogger.log().info(tag + ": Value Changed " + old + " -> " + n);
		});
	}

}
