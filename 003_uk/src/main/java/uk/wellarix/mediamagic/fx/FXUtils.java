/*
 * Static JavaFX helpers for laying out and centring windows and dialogs, moving keyboard focus,
 * running work on the FX application thread, searching and walking node trees, and opening file
 * and directory choosers. The executeOnce* methods run an action immediately if a property already
 * has the wanted value, or else attach a listener that removes itself and runs the action on the
 * first matching change; the focus helpers chain these to wait for a scene, skin or enabled state.
 * Chosen folders are remembered in static fields: showFileChooser uses lastDirectory, while
 * getDirectory, getFileOpen and getFileSave share lastDir.
 */
package uk.wellarix.mediamagic.fx;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.utils.TextUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.converters.EnumConverter;
import uk.wellarix.mediamagic.fx.helpers.Colors;

public class FXUtils {
	
	public static final Logger log = MLogger.log();
	
	public static final KeyCombination FOCUS_TRAVERSAL_FORWARD = new KeyCodeCombination(KeyCode.TAB);

	/**
	 * Volatile so a folder saved by one thread is seen by the next showFileChooser call on
	 * another; it is read and written only by showFileChooser.
	 */
	private static volatile File lastDirectory = null;
	 
	/**
	 * Lower-cased once at class load, so the is* checks below match by plain substring.
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();
	
	/**
	 * A null value gives an empty Label rather than null. Otherwise the text sits on a fill from
	 * Colors.pastelColour(value) with 5px rounded corners, with 2px vertical padding and
	 * horizontal padding from Units.ex(0.2).
	 */
	public static final Node createTagIcon(String value) {
		if (value==null) {
			return new Label();
		}
		Label l = new Label(value);
		l.setPadding(new Insets(2, Units.ex(0.2), 2, Units.ex(0.2)));
		l.setBackground(new Background(new BackgroundFill(Colors.pastelColour(value), new CornerRadii(5), Insets.EMPTY)));
		l.setContentDisplay(ContentDisplay.CENTER);
		return l;
	}

	/**
	 * p must be non-null (NullPointerException otherwise), unlike the True/False variants, which
	 * silently return. If p already holds a value the consumer runs at once on the calling thread
	 * and no listener is added.
	 */
	public static <T> void executeOnceWhenPropertyIsNonNull(ObservableValue<T> p, Consumer<T> consumer) {
		Objects.requireNonNull(p);
		T value = p.getValue();
		if (value!=null) {
			consumer.accept(value);
		} else {
			// An invalidation listener is enough because it calls getValue, which revalidates p so
			// later invalidations keep arriving. It is removed before the consumer runs, so a
			// change made inside the consumer cannot run it a second time.
			InvalidationListener listener = new InvalidationListener() {
				@Override
				public void invalidated(Observable observable) {
					T value = p.getValue();
					if (value!=null) {
						p.removeListener(this);
						consumer.accept(value);
					}
				}
			};
			p.addListener(listener);
		}
	}
	
	/**
	 * null is treated as neither true nor false, so a null value waits for a later true. The
	 * runnable runs at most once.
	 */
	public static void executeOnceWhenPropertyTrue(ObservableValue<Boolean> p, Runnable consumer) {
		if (p==null) {
			return;
		}
		Boolean value = p.getValue();
		if (value!=null && value) {
			consumer.run();
		} else {
			InvalidationListener listener = new InvalidationListener() {
				@Override
				public void invalidated(Observable observable) {
					Boolean value = p.getValue();
					if (value!=null && value) {
						p.removeListener(this);
						consumer.run();
					}
				}
			};
			p.addListener(listener);
		}
	}

	/**
	 * Mirror of executeOnceWhenPropertyTrue: runs on the first non-null false value, and null
	 * keeps it waiting.
	 */
	public static void executeOnceWhenPropertyFalse(ObservableValue<Boolean> p, Runnable consumer) {
		if (p==null) {
			return;
		}
		Boolean value = p.getValue();
		if (value!=null && !value) {
			consumer.run();
		} else {
			InvalidationListener listener = new InvalidationListener() {
				@Override
				public void invalidated(Observable observable) {
					Boolean value = p.getValue();
					if (value!=null && !value) {
						p.removeListener(this);
						consumer.run();
					}
				}
			};
			p.addListener(listener);
		}
	}

