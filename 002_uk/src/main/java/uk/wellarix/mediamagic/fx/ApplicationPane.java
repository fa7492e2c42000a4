/*
 * Hosts the application's content as closable tabs and lets the user split the tab area by
 * dragging a tab onto an edge of its own tab pane. addNewPane wraps a node in a tab on the main
 * tab pane; dragging a tab's label records the tab in draggingTab and puts a marker string on the
 * dragboard, and every tab pane built by createTabPane checks both during drag-over and drop. A
 * drop on the tab's own pane splits that pane toward the nearest edge, while a drop on another
 * pane moves the tab there. Each tab pane's container, each node's title and each node's close
 * handler are kept in the node's properties map, and the split methods keep the stored container
 * up to date as panes are nested.
 */
package uk.wellarix.mediamagic.fx;

import java.util.function.Function;

import javafx.application.Platform;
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
import javafx.scene.control.Label;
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

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.action.ShortcutCombinations;

public class ApplicationPane extends AnchorPane {

	public final static Node SWING_NODE = new Rectangle();

	private static final String TAB_DRAG_KEY = "tab";

	private ObjectProperty<Tab> draggingTab = new SimpleObjectProperty<>();
	
	TabPane mainTabs;
	
	Pane fxContainer = new AnchorPane();
	
	/**
	 * Handed out by getOnAddNode: it must run on the FX thread, adds a non-null node as a new tab,
	 * and returns a Runnable that later asks that tab to close; a null node yields a null
	 * Runnable.
	 */
	private final Function<Node, Runnable> onAddNode = n -> {
		if (!Platform.isFxApplicationThread()) throw new UnsupportedOperationException("Must be on JavaFx thread");
		if (n != null) {
			Tab t = addNewPane(n);
			return () -> {
				FxHacks.requestClose(t);
				MLogger.log(ApplicationPane.class).fine("Fire close event on tab");
			};
		} else 
			return null;
	};
	
	
	/**
	 * fxContainer is the only direct child and holds the main tab pane, and createTabPane records
	 * fxContainer as its container, so the first split of the main tabs goes through the Pane
	 * overload and replaces the main tabs inside fxContainer's children.
	 */
	public ApplicationPane() {
		getChildren().setAll(fxContainer);
		mainTabs = createTabPane(fxContainer);
		mainTabs.setFocusTraversable(false);
		anchorPane(mainTabs);
		fxContainer.getChildren().add(mainTabs);
		
		// Set the root anchor pane
		anchorPane(fxContainer);
		mainTabs.setMaxHeight(Double.MAX_VALUE);
		mainTabs.setMaxWidth(Double.MAX_VALUE);
		setMaxHeight(Double.MAX_VALUE);
		setMaxWidth(Double.MAX_VALUE);
	}


	private void anchorPane(Node node) {
		AnchorPane.setBottomAnchor(node, 0D);
		AnchorPane.setTopAnchor(node, 0D);
		AnchorPane.setLeftAnchor(node, 0D);
		AnchorPane.setRightAnchor(node, 0D);
	}



	/**
	 * Drags that carry other strings, or that arrive when no tab label started the drag, are not
	 * treated as tab drags and are left alone.
	 */
	private boolean isTabDragEvent(Dragboard dragboard) {
		return dragboard.hasString()
            	&& TAB_DRAG_KEY.equals(dragboard.getString())
            	&& draggingTab.get() != null;
	}
	
