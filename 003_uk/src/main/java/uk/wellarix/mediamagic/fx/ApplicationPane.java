/*
 * Hosts a workspace of tab panes that the user can split and rearrange by dragging tabs. The
 * constructor anchors a main TabPane inside a container pane. addNewPane wraps each node in a
 * RootPane tab on that main pane, and onAddNode hands back a Runnable that later requests the
 * tab's close. Dragging a tab label records the tab in draggingTab and marks the dragboard with a
 * fixed string. Dropping it on its own pane splits that pane toward the nearest edge, while
 * dropping it on another pane moves the tab there. Each tab pane's container, and each node's
 * title and close handler, are kept in the node's property map so that split, remove and tab code
 * can read them back.
 */
package uk.wellarix.mediamagic.fx;

import java.util.Collections;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Side;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.action.ShortcutCombinations;
import uk.wellarix.mediamagic.util.TreeUtils;
import uk.wellarix.mediamagic.common.util.builder.ObjectBuilder;

public class ApplicationPane extends AnchorPane {
	private static final Logger log = MLogger.log(ApplicationPane.class);



	public static final Node SWING_NODE = new Rectangle();

	private static final String TAB_DRAG_KEY = "tab";

	/**
	 * Tab whose label started the current drag; set by the drag-detected handler in createTab and
	 * cleared only when the tab is dropped onto a different pane.
	 */
	private ObjectProperty<Tab> draggingTab = new SimpleObjectProperty<>();

	/**
	 * First tab pane; addNewPane always adds here, and both removeFromParent and the empty-pane
	 * context menu refuse to delete it.
	 */
	TabPane mainTabs;

	Pane fxContainer = new AnchorPane();

	/**
	 * Throws unless called on the JavaFX application thread; for a null node it returns null
	 * rather than a Runnable, otherwise the Runnable requests the new tab's close.
	 */
	private final Function<Node, Runnable> onAddNode = (n) -> {
		if (!Platform.isFxApplicationThread()) {
			throw new UnsupportedOperationException("Must be on JavaFx thread");
		}
		if (n != null) {
			Tab t = addNewPane(n);
			t.getText();
			return () -> {
				FxHacks.requestClose(t);
				log.debug("Fire close event on tab");
			};
		}

		return null;
	};

	public ApplicationPane() {
		// fxContainer becomes the only child first, so the main tab pane can record it as its
		// container before being added; both are anchored on all four edges to fill this pane.
		getChildren().setAll(fxContainer);
		mainTabs = createTabPane(fxContainer, true);

		mainTabs.setFocusTraversable(false);
		anchorPane(mainTabs);
		fxContainer.getChildren().add(mainTabs);
		anchorPane(fxContainer);

		mainTabs.setMaxHeight(Double.MAX_VALUE);
		mainTabs.setMaxWidth(Double.MAX_VALUE);

		setMaxHeight(Double.MAX_VALUE);
		setMaxWidth(Double.MAX_VALUE);
	}

	/** Returns true when no tab pane below this node still holds any tabs. */
	public boolean closeAllTabs() {
		// Walks the whole node tree depth first from this pane, taking children from any Parent
		// and treating other nodes as leaves.
		TreeUtils.TreeSpliterator<Node> spliterator = new TreeUtils.TreeSpliterator<Node>(
				TreeUtils.TreeSpliterator.Traversal.DEPTH_FIRST, this,
				(n) -> {
					if (n instanceof Parent) {
						return ((Parent) n).getChildrenUnmodifiable();
					}
					return Collections.emptyList();
				});
		// Also true when the tree holds no TabPane at all.
		return !StreamSupport.stream(spliterator, false)
				.filter((n) -> n instanceof TabPane)
				.map((n) -> (TabPane) n)
				.anyMatch((n) -> !n.getTabs().isEmpty());
	}

	private void anchorPane(Node node) {
		AnchorPane.setBottomAnchor(node, 0D);
		AnchorPane.setTopAnchor(node, 0D);
		AnchorPane.setLeftAnchor(node, 0D);
		AnchorPane.setRightAnchor(node, 0D);
	}

	private boolean isTabDragEvent(Dragboard dragboard) {
		// Drags whose dragboard string differs, or that start while no tab is recorded, are
		// ignored by every drop handler.
		return dragboard.hasString() && TAB_DRAG_KEY.equals(dragboard.getString()) && draggingTab.get() != null;
	}