	/**
	 * Pins all four edges to the same inset, so inside an AnchorPane the node stretches to fill it
	 * less v on each side.
	 */
	public static void setAnchorAll(Node n, double v) {
		AnchorPane.setBottomAnchor(n, v);
		AnchorPane.setTopAnchor(n, v);
		AnchorPane.setLeftAnchor(n, v);
		AnchorPane.setRightAnchor(n, v);
	}

	/**
	 * Adds a permanent listener, so every gain of focus selects all text. selectAll is deferred
	 * with runLater so it runs after the current focus event has been processed.
	 */
	public static void enableAutoSelectAll(final TextInputControl control) {
		control.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
			if (newValue) {
				Platform.runLater(() -> {
					control.selectAll();
				});
			}
		});
	}

	/**
	 * Sets the window's top-left so its centre meets the centre of b. Example: b.minX 100 and
	 * width 200 with a window 400 wide gives x = 100 - 200 + 100 = 0. Before a window is shown its
	 * size is NaN, so each axis waits for the first finite size instead; on that path x is kept at
	 * 10 or more and y at 0 or more, while the direct path has no such limit.
	 */
	public static void centerStage(final Bounds b, final Window stage) {
		if (b==null) {
			throw new IllegalStateException("There are no screen bounds for node.");
		}
		if (Double.isFinite(stage.getWidth())) {
			stage.setX(b.getMinX() - stage.getWidth()/2 + b.getWidth()/2);
		} else {
			// Fires on each width change until a finite width arrives, then positions once and
			// removes itself.
			final ChangeListener<Number> widthListener = new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					double width = newValue.doubleValue();
					if (Double.isFinite(width)) {
						double x = b.getMinX() - width/2 + b.getWidth()/2;
						stage.setX(Math.max(10, x));
						observable.removeListener(this); // self removal
					}
				}
			};
			stage.widthProperty().addListener(widthListener);
		}
		if (Double.isFinite(stage.getHeight())) {
			stage.setY(b.getMinY() - stage.getHeight() /2 + b.getHeight() /2);
		} else {
			final ChangeListener<Number> heightListener = new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					double height = newValue.doubleValue();
					if (Double.isFinite(height)) {
						double y = b.getMinY() - height /2 + b.getHeight() /2;
						stage.setY(Math.max(0, y));
						observable.removeListener(this); // self removal
					}
				}
			};
			stage.heightProperty().addListener(heightListener);
		}
	}

	/**
	 * localToScreen gives null when the node is not in a window. centerStage is still called then
	 * if debug logging is on, and its null check throws IllegalStateException; with debug off the
	 * call is skipped.
	 */
	public static void centerStageOnNode(Node node, Window stage) {
		final Bounds b = node.localToScreen(node.getBoundsInLocal());
		if (b != null || MLogger.log().isDebugEnabled()) {
			centerStage(b, stage);
		}
	}

	/**
	 * Move dialog to centre of a node.
	 */
	public static void centerStageOnNode(Node node, final Dialog<?> stage) {
		// Same rule as the Window overload: null bounds reach centerStage only when debug logging
		// is enabled.
		final Bounds b = node.localToScreen(node.getBoundsInLocal());
		if (b != null || log.isDebugEnabled()) {
			centerStage(b, stage);
		}
	}

	/**
	 * Same centring formula as the Window overload, but on the deferred path the position is not
	 * clamped, so x or y may go negative.
	 */
	public static void centerStage(final Bounds b, final Dialog<?> stage) {
		if (b == null) {
			throw new IllegalStateException("There are no screen bounds.");
		}
		if (Double.isFinite(stage.getWidth())) {
			stage.setX(b.getMinX() - stage.getWidth() / 2 + b.getWidth() / 2);
		} else {
			final ChangeListener<Number> widthListener = new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					double width = newValue.doubleValue();
					if (Double.isFinite(width)) {
						stage.setX(b.getMinX() - width / 2 + b.getWidth() / 2);
						observable.removeListener(this); // self removal
					}
				}
			};
			stage.widthProperty().addListener(widthListener);
		}
		if (Double.isFinite(stage.getHeight())) {
			stage.setY(b.getMinY() - stage.getHeight() / 2 + b.getHeight() / 2);
		} else {
			final ChangeListener<Number> heightListener = new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					double height = newValue.doubleValue();
					if (Double.isFinite(height)) {
						stage.setY(b.getMinY() - height / 2 + b.getHeight() / 2);
						observable.removeListener(this); // self removal
					}
				}
			};
			stage.heightProperty().addListener(heightListener);
		}

	}

	/**
	 * Uses an event filter, so plain Tab is handled before the node's own handlers and consumed
	 * after moving focus to next. Shift+Tab is not consumed and keeps its default backward
	 * traversal.
	 */
	public static void forceTabFocusTraversal(final Node n, Node next) {
		n.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.TAB) {
				if (!e.isShiftDown()) {
					next.requestFocus();
					e.consume();
				}
			}
		});
	}
	
	/**
	 * Waits for the node's first non-null scene, then defers requestFocus with runLater so it runs
	 * on the next pulse, not inside the scene change. Later scene changes do not refocus.
	 */
	public static void requestFocusOnDisplayOnce(final Node node) {
		executeOnceWhenPropertyIsNonNull(node.sceneProperty(), (s) -> {
			Platform.runLater(() -> {
				node.requestFocus();
			});
		});
	}
	
	/**
	 * Two stages in order: the skin must exist before the disabled check is set up, and focus is
	 * requested only once both hold.
	 */
	public static void requestDefaultFocusOnControl(Control node) {
		// NOTE: That we need to check disabled in case node is not ready
		executeOnceWhenPropertyIsNonNull(node.skinProperty(), s -> {
			executeOnceWhenPropertyFalse(node.disabledProperty(), () -> {
				Platform.runLater(()->{
					node.requestFocus();
				});
			});
		});
	}
	
	/**
	 * Blocks the caller until the callable has run on the FX thread and returns its result; an
	 * exception it throws arrives wrapped in ExecutionException. It must not be called on the FX
	 * application thread, because get() would block the very thread that has to run the task.
	 */
	public static final <T> T invokeAndWait(Callable<T> call) throws ExecutionException, InterruptedException {
		FutureTask<T> f = new FutureTask<>(call);
		Platform.runLater(f);
		return f.get();
	}
	
	/**
	 * Wraps the runnable in a Callable returning 0 only so FutureTask can be used; the value is
	 * thrown away.
	 */
	public static final void invokeAndWait(Runnable call) throws ExecutionException, InterruptedException {
		FutureTask<Integer> f = new FutureTask<>(() -> {
			call.run();
			return 0;
		});
		Platform.runLater(f);
		f.get();
	}

	/**
	 * Return some useful context menu items for the text box.
	 */
	public static MenuItem[] getTextContextMenu(final TextInputControl control) {
		// Each of the three items works the same way: with a selection only that span is converted
		// and the text before and after is kept, with no selection the whole text is converted.
		// Example: "hello world" with 0..5 selected becomes "HELLO world" under upper case.
		// setText replaces the whole text.
		MenuItem tmc = new MenuItem("To Mixed Case");
		tmc.setOnAction((e) -> {
			IndexRange range = control.getSelection();
			if (range.getLength()>0) {
				String s = control.getText();
				String newS = s.substring(0, range.getStart()) + TextUtils.toMixedCase(s.substring(range.getStart(), range.getEnd())) + s.substring(range.getEnd());
				control.setText(newS);
			} else {
				String s = control.getText();
				control.setText(TextUtils.toMixedCase(s));
			}
		});

		MenuItem tuc = new MenuItem("To Upper Case");
		tuc.setOnAction((e) -> {
			IndexRange range = control.getSelection();
			if (range.getLength()>0) {
				String s = control.getText();
				String newS = s.substring(0, range.getStart()) + s.substring(range.getStart(), range.getEnd()).toUpperCase() + s.substring(range.getEnd());
				control.setText(newS);
			} else {
				String s = control.getText();
				control.setText(s.toUpperCase());
			}
		});

		MenuItem tlc = new MenuItem("To Lower Case");
		tlc.setOnAction((e) -> {
			IndexRange range = control.getSelection();
			if (range.getLength()>0) {
				String s = control.getText();
				String newS = s.substring(0, range.getStart()) + s.substring(range.getStart(), range.getEnd()).toLowerCase() + s.substring(range.getEnd());
				control.setText(newS);
			} else {
				String s = control.getText();
				control.setText(s.toLowerCase());
			}
		});
		return new MenuItem[]{tmc, tuc, tlc};
	}

	/**
	 * Returns null for a null node or a node not yet in a scene; the window may also be null if
	 * the scene is not shown.
	 */
	public static Window getWindow(Node n) {
		if (n == null) {
			return null;
		}
		Scene scene = n.getScene();
		if (n.getScene() == null) {
			return null;
		}
		return scene.getWindow();
	}

	/**
	 * Follows Stage owners up to the top-level window. The walk stops at the first window that is
	 * not a Stage or has no owner, and null is returned when the node has no window.
	 */
	public static Window getRootWindow(Node n) {
		Window w = getWindow(n);
		while (w instanceof Stage && ((Stage) w).getOwner() != null) {
			w = ((Stage) w).getOwner();
		}
		return w;
	}
	
	/**
	 * Visits the node itself first, then each ancestor up to the scene root.
	 */
	public static void visitParents(Node root, Consumer<Node> consumer) {
		for (Node n = root; n != null; n = n.getParent()) {
			consumer.accept(n);
		}
	}

	/**
	 * Traverse the tree from the root provided.
	 * The function is applied to each parent visited; only if it returns 'true'
	 * are that parent's children (and a TitledPane's content) visited.
	 */
	public static void traverseChildren(final Parent root, final Function<Node, Boolean> p) {
		traverseChildren(root, p, 0);
	}

	/**
	 * A null result counts as false, so that branch is pruned. A TitledPane's content is visited
	 * before its ordinary children; non-Parent leaves are never passed to p.
	 */
	private static void traverseChildren(final Parent root, final Function<Node, Boolean> p, final int depth) {
		Boolean recurse = p.apply(root);
		if (recurse == null || !recurse) {
			return;
		}
		if (root instanceof TitledPane) {
			Node content = ((TitledPane) root).getContent();
			if (content instanceof Parent) {
				traverseChildren((Parent) content, p, depth + 1);
			}
		}
		ObservableList<Node> children = root.getChildrenUnmodifiable();
		for (Node node : children) {
			if (node instanceof Parent) {
				traverseChildren((Parent) node, p, depth + 1);
			}
		}
	}

	/**
	 * Does nothing when the node is not in a window; otherwise the window is resized to its
	 * scene's preferred size.
	 */
	public static void resizeScene(Parent n) {
		Window window = getWindow(n);
		if (window==null) {
			return;
		}
		// tell window to resize to match the scene.
		window.sizeToScene();
		
	}

	/**
	 * Depth-first search that returns the first node whose id equals id, cast unchecked to T, or
	 * null. TitledPane content, SplitPane items and Accordion panes are searched through those
	 * lists rather than through their child lists. A null id never matches, since equals is called
	 * on the node's id.
	 */
	static <T> T getChildByID(Parent parent, String id) {
		String nodeId = null;
		if (parent instanceof TitledPane) {
			TitledPane titledPane = (TitledPane) parent;
			Node content = titledPane.getContent();
			nodeId = content.idProperty().get();
			if (nodeId != null && nodeId.equals(id)) {
				return (T) content;
			}
			if (content instanceof Parent) {
				T child = getChildByID((Parent) content, id);
				if (child != null) {
					return child;
				}
			}
		}

		for (Node node : parent.getChildrenUnmodifiable()) {
			nodeId = node.idProperty().get();
			if (nodeId != null && nodeId.equals(id)) {
				return (T) node;
			}
			if (node instanceof SplitPane) {
				SplitPane splitPane = (SplitPane) node;
				for (Node itemNode : splitPane.getItems()) {
					nodeId = itemNode.idProperty().get();
					if (nodeId != null && nodeId.equals(id)) {
						return (T) itemNode;
					}
					if (itemNode instanceof Parent) {
						T child = getChildByID((Parent) itemNode, id);
						if (child != null) {
							return child;
						}
					}
				}
			} else if(node instanceof Accordion) {
				Accordion accordion = (Accordion) node;
				for(TitledPane titledPane :accordion.getPanes()) {
					nodeId = titledPane.idProperty().get();
					if(nodeId != null && nodeId.equals(id)) {
						return (T) titledPane;
					}
					T child = getChildByID(titledPane, id);
					if(child != null) {
						return child;
					}
				}
			} else if (node instanceof Parent) {
				T t = getChildByID((Parent) node, id);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Find the first parent (or self)  of the node that is the class provided.
	 *
	 * @param <T>
	 * @param cls The class to find.
	 * @param n The node at which to begin.
	 * @return The <B>first</B> parent found.
	 */
	public static <T> T parentOf(Class<T> cls, Node n) {
		if (n == null) {
			return null;
		}
		if (cls.isInstance(n)) {
			return cls.cast(n);
		}
		return parentOf(cls, n.getParent());
	}

	/**
	 * Is the provided node a child of the scene's root
	 *
	 * @param e
	 * @param scene
	 * @return
	 */
	public static boolean isChildOf(Node e, Scene scene) {
		// The node counts as its own child, so the root itself gives true; a null node gives false
		// because the loop never runs.
		Parent p = scene.getRoot();
		for (Node n = e; n != null; n = n.getParent()) {
			if (p == n) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks by identity along the parent chain, so true also when child == parent.
	 */
	public static boolean isChildOf(Node child, Parent parent) {
		for (Node n = child; n != null; n = n.getParent()) {
			if (parent == n) {
				return true;
			}
		}
		return false;
	}

	/**
	 * If e is not focused, returns the scene's focus owner whenever it lies anywhere under the
	 * scene root, not only under e. A null focus owner gives null.
	 */
	public static Node findFocused(Node e) {
		if (e == null) {
			return null;
		}
		if (e.isFocused()) {
			return e;
		}
		if (e.getScene() == null) {
			return null;
		}
		Node focused = e.getScene().getFocusOwner();
		if (isChildOf(focused, e.getScene())) {
			return focused;
		}
		return null;
	}
	
	/**
	 * Set the hidden state of all the nodes provided.
	 * @param ns 
	 */
	public static final void setHidden(boolean hide, Node... ns) {
		// Clearing managed as well as visible makes a hidden node give up its layout space. A
		// bound managed property is left alone because setting a bound property throws.
		for(Node n : ns) {
			n.setVisible(!hide);
			if(!n.managedProperty().isBound()) {
				n.setManaged(!hide);
			}
		}
	}

	/**
	 * Display a file browser and return an Optional of the selected file. This
	 * dialog will remember where you looked last.
	 *
	 * @param ownerWindow *
	 * @param filters
	 * @return
	 */
	public static Optional<File> showFileChooser(final Window ownerWindow, final FileChooser.ExtensionFilter... filters) {
		// The filters replace any existing ones. The remembered folder is used only while it still
		// exists as a directory, and after a pick it becomes the file's parent folder.
		final FileChooser fc = new FileChooser();
		fc.getExtensionFilters().setAll(filters);
		if (lastDirectory != null && lastDirectory.isDirectory()) {
			fc.setInitialDirectory(lastDirectory);
		}
		final File f = fc.showOpenDialog(ownerWindow);
		if (f != null) {
			lastDirectory = f.isDirectory() ? f : f.getParentFile();
		}
		return Optional.ofNullable(f);
	}
	
	public static boolean isWindows() {
		// Substring tests on the lowered os.name: "mac os x" contains "mac", and "linux" matches
		// "nux" in isUnix.
		return (OS.indexOf("win") >= 0);
	}
	
	public static boolean isMac() {
		return (OS.indexOf("mac") >= 0);
	}
	
	public static boolean isUnix() {
		return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0 );
	}
	
	public static boolean isSolaris() {
		return (OS.indexOf("sunos") >= 0);
	}
	
	/**
	 * Both bindings go through defaultItem, so switching to another MenuItem updates the button's
	 * label and handler; the button's text and onAction cannot be set directly while bound.
	 */
	public static void setDefaultAction(final SplitMenuButton button, ObservableValue<MenuItem> defaultItem) {
		button.textProperty().bind(Bindings.selectString(defaultItem, "text"));
		button.onActionProperty().bind(Bindings.select(defaultItem, "onAction"));
	}
	
	public static MenuItem createMenuItem(String name, EventHandler<ActionEvent> handler) {
		MenuItem mi = new MenuItem(name);
		// With mnemonic parsing on, an underscore in name marks the mnemonic letter and is not
		// shown.
		mi.setMnemonicParsing(true);
		mi.setOnAction(handler);
		return mi;
	}

	/**
	 * Shared by getDirectory, getFileOpen and getFileSave, so a folder chosen in one is where the
	 * next of them opens; it is separate from lastDirectory.
	 */
	private static File lastDir = null;
	
	public static final Optional<File> getDirectory(final Window owner) {
		DirectoryChooser f = new DirectoryChooser();
		if (lastDir != null && lastDir.isDirectory()) {
			f.setInitialDirectory(lastDir);
		}
		File file = f.showDialog(owner);
		if (file != null) {
			lastDir = file;
		}
		return Optional.ofNullable(file);
	}
	
	public static final Optional<File> getFileOpen(final Node owner, final Collection<FileChooser.ExtensionFilter> filters) {
		Window window = FXUtils.getWindow(owner);
		FileChooser f = new FileChooser();
		if (lastDir != null && lastDir.isDirectory()) {
			f.setInitialDirectory(lastDir);
		}
		f.getExtensionFilters().addAll(filters);
		// "All Files" is always added after the caller's filters, so it is listed last.
		f.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
		File file = f.showOpenDialog(window);
		if (file != null) {
			lastDir = file.isDirectory() ? file : file.getParentFile();
		}
		return Optional.ofNullable(file);
	}	

	public static final Optional<File> getFileSave(final Window owner, final Collection<FileChooser.ExtensionFilter> filters) {
		FileChooser f = new FileChooser();
		if (lastDir != null && lastDir.isDirectory()) {
			f.setInitialDirectory(lastDir);
		}
		f.getExtensionFilters().addAll(filters);
		// Unlike getFileOpen no "All Files" filter is added, and the owner is taken as a Window
		// directly.
		File file = f.showSaveDialog(owner);
		if (file != null) {
			lastDir = file.isDirectory() ? file : file.getParentFile();
		}
		return Optional.ofNullable(file);
	}	

	/**
	 * Set the selection to the default item.
	 * @param <T>
	 * @param c
	 * @param defaultValue 
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Enum<T>> void setSelection(final ChoiceBox<T> c, final T defaultValue) {
		// getDeclaringClass, not getClass, so constants with their own bodies still give the enum
		// type. defaultValue must be non-null; the choices are every constant in declaration
		// order.
		final Class<T> cls = defaultValue.getDeclaringClass();
		final T[] ts = cls.getEnumConstants();
        c.setConverter(new EnumConverter<>(cls));
		c.setItems(FXCollections.observableList(Arrays.asList(ts)));
		c.setValue(defaultValue);
	}
	
}