	/**
	 * x and y are the pointer's distances to the nearest vertical and horizontal edge, and the
	 * closer of the two decides the side. For example, in a 200x100 region with the pointer at
	 * (190, 50), x = 10 and y = 50, so x < y and, since 190 > 100, RIGHT is returned; on a tie TOP
	 * or BOTTOM wins.
	 */
	public Side getQuadrent(Region n, DragEvent e) {
		double w = n.getWidth();
		double h = n.getHeight();
		Side side;
		// if x < y
		double x = Math.min(e.getX(), w - e.getX());
		double y = Math.min(e.getY(), h - e.getY());

		if (x < y) {
			if (e.getX() > w / 2) {
				// Right
				side = Side.RIGHT;
			} else {
				// left
				side = Side.LEFT;
			}
		} else {
			if (e.getY() > h / 2) {
				// Bottom
				side = Side.BOTTOM;
			} else {
				// Top
				side = Side.TOP;
			}
		}
		return side;
	}
	
	
	/**
	 * Draws a 10px green border on the chosen side; LEFT falls through to the default branch. The
	 * whole inline style is replaced.
	 */
	public void setDragBorderStyle(Node n, Side quadrent) {
    	String s;
		switch (quadrent) {
			case TOP: s = "10px 0 0 0"; break;
			case RIGHT: s = "0 10px 0 0"; break;
			case BOTTOM: s = "0 0 10px 0"; break;
			default: s = "0 0 0 10px"; break;
		}
		n.setStyle("-fx-border-width: " + s + "; -fx-border-color: green; -fx-border-style: solid;");
	}

	
	
    /**
     * Clearing the inline style removes every inline style on the node, not only the drag border.
     */
    public void clearDragStyles(Node n) {
    	n.setScaleY(1D);
    	n.setScaleX(1D);
    	n.setTranslateX(0);
    	n.setTranslateY(0);
    	n.setStyle("");
	}

	/**
	 * getContainer returns null for a node whose container was never recorded.
	 */
	public static void setParentContainer(Node n, Parent container) {
		n.getProperties().put("parent-container", container);
	}
	
	public static Parent getContainer(Node n) {
		return (Parent)n.getProperties().get("parent-container");
	}
	
	