	/**
	 * Picks the edge nearest the pointer: x and y are distances to the nearer vertical and
	 * horizontal edges. For a 200x100 pane with the pointer at (180, 40), x = min(180, 20) = 20
	 * and y = min(40, 60) = 40; x < y and 180 > 100 give RIGHT. Ties go to TOP or BOTTOM.
	 */
	public Side getQuadrent(Region node, DragEvent event) {
		double width = node.getWidth();
		double height = node.getHeight();

		double x = Math.min(event.getX(), width - event.getX());
		double y = Math.min(event.getY(), height - event.getY());

		Side result;
		if (x < y) {
			if (event.getX() > width / 2D)
				result = Side.RIGHT;
			else
				result = Side.LEFT;
		} else {
			if (event.getY() > height / 2D)
				result = Side.BOTTOM;
			else
				result = Side.TOP;
		}
		return result;
	}

	public void setDragBorderStyle(Node n, Side quadrent) {
		String borderSize;
		switch (quadrent) {
			case TOP:
				borderSize = "10px 0 0 0";
				break;
			case RIGHT:
				borderSize = "0 10px 0 0";
				break;
			case BOTTOM:
				borderSize = "0 0 10px 0";
				break;
			default:
				// LEFT falls into the default branch.
				borderSize = "0 0 0 10px";
		}

		n.setStyle("-fx-border-width: " + borderSize + "; -fx-border-color: green; -fx-border-style: solid;");
	}

	public void clearDragStyles(Node n) {
		n.setScaleY(1D);
		n.setScaleX(1D);
		n.setTranslateX(0D);
		n.setTranslateY(0D);
		// Clearing the inline style removes the drag border, along with any other inline style on
		// the node.
		n.setStyle("");
	}

	/**
	 * The container is recorded separately from the scene-graph parent; split and remove code read
	 * it back, so it must be updated whenever a pane moves into a new container.
	 */
	public static void setParentContainer(Node n, Parent container) {
		n.getProperties().put("parent-container", container);
	}

	public static Parent getContainer(Node n) {
		return (Parent) n.getProperties().get("parent-container");
	}

	public TabPane createTabPane(Parent parent) {
		return createTabPane(parent, false);
	}

