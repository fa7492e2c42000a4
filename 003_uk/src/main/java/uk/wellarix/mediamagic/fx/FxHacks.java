package uk.wellarix.mediamagic.fx;

import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableMap;
import javafx.event.Event;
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
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.util.NullObservableMap;
import uk.wellarix.mediamagic.util.WeakWrapper;

public class FxHacks {
  private final static Logger log = MLogger.log(FxHacks.class);

  /**
   * Ensure that bounds on a parent and all its children are up to date.<br>
   * When adding a large number of nodes to a tree it only needs to called on the root node.<br>
   * @param p Parent who's tree needs to be invalidate
   */
  public static void recomputeBoundsAll(Parent p) {
    FXUtils.traverseChildren(p, r -> {
      if ((r instanceof Parent))
        recomputeBounds((Parent)r);
      return true;
    });
  }

  /**
   * Invalidate a parent node that has changed its children.<br>
   * Use this method when a parent node has changed its list of children.
   * This can normally be achieved by one of the following:
   * - call getChildren().forEach(child -> child.requestLayout());
   * - parent.requestParentLayout();
   * - parent.requestLayout();
   * - parent.getScene().getParent().requestLayout();
   * - Platformp.runLater(parent::recomputeBounds);
   * - Alt-F7 in normal usage
   * 
   * However allthough the code is working fine the actual bounds of the child
   * are wrong.
   * 
   * @param p     To parent who's children have changed order
   */
  public static void recomputeBounds(Parent p) {
    try {
      log.error("Checking {} id: {}", p.getClass().getName(), p.getId());
      // This clears private fields of Parent by reflection, so it depends on JavaFX internals. Any
      // failure, including denied access, is only logged.
      Field dirtyChildren = Parent.class.getDeclaredField("dirtyChildren");
      dirtyChildren.setAccessible(true);
      dirtyChildren.set(p, null);

      Field dirtyChildrenCount = Parent.class.getDeclaredField("dirtyChildrenCount");
      dirtyChildrenCount.setAccessible(true);
      dirtyChildrenCount.set(p, 0);
    } catch (Exception e) {
      log.error("While recalculating bounds", e);
    }
  }

  /**
   * Scroll a TableView so that the given row is brought into view, by adjusting
   * the VirtualFlow of its skin pixel by pixel.
   */
  @SuppressWarnings("rawtypes")
  public void scrollTo(TableView<?> table, int row, int column) {
    try {
      TableViewSkin tableSkin = (TableViewSkin)table.getSkin();
      // This assumes the skin's second child is its VirtualFlow. A missing skin or a different
      // layout ends in the catch below.
      VirtualFlow virtualFlow = (VirtualFlow)tableSkin.getChildren().get(1);
      scrollTo(virtualFlow, row);
    } catch (Throwable e) {
      log.error("While scrolling TableView", e);
    }
  }

  /**
   * (Attempt to) force a row to be scrolled into view. See scrollTo.
   */
  public void scrollTo(VirtualFlow<?> virtualFlow, int index) {
    int first = virtualFlow.getFirstVisibleCell().getIndex();
    int last = virtualFlow.getLastVisibleCell().getIndex();

    // An index already between first and last falls to the else branch, where the loop does not
    // run because index is below last.
    if (index <= first) { //index is before first visible cell: scroll up
      // This moves one pixel per step. It stops once first drops below index, or when scrollPixels
      // reports no movement at the edge. For example, with first 20 and index 15 it scrolls until
      // first is 14.
      while (index <= first && virtualFlow.scrollPixels(-1) < 0) {
        first = virtualFlow.getFirstVisibleCell().getIndex();
      }
    } else { //index is after last visible cell: scroll down
      while (index >= last && virtualFlow.scrollPixels(+1) > 0) {
        last = virtualFlow.getLastVisibleCell().getIndex();
      }
    }
  }