	public TabPane createTabPane(Parent parent) {
		TabPane tabPane = new TabPane();
		tabPane.setMinSize(50, 50);
		SplitPane.setResizableWithParent(tabPane, true);
		setParentContainer(tabPane, parent);
			
		
		// Selecting the first tab of each added batch makes a newly added or dropped tab active.
		// After a removal, focus goes to the content of whichever tab is now selected.
		tabPane.getTabs().addListener((ListChangeListener)c -> {
			while (c.next()) {
				if (c.wasAdded() && c.getAddedSize() > 0) {
					// Make the first added tab always active, any drag and drop always generates activate event.
					Tab t = (Tab)c.getAddedSubList().get(0);
					tabPane.getSelectionModel().select(t);
				} else if (c.wasRemoved()) {
					Tab sel = tabPane.getSelectionModel().getSelectedItem();
					if (sel != null) {
						sel.getContent().requestFocus();
					}
				}
			}
		});
		
		
		// A tab drag is accepted as a move over any tab pane, but the edge highlight only appears
		// over the tab's own pane, because only there does a drop split.
		tabPane.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent e) {
                Dragboard dragboard = e.getDragboard();
                if (isTabDragEvent(dragboard)) {
                	
                	/* data is dragged over the target */
                	if (draggingTab.get().getTabPane() == tabPane) {
                		// Can drop here.
                		Side quad = getQuadrent(tabPane, e);
                		setDragBorderStyle(tabPane, quad);
                	}
                	
                    /* only moving is allowed */
                    e.acceptTransferModes(TransferMode.MOVE);
                    e.consume();
                }
            }
        });
		
		tabPane.setOnDragExited(e -> clearDragStyles(tabPane));
		
		// A drop on the tab's own pane splits it toward the nearest edge, choosing the overload by
		// the recorded container's type. A drop on another pane moves the tab, completes the drop
		// and clears draggingTab.
		tabPane.setOnDragDropped(e -> {
            Dragboard dragboard = e.getDragboard();
            if (isTabDragEvent(dragboard)) {
            	Parent container = getContainer(tabPane);
            	Tab t = draggingTab.get();
            	if (t.getTabPane() == tabPane) {
            		Side quad = getQuadrent(tabPane, e);
            		if (container instanceof Pane) splitTabPane(quad, (Pane)container, tabPane, draggingTab.get());
            		else if (container instanceof SplitPane) splitTabPane(quad, (SplitPane)container, tabPane, draggingTab.get());
            	} else {
            		TabPane tp = t.getTabPane();
            		tp.getTabs().remove(t);
            		// The source pane is detached from its recorded container once the move leaves
            		// it empty, except for the main tab pane, which stays even when empty.
            		if (tp.getTabs().size() == 0 && tp != mainTabs) {
            			Parent pp = getContainer(tp);
            			if (pp instanceof Pane) {
            				((Pane)pp).getChildren().remove(tp);
            			} else if (pp instanceof SplitPane) {
            				((SplitPane)pp).getItems().remove(tp);
            			} 
            		}
            		tabPane.getTabs().add(t);
            		tabPane.getSelectionModel().select(t);;
            		e.setDropCompleted(true);
            		draggingTab.set(null);
            		e.consume();
            	}
            }
			// Runs for every drop, tab drag or not, so the highlight never outlives the gesture.
			tabPane.setStyle("");
        });
		
		return tabPane;
	}

	/**
	 * Walks upward, removing each empty node from a Group parent. It stops at the first parent
	 * that is not a Group or is not empty.
	 */
	public void removeIfEmpty(Parent parent) {
		if (parent.getChildrenUnmodifiable().size() == 0) {
			Parent gp = parent.getParent();
			if (gp instanceof Group) {
				((Group)gp).getChildren().remove(parent);
				removeIfEmpty(gp);
			}
		}
	}


	/**
	 * Splits the main tab pane toward the given side and moves the tab being dragged, if any, into
	 * the new pane. The divider position d is applied only on the first split, when the container
	 * is still a plain Pane.
	 */
	public void splitMain(Side side, double d) {
		Parent n = getContainer(mainTabs);
		if (n instanceof Pane) {
    		SplitPane sp = splitTabPane(side, (Pane)n, mainTabs, draggingTab.get());
    		sp.setDividerPosition(0, d);
		} else if (n instanceof SplitPane) {
    		splitTabPane(side, (SplitPane)n, mainTabs, draggingTab.get());
		}
	}

	
	
    /**
     * If the split pane already has the requested orientation, the new pane is inserted next to
     * fromTabs: before it for LEFT or TOP, after it for RIGHT or BOTTOM. Otherwise fromTabs is
     * replaced by a nested split of the other orientation that holds both. For example, with a
     * horizontal [A, B], a TOP drop on B gives [A, vertical [new, B]].
     */
    private SplitPane splitTabPane(Side side, SplitPane parent, TabPane fromTabs, Tab tab) {
		Orientation orientation =  (side == Side.LEFT || side == Side.RIGHT) ? Orientation.HORIZONTAL : Orientation.VERTICAL; 
		if (orientation == parent.getOrientation()) {
			// We have the same orientation, just add a split in the parent.
			int ix = parent.getItems().indexOf(fromTabs);
			// The new pane records this split as its container, so later drops on it edit the same
			// split.
			TabPane toTabs = createTabPane(parent);
			if (tab != null) {
				fromTabs.getTabs().remove(tab);
				toTabs.getTabs().add(tab);
			}
			if (side == Side.LEFT || side == Side.TOP) {
				parent.getItems().add(ix, toTabs);
			} else {
				parent.getItems().add(ix + 1, toTabs);
			}
			fromTabs.requestLayout();
			toTabs.requestLayout();
			return parent;
		} else {
			SplitPane split = new SplitPane();
			anchorPane(split);
			split.setOrientation(orientation);
			TabPane toTabs = createTabPane(split);
			int ix = parent.getItems().indexOf(fromTabs);
			// The nested split takes fromTabs' old index, keeping its place among its siblings.
			parent.getItems().set(ix, split);
			if (tab != null) {
				fromTabs.getTabs().remove(tab);
				toTabs.getTabs().add(tab);
			}
			if (side == Side.LEFT || side == Side.TOP) {
				split.getItems().addAll(toTabs, fromTabs);
			} else {
				split.getItems().addAll(fromTabs, toTabs);
			}
			// fromTabs' recorded container must follow it into the nested split, because later
			// splits look it up in that container's item list.
			setParentContainer(fromTabs, split);
			return split;
		}
	}
	


	/**
     * Split where the split is a root node.
     */
    public SplitPane splitTabPane(Side side, Pane parent, TabPane fromTabs, Tab tab) {
		// A plain pane has no orientation, so fromTabs is always wrapped in a new split of the
		// requested orientation, anchored to fill the pane and placed at fromTabs' old index among
		// the children.
		Orientation orientation =  (side == Side.LEFT || side == Side.RIGHT) ? Orientation.HORIZONTAL : Orientation.VERTICAL; 
		// create new SplitPane
		SplitPane split = new SplitPane();
		anchorPane(split);
		split.setOrientation(orientation);
		
		// Add the new split to parent
		int ix = parent.getChildren().indexOf(fromTabs);
		parent.getChildren().set(ix, split);
		
		// Create new tabpane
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
	 * The tab's header is a label bound to the title property, so later title changes show at
	 * once. Dragging the label, not the tab, starts the move gesture.
	 */
	private Tab createTab(StringProperty titleProperty) {
		Tab tab = new Tab();
		Label label = new Label();
		label.textProperty().bind(titleProperty);
		tab.setGraphic(label);
		
		label.setOnDragDetected(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                /* drag was detected, start drag-and-drop gesture*/
                /* only moving is allowed */
                Dragboard dragboard = label.startDragAndDrop(TransferMode.MOVE);
                
                /* Put a string on a dragboard */
                ClipboardContent content = new ClipboardContent();
                content.putString(TAB_DRAG_KEY);
                dragboard.setContent(content);

                // Only the marker string travels on the dragboard; the tab itself is found through
                // this field when the drop happens.
                draggingTab.set(tab);
                event.consume();
            }
        });
		return tab;
	}

	
	/**
	 * Searches depth-first in child order, descending into Pane and SplitPane children, and
	 * returns the first TabPane found, or null if there is none.
	 */
	public static TabPane getFirstTabPane(Parent n) {
		for (Node c : n.getChildrenUnmodifiable()) {
			if (c instanceof TabPane) return (TabPane)c;
			else if (c instanceof Pane) {
				TabPane t = getFirstTabPane((Pane)c);
				if (t != null) return t;
			} else if (c instanceof SplitPane) {
				TabPane t = getFirstTabPane((SplitPane)c);
				if (t != null) return t;
			}
		}
		return null;
	}



	/**
	 * Tabs always go to the main tab pane, whose list listener then selects them. The close
	 * handler is read from the node once, here, so it must be set before the node is added; the
	 * CLOSE_TAB shortcut is caught on key release anywhere inside the tab.
	 */
	public Tab addNewPane(final Node pane) {
		Tab tab = createTab(getTitleProperty(pane));
		RootPane rootPane = new RootPane();
		FXUtils.setAnchorAll(pane, 0D);
		rootPane.getChildren().add(pane);
		
		rootPane.addEventHandler(KeyEvent.KEY_RELEASED, (EventHandler<KeyEvent>)e -> {
			if (ShortcutCombinations.CLOSE_TAB.match(e)) {
				FxHacks.requestClose(tab);
				e.consume();
			}
		});
		
		tab.setOnCloseRequest(getOnCloseRequestHandler(pane));
		
		tab.setContent(rootPane);
		tab.setClosable(true);
		mainTabs.getTabs().add(tab);
		return tab;
	}

	public Function<Node, Runnable> getOnAddNode() {
		return onAddNode;
	}

	/**
	 * Handler for closing tab
	 */
	public static void setOnCloseRequestHandler(Node n, EventHandler<Event> e) {
		// Stored under the same key that addNewPane reads when it wires the tab's close request.
		n.getProperties().put("onCloseRequestHandler", e);
	}
	
	public static EventHandler<Event> getOnCloseRequestHandler(Node n) {
		return (EventHandler<Event>)n.getProperties().get("onCloseRequestHandler");
	}
	
    public static void setTitle(Node n, String title) {
    	getTitleProperty(n).set(title);
    }
    
    public static String getTitle(Node n) {
    	return getTitleProperty(n).get();
    }

    /**
     * Created on first access and kept on the node, so a title set before or after addNewPane
     * reaches the tab label through its binding.
     */
    public static StringProperty getTitleProperty(Node n) {
       	if (!n.getProperties().containsKey("title")) {
        	n.getProperties().put("title", new SimpleStringProperty());
        }
       	return (StringProperty)n.getProperties().get("title");
    }
    
}
