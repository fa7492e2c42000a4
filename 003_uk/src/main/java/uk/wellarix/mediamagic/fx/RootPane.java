/*
 * An AnchorPane that acts as the application's root node and dispatches keyboard accelerators
 * registered by key combination. Its event filter sees every key event before child nodes do. When
 * a registered combination matches, the handler runs on key release if focus is inside this pane;
 * otherwise the event is consumed. The accelerator map is created lazily and changes form with its
 * size: null when empty, an immutable singleton map for one entry, then a mutable observable hash
 * map. Each add or remove also runs cleanUp, which periodically drops WeakWrapper handlers whose
 * targets were garbage collected.
 */
package uk.wellarix.mediamagic.fx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.beans.property.MapProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import uk.wellarix.mediamagic.util.WeakWrapper;

public class RootPane extends AnchorPane {
	public static final String ROOT_PANE_ID = "root-pane";

	/**
	 * Counts cleanUp calls that find a non-empty map; the 101st such call triggers a scan for
	 * collected weak handlers and resets the count.
	 */
	private int cleanUpCounter = 0;

	private MapProperty<KeyCombination, EventHandler<KeyEvent>> accelerators;

	private final MapProperty<KeyCombination, EventHandler<KeyEvent>> acceleratorsProperty() {
		if (accelerators == null) {
			accelerators = new SimpleMapProperty<>();
		}
		return accelerators;
	}

	/**
	 * Returns null, rather than creating the property, when no accelerators exist.
	 */
	private final ObservableMap<KeyCombination, EventHandler<KeyEvent>> getAccelerators() {
		return accelerators == null ? null : acceleratorsProperty().get();
	}

	private final void setAccelerators(ObservableMap<KeyCombination, EventHandler<KeyEvent>> accelerators) {
		acceleratorsProperty().set(accelerators);
	}

	public RootPane() {
		addEventFilter(KeyEvent.ANY, event -> processAccelerators(event));
		setId(ROOT_PANE_ID);
		getStyleClass().add(ROOT_PANE_ID);
	}

	/**
	 * An empty map is discarded so that processAccelerators can return early. Keys are collected
	 * first and removed after the loop, because removing entries while iterating the entry set of
	 * a hash map throws ConcurrentModificationException.
	 */
	private void cleanUp() {
		if (accelerators == null) {
			return;
		}
		if (accelerators.size() == 0) {
			accelerators = null;
			return;
		}
		cleanUpCounter++;
		if (cleanUpCounter > 100) {
			cleanUpCounter = 0;
			List<KeyCombination> remove = null;
			for (Map.Entry<KeyCombination, EventHandler<KeyEvent>> accelerator : accelerators.entrySet()) {
				EventHandler<KeyEvent> acceleratorRunnable = accelerator.getValue();
				if ((acceleratorRunnable != null) && ((acceleratorRunnable instanceof WeakWrapper))
						&& ((WeakWrapper) acceleratorRunnable).wasGarbageCollected()) {
					if (remove == null) {
						remove = new ArrayList<>();
					}
					remove.add(accelerator.getKey());
				}
			}
			if (remove != null) {
				remove.forEach(k -> accelerators.remove(k));
			}
		}
	}

	/**
	 * Matching handlers run only on KEY_RELEASED, so press and typed events for the same
	 * combination pass through to the focused node. Iteration stops at the first handler that
	 * consumes the event; otherwise later matching entries still run. When focus is outside this
	 * pane, every matching event is consumed, so no child receives it.
	 */
	private void processAccelerators(KeyEvent event) {
		if (accelerators == null) {
			return;
		}

		for (Map.Entry<KeyCombination, EventHandler<KeyEvent>> accelerator : accelerators.entrySet()) {
			if (accelerator.getKey().match(event)) {
				if (isActive()) {
					EventHandler<KeyEvent> acceleratorRunnable = accelerator.getValue();
					if (acceleratorRunnable != null) {
						if (event.getEventType() == KeyEvent.KEY_RELEASED) {
							acceleratorRunnable.handle(event);
						}
						if (event.isConsumed()) {
							return;
						}
					}
				} else {
					event.consume();
				}
			}
		}
	}

	/**
	 * True only when the pane is in a scene and the focus owner lies under this pane as judged by
	 * FXUtils.isChildOf.
	 */
	public boolean isActive() {
		Parent view = this;
		if (view.getScene() == null) {
			return false;
		}
		Node focusOwner = view.getScene().getFocusOwner();
		return (focusOwner != null) && (FXUtils.isChildOf(focusOwner, view));
	}

	/**
	 * The handler is compared by identity, so a removal is ignored when a different handler is now
	 * registered for that key.
	 */
	public void removeAccelerator(KeyCombination keyCombo, EventHandler<?> handler) {
		if (accelerators == null) {
			return;
		}
		if (handler == getAccelerators().get(keyCombo)) {
			if (getAccelerators().size() == 1 && getAccelerators().containsKey(keyCombo)) {
				// a single accelerator is held in an immutable map
				accelerators = null;
			} else {
				getAccelerators().remove(keyCombo);
			}
		}
		cleanUp();
	}

	/**
	 * With no accelerators a singleton map is stored; on the second add the entry is copied into a
	 * mutable observable hash map; after that, put is used directly. Example: adding A then B
	 * gives a hash map holding A and B, and adding A again replaces only A's handler.
	 */
	public void addAccelerator(KeyCombination keyCombo, EventHandler<KeyEvent> handler) {
		if (accelerators == null) {
			setAccelerators(FXCollections.observableMap(Collections.singletonMap(keyCombo, handler)));
		} else if (getAccelerators().size() == 1) {
			ObservableMap<KeyCombination, EventHandler<KeyEvent>> map = FXCollections.observableHashMap();
			map.putAll(getAccelerators());
			map.put(keyCombo, handler);
			setAccelerators(map);
		} else {
			getAccelerators().put(keyCombo, handler);
		}
		cleanUp();
	}

}