	public TabPane createTabPane(Parent parent, boolean isMain) {
		TabPane tabPane = new TabPane();
		// A context menu exists only while the pane has no tabs; its "Delete pane" item is
		// disabled for the main pane and otherwise removes the pane from its recorded container.
		tabPane.contextMenuProperty().bind(
				Bindings.when(Bindings.isEmpty(tabPane.getTabs()))
						.then(ObjectBuilder.build(ContextMenu::new, (ContextMenu m) -> m.getItems().add(ObjectBuilder.build(MenuItem::new, (MenuItem i) -> {
							i.setText("Delete pane");
							i.setDisable(isMain);

							i.setOnAction((e) -> {
								removeFromParent(tabPane);
							});
						}))))
						.otherwise((ContextMenu) null));

		tabPane.setMinSize(50D, 50D);

		SplitPane.setResizableWithParent(tabPane, true);
		setParentContainer(tabPane, parent);

		// After each add, the first added tab is selected; after a removal, focus moves to the
		// content of whichever tab is now selected.
		tabPane.getTabs().addListener((ListChangeListener<Tab>) c -> {
			while (c.next()) {
				if (c.wasAdded() && c.getAddedSize() > 0) {
					Tab t = c.getAddedSubList().get(0);
					tabPane.getSelectionModel().select(t);
				} else if (c.wasRemoved()) {
					Tab sel = tabPane.getSelectionModel().getSelectedItem();
					if (sel != null) {
						sel.getContent().requestFocus();
					}
				}
			}
		});

		tabPane.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard dragboard = event.getDragboard();

				if (ApplicationPane.this.isTabDragEvent(dragboard)) {
					// The edge border is shown only over the dragged tab's own pane, because only
					// there does a drop split; other panes just accept the move.
					if (draggingTab.get().getTabPane() == tabPane) {
						Side side = getQuadrent(tabPane, event);
						setDragBorderStyle(tabPane, side);
					}

					event.acceptTransferModes(TransferMode.MOVE);

					event.consume();
				}
			}
		});

		tabPane.setOnDragExited(e -> {
			clearDragStyles(tabPane);
		});

		tabPane.setOnDragDropped(event -> {
			Dragboard dragboard = event.getDragboard();

			if (isTabDragEvent(dragboard)) {

				Parent container = getContainer(tabPane);

				Tab tab = draggingTab.get();
				// Dropping on the tab's own pane splits it toward the nearest edge, and the
				// container's type selects the overload; a container of any other type does
				// nothing.
				if (tab.getTabPane() == tabPane) {
					Side side = getQuadrent(tabPane, event);

					if (container instanceof Pane) {
						splitTabPane(side, (Pane) container, tabPane, draggingTab.get());
					} else if (container instanceof SplitPane) {
						splitTabPane(side, (SplitPane) container, tabPane, draggingTab.get());
					}
				} else {
					TabPane fromPane = tab.getTabPane();
					fromPane.getTabs().remove(tab);

					// A source pane left empty by the move is removed, unless it is the main pane.
					if (fromPane.getTabs().size() == 0 && fromPane != mainTabs) {
						removeFromParent(fromPane);
					}

					tabPane.getTabs().add(tab);
					tabPane.getSelectionModel().select(tab);

					event.setDropCompleted(true);

					draggingTab.set(null);

					event.consume();
				}
			}

			// Runs after every drop, including drags that were not tab drags.
			tabPane.setStyle("");
		});

		return tabPane;
	}

	/**
	 * Removes the pane from its recorded container; containers other than Pane or SplitPane are
	 * left untouched, and a SplitPane left with one item is not collapsed.
	 */
	private void removeFromParent(Parent fromPane) {
		if (fromPane == mainTabs) {
			return;
		}

		Parent fromParent = getContainer(fromPane);
		if (fromParent instanceof Pane) {
			((Pane) fromParent).getChildren().remove(fromPane);
		} else if (fromParent instanceof SplitPane) {
			((SplitPane) fromParent).getItems().remove(fromPane);
		}
	}

	@SuppressWarnings("unused")
	public void removeIfEmpty(Parent p) {
		if(p.getChildrenUnmodifiable().size() == 0) {
			Parent a = p.getParent();
			if(a instanceof Group) {
				((Group) a).getChildren().remove(p);
				removeIfEmpty(a);
			}
		}
	}

	/**
	 * Uses draggingTab as the tab to move, so outside a drag it is usually null and the new pane
	 * starts empty. The divider position is applied only when the main pane still sits directly in
	 * a Pane.
	 */
	public void splitMain(Side side, double split) {
		Parent container = getContainer(mainTabs);
		if (container instanceof Pane) {
			SplitPane p = splitTabPane(side, (Pane) container, mainTabs, draggingTab.get());
			p.setDividerPosition(0, split);
		} else if (container instanceof SplitPane) {
			splitTabPane(side, (SplitPane) container, mainTabs, draggingTab.get());
		}
	}

	/**
	 * When the split direction matches the parent's orientation, the new pane becomes a sibling:
	 * dropping on the RIGHT edge of A in a horizontal [A, B] gives [A, new, B]. Otherwise fromTabs
	 * is replaced by a nested SplitPane holding both panes.
	 */
	private SplitPane splitTabPane(Side side, SplitPane parent, TabPane fromTabs, Tab tab) {
		Orientation orientation = side == Side.LEFT || side == Side.RIGHT ? Orientation.HORIZONTAL : Orientation.VERTICAL;
		if (orientation == parent.getOrientation()) {
			int index = parent.getItems().indexOf(fromTabs);
			TabPane toTabs = createTabPane(parent);
			if (tab != null) {
				fromTabs.getTabs().remove(tab);
				toTabs.getTabs().add(tab);
			}

			if (side == Side.LEFT || side == Side.TOP) {
				parent.getItems().add(index, toTabs);
			} else {
				parent.getItems().add(index + 1, toTabs);
			}

			fromTabs.requestLayout();
			toTabs.requestLayout();

			return parent;
		}

		SplitPane split = new SplitPane();
		anchorPane(split);
		split.setOrientation(orientation);
		TabPane toTabs = createTabPane(split);

		int i = parent.getItems().indexOf(fromTabs);
		// The split takes fromTabs's slot first, so it keeps fromTabs's position in the parent;
		// fromTabs is then placed inside the split.
		parent.getItems().set(i, split);
		if (tab != null) {
			fromTabs.getTabs().remove(tab);
			toTabs.getTabs().add(tab);
		}

		if (side == Side.LEFT || side == Side.TOP) {
			split.getItems().addAll(toTabs, fromTabs);
		} else {
			split.getItems().addAll(fromTabs, toTabs);
		}

		// fromTabs now lives in the new split, so later drops or deletes on it act on that split.
		setParentContainer(fromTabs, split);

		return split;
	}

	/**
	 * Always wraps fromTabs in a new SplitPane at fromTabs's index among the Pane's children, as
	 * on the first split of the main pane inside fxContainer.
	 */
	public SplitPane splitTabPane(Side side, Pane parent, TabPane fromTabs, Tab tab) {
		Orientation orientation = side == Side.LEFT || side == Side.RIGHT ? Orientation.HORIZONTAL : Orientation.VERTICAL;

		SplitPane split = new SplitPane();
		anchorPane(split);
		split.setOrientation(orientation);

		int tabsIndex = parent.getChildren().indexOf(fromTabs);
		parent.getChildren().set(tabsIndex, split);

		TabPane toTabs = createTabPane(split);
		if (tab != null) {
			fromTabs.getTabs().remove(tab);
			toTabs.getTabs().add(tab);
		}

		if (side == Side.LEFT || side == Side.TOP) {
			split.getItems().addAll(toTabs, fromTabs);

		} else {
			split.getItems().addAll(fromTabs, toTabs);
		}

		setParentContainer(fromTabs, split);

		return split;
	}

	/**
	 * The title is shown by a bound Label graphic rather than the tab text, so title changes
	 * update the tab; the label also serves as the drag handle.
	 */
	private Tab createTab(StringProperty titleProperty) {
		Tab tab = new Tab();

		Label label = new Label();
		label.setMnemonicParsing(true);
		label.textProperty().bind(titleProperty);

		tab.setGraphic(label);

		label.setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// The dragboard carries only the marker string; the tab itself travels through
				// draggingTab.
				Dragboard dragboard = label.startDragAndDrop(TransferMode.MOVE);
				ClipboardContent clipboardContent = new ClipboardContent();
				clipboardContent.putString(TAB_DRAG_KEY);
				dragboard.setContent(clipboardContent);

				draggingTab.set(tab);
				event.consume();
			}
		});

		return tab;
	}

	/**
	 * Searches depth first, descending into Pane and SplitPane children, and returns null when no
	 * TabPane is found.
	 */
	public static TabPane getFirstTabPane(Parent n) {
		for (Node c : n.getChildrenUnmodifiable()) {
			if (c instanceof TabPane) {
				return (TabPane) c;
			} else if (c instanceof Pane) {
				TabPane t = getFirstTabPane((Pane) c);
				if (t != null)
					return t;
			} else if (c instanceof SplitPane) {
				TabPane t = getFirstTabPane((SplitPane) c);
				if (t != null)
					return t;
			}
		}

		return null;
	}

	public Tab addNewPane(Node pane) {
		Tab tab = createTab(getTitleProperty(pane));
		final RootPane rootPane;
		// A RootPane is used as given; any other node is anchored on all sides inside a new
		// RootPane.
		if(pane instanceof RootPane) {
			rootPane = (RootPane) pane;
		} else {
			rootPane = new RootPane();
			FXUtils.setAnchorAll(pane, 0D);
			rootPane.getChildren().add(pane);
		}
		// The close-tab shortcut fires on key release anywhere inside the tab content.
		rootPane.addEventHandler(KeyEvent.KEY_RELEASED, e -> {
			if(ShortcutCombinations.CLOSE_TAB.match(e)) {
				FxHacks.requestClose(tab);
				e.consume();
			}
		});

		// The handler is read from the node passed in, not the wrapper, so
		// setOnCloseRequestHandler must be called on that node before this; without it the handler
		// is null.
		tab.setOnCloseRequest(getOnCloseRequestHandler(pane));
		tab.setContent(rootPane);
		tab.setClosable(true);

		mainTabs.getTabs().add(tab);
		return tab;
	}

	public Function<Node, Runnable> getOnAddNode() {
		return onAddNode;
	}

	public static void setOnCloseRequestHandler(Node n, EventHandler<Event> e) {
		n.getProperties().put("onCloseRequestHandler", e);
	}

	public static EventHandler<Event> getOnCloseRequestHandler(Node n) {
		//noinspection unchecked
		return (EventHandler<Event>) n.getProperties().get("onCloseRequestHandler");
	}

	public static void setTitle(Node n, String title) {
		getTitleProperty(n).set(title);
	}

	public static String getTitle(Node n) {
		return getTitleProperty(n).get();
	}

	public static StringProperty getTitleProperty(Node n) {
		// Lazily creates an empty property under "title", so setTitle, getTitle and the tab label
		// all share one property even when the title is set after the tab exists.
		if(!n.getProperties().containsKey("title")) n.getProperties().put("title", new SimpleStringProperty());
		return (StringProperty) n.getProperties().get("title");
	}
}