  /**
   * Some help for the DatePicker widget.
   * <ul>
   * <li> Commits the text of the editor when focus is lost
   * <li> Allows up/down arrow to adjust date
   * </ul>
   * @param datePicker The datePicker to add the fixes to
   * @return The original datepicker
   */
  public static DatePicker fixDatePicker(DatePicker datePicker) {
    // The property keys make this idempotent, so calling it again on the same picker adds no
    // second listener or handler.
    if (!datePicker.getProperties().containsKey("date.picker.focus.fix")) {
      // Fix the focus lost setting the date.
      datePicker.getProperties().put("date.picker.focus.fix", true);
      datePicker.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
        if (!newValue) {
          try {
            // Try to scan the editor to get the date. If it fails the value is cleared
            datePicker.setValue(datePicker.getConverter().fromString(datePicker.getEditor().getText()));
          } catch (Exception e) {
            datePicker.setValue(null);
          }
        }
      });
    }

    if (!datePicker.getProperties().containsKey("date.picker.shortcuts")) {
      datePicker.getProperties().put("date.picker.shortcuts", true);
      datePicker.addEventHandler(KeyEvent.KEY_RELEASED, e -> {
        LocalDate now = datePicker.getValue();

        // Stop all modifiers being pressed
        if (e.isControlDown()) {
          return;
        }
        if (e.isMetaDown()) {
          return;
        }
        if (e.isShiftDown()) {
          return;
        }
        if (e.isAltDown()) {
          return;
        }
        if (e.isShortcutDown()) {
          return;
        }

        // UP moves one day earlier and DOWN one day later. With no value, either key sets today.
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

  @SuppressWarnings("unchecked")
  public static <T> Spinner<T> fixSpinner (Spinner<T> spinner) {
    // This uses the same marker-key guard as fixDatePicker, so repeated calls add only one
    // listener.
    if (!spinner.getProperties().containsKey("spinner.focus.fix")) {
      spinner.getProperties().put("spinner.focus.fix", true);
      spinner.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
        if (!newValue) {
          // A non-editable spinner has no typed text to commit.
          if (!spinner.isEditable()) {
            return;
          }

          String text = spinner.getEditor().getText();

          SpinnerValueFactory<T> valueFactory = spinner.getValueFactory();
          if (valueFactory != null) {
            StringConverter<T> converter = valueFactory.getConverter();
            if (converter != null) {
              T value = converter.fromString(text);
              valueFactory.setValue(value);
            }
          }
        }
      });
    }
    return spinner;
  }

  /**
   * Add the required listener to a dialog to ensure that we get focus.<br>
   * This needs to be added before the dialog is shown to the user.<br>
   * @param d	The dialog to addlistener to.
   * @return	The event handler to add to the dialog.
   */
  public static EventHandler<DialogEvent> requestFocusOnShown (Dialog<?> d) {
    // The caller must register the returned handler. It re-requests focus for the node that
    // already owns it, deferred so the request runs after the dialog finishes showing. Any missing
    // pane, content, scene or owner makes it do nothing.
    return event -> {
      DialogPane dp = d.getDialogPane();
      if (dp == null) {
        return;
      }
      Node content = dp.getContent();
      if (content == null) {
        return;
      }

      Scene scene = content.getScene();
      if (scene == null) { // Scene too early?
        return;
      }

      Node owner = scene.getFocusOwner();
      if (owner == null) {
        return;
      }
      Platform.runLater(() -> owner.requestFocus());
    };
  }

  @Deprecated
  public static void requestFocus(Node content) {
    if (content == null) {
      return;
    }

    Scene scene = content.getScene();
    if (scene == null) { // Scene too early?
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


  /**
   * Allows a ButtonBase to be a shortcut at the RootPane level.<br>
   * This works for MenuItems, Button and all ButtonBases.<br>
   * @param b		Button to call fire on
   * @param keyCombo The KeyCombo to map to the button action
   */
  public static void setShortcut(ButtonBase b, KeyCombination keyCombo) {
    // The button is its own anchor. WeakFireAction holds it weakly, so the RootPane's accelerator
    // does not keep it alive.
    final EventHandler<KeyEvent> action = new WeakFireAction(b, b);

    if (b.getScene() != null) { // Already got a scene
      // May already have a RootPane parent
      RootPane rp = FXUtils.parentOf(RootPane.class, b);
      if (rp != null) {
        rp.addAccelerator(keyCombo, action);
      }
    }

    // This registers again on every scene change, whenever a RootPane ancestor is found.
    b.sceneProperty().addListener((ChangeListener<Scene>) (observable, oldScene, newScene) -> {
      RootPane newRP = FXUtils.parentOf(RootPane.class, b);
      if (newRP != null) {
        newRP.addAccelerator(keyCombo, action);
      }
    });
  }

  /**
   * Allows an <b>Event</b> to be a shortcut at the rootpane level of a scene.<br>
   * This methods adds an accelerator to the RootPane that an event is fired on.
   * @param node Node whose RootPane receives the accelerator
   * @param keyCombo The KeyCombo to map to the button action
   */
  public static void setShortcut(Node node, KeyCombination keyCombo, EventHandler<KeyEvent> e) {
    // WeakEventHandler holds e only weakly. The caller must keep a reference to e, or the shortcut
    // stops working once e is collected.
    final EventHandler<KeyEvent> action = new WeakEventHandler<KeyEvent>(e);

    if (node.getScene() != null) { // Already got a scene
      // May already have a RootPane parent
      RootPane rp = FXUtils.parentOf(RootPane.class, node);
      if (rp != null) {
        rp.addAccelerator(keyCombo, action);
      }
    }

    node.sceneProperty().addListener((ChangeListener<Scene>) (observable, oldScene, newScene) -> {
      RootPane newRP = FXUtils.parentOf(RootPane.class, node);
      if (newRP != null) {
        newRP.addAccelerator(keyCombo, action);
      }
    });
  }

  /**
   * Allows an <b>MenuItem</b> to be a shortcut at the rootpane level of a scene.<br>
   * This methods adds an accelerator to the RootPane that the MenuItem is fired on.
   * @param anchor Node used to firgure out when accelerator was removed
   * @param mi MenuItem to call fire on
   * @param keyCombo The KeyCombo to map to the button action
   */
  public static void setShortcut(Node anchor, MenuItem mi, KeyCombination keyCombo) {
    // A MenuItem is not a Node, so the anchor supplies the tree position used to find the RootPane
    // and the disabled state checked before firing.
    final EventHandler<KeyEvent> action = new WeakFireAction(anchor, mi);

    if (anchor.getScene() != null) { // Already got a scene
      // May already have a RootPane parent
      RootPane rp = FXUtils.parentOf(RootPane.class, anchor);
      if (rp != null) {
        rp.addAccelerator(keyCombo, action);
      }
    }

    anchor.sceneProperty().addListener((ChangeListener<Scene>) (observable, oldScene, newScene) -> {
      // Need RootPane of anchor. At the time the event is first called if no parent found
      // we setup an action for a new scene. This second one anchor should be the parent
      // we are looking for.
      RootPane newRP = FXUtils.parentOf(RootPane.class, anchor);
      if (newRP != null) {
        newRP.addAccelerator(keyCombo, action);
      }
    });
  }

  public static boolean isVisibleInTree(Node n) {
    return isVisibleInTree(n, null);
  }

  private static boolean isVisibleInTree(Node n, Node child) {
    // This compares the selected tab's content parent with the node the walk came up through, so
    // only the selected tab's branch counts as visible. Node visible flags are never checked.
    if (n instanceof TabPane) {
      // Need to check ifthis parent(!) is being displayed.
      if (((TabPane)n).getSelectionModel().getSelectedItem().getContent().getParent() != child) {
        System.out.println("Not visible as tab is not selected");
        return false;
      }
    } else if (n instanceof TitledPane) {
      if (!((TitledPane)n).isExpanded()) {
        return false;
      }
    }

    if (n.getParent() == null) {
      return true;
    } else {
      return isVisibleInTree(n.getParent(), n);
    }
  }


  /**
   * Close a Tab in the same way as a user clicking on the close icon.
   * @param tab	The tab to close
   */
  public static void requestClose(Tab tab) {
    // This mirrors the close icon: a handler that consumes the request vetoes the close.
    // CLOSED_EVENT is fired only when an onClosed handler is set.
    Event closeRequest = new Event(tab, tab, Tab.TAB_CLOSE_REQUEST_EVENT);
    Event.fireEvent(tab, closeRequest);
    if (!closeRequest.isConsumed()) {
      tab.getTabPane().getTabs().remove(tab);
      if (tab.getOnClosed() != null) {
        Event.fireEvent(tab, new Event(Tab.CLOSED_EVENT));
      }
    }
  }

  /**
   * Create a scene that does not allow any accelerators to be registered.<br>
   * This is useful for a pop up scene that should never have accelerators added to it even
   * if the developer got a reference to the set and attempted to add something
   * @param root The root node of the scene
   * @return The non-accelerator scene
   */
  public static Scene createSceneWithoutAccelerators(Parent root) {
    return new Scene(root) {
      // Only getAccelerators is overridden, so anything added through it goes to this map and not
      // to the scene.
      NullObservableMap<KeyCombination, Runnable> accelerators = new NullObservableMap<KeyCombination, Runnable>();
      @Override
      public ObservableMap<KeyCombination, Runnable> getAccelerators() {
        return accelerators;
      }
    };
  }

  public static void watch(String tag, ObservableValue<?> o) {
    watch(tag, false, o);
  }

  public static void watch(String tag, boolean trace, ObservableValue<?> o) {
    // This is a debug aid logged at error level, and the listeners are never removed. The
    // ChangeListener forces the value to be computed on each invalidation, so watching a lazy
    // binding changes when it is evaluated.
    InvalidationListener il = (i) -> {
      log.error(tag + ": Invalidated");
      if (trace) {
        log.error(tag + ":" + MLogger.formatStachTrace());
      }
    };

    ChangeListener<Object> cl = (v, old, n) -> {
      log.error(tag + ": Value Changed " + old + " -> " + n);
      if (trace) {
        log.error(tag + ":" + MLogger.formatStachTrace());
      }
    };

    o.addListener(il);
    o.addListener(cl);
  }

  /**
   * This holds both the target and its anchor weakly. Once either is collected, the handler does
   * nothing and wasGarbageCollected returns true.
   */
  private static class WeakFireAction implements EventHandler<KeyEvent>, WeakWrapper {
    final WeakReference<Object> ref;
    final WeakReference<Node> anchorRef;

    /**
     * Construct a weak fire action for a button or menu item.
     */
    public WeakFireAction(Node anchor, Object button) {
      ref = new WeakReference<Object>(button);
      anchorRef = new WeakReference<Node>(anchor);
    }

    @Override
    public void handle(KeyEvent event) {
      Object o = ref.get();
      Node anchor = anchorRef.get();
      if (o != null && anchor != null) {
        // Don't fire if anchor is disabled
        if (anchor.isDisabled()) {
          return;
        }

        // Fire the button or menu item only if it is enabled
        if (o instanceof ButtonBase) {
          ButtonBase b = (ButtonBase)o;
          if (!b.isDisable()) {
            b.fire();
          }
          // The event is consumed even when the target is disabled, so the key goes no further. A
          // disabled anchor returns earlier and leaves the event unconsumed.
          event.consume();
        } else if (o instanceof MenuItem) {
          MenuItem b = (MenuItem)o;
          if (!b.isDisable()) {
            b.fire();
          }
          event.consume();
        }
      }
    }

    @Override
    public boolean wasGarbageCollected () {
      return (ref.get() == null || anchorRef.get() == null);
    }
  }


}
