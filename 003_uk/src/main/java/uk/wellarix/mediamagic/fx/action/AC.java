/*
 * AC is a fluent builder that describes one command and turns that description into JavaFX
 * controls. The command is made of an id, fixed or bound text, a tip, a description, an icon, a
 * shortcut, visible and disable bindings, and either an action handler or a toggle selection. Each
 * setter stores its field and returns self(), so a subclass keeps its own type through a chain of
 * calls. asNode calls asButton, which picks a ToggleButton or a Button through isToggle and
 * configures it through applyToToggleButton, applyToButton, applyToLabeled and applyToNode, each
 * layer adding its own settings. asMenuItem builds a MenuItem or CheckMenuItem through
 * applyToMenuItem instead. Setting an action or a selection turns off Flow registration, so the id
 * is attached through Flow.setCommand only for commands without their own handler, unless it is
 * switched back on.
 */
package uk.wellarix.mediamagic.fx.action;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import res.R;

import uk.wellarix.mediamagic.accio.AwesomeIcon;
import uk.wellarix.mediamagic.fx.FxHacks;
import uk.wellarix.mediamagic.fx.binding.SimpleObservableUnsafe;
import uk.wellarix.mediamagic.fx.control.RequestFocuseDisabled;
import uk.wellarix.mediamagic.fx.flow.Flow;

/** a super class for an action, combines text + icon, big/small, tool tip, shortcut, 
 * used in a hierachical Command Config Class
 * @param <ID>
 * @param <Self>
 */
public class AC<ID, Self extends AC<ID, Self>> extends SimpleObservableUnsafe {

	/**
	 * An action keyed by a plain String id; the constructor is protected, so instances come from
	 * id(String) or idText.
	 */
	public static class ACString extends AC<String, ACString> {

		protected ACString(String id) {
			super(id);
		}

	}

	/**
	 * An action keyed by an enum constant; setFlowCommand then hands the id to Flow as an Enum
	 * rather than a String.
	 */
	public static class ACEnum<T extends Enum<T>> extends AC<T, ACEnum<T>> {

		protected ACEnum(T id) {
			super(id);
		}
	}

	/** add a class that only applies the JavaFX Node */
	public static class NodeAction extends AC<String, NodeAction> {
		/**
		 * The control shown in place of a generated button; menus wrap it in a CustomMenuItem.
		 */
		final Node node;

		public NodeAction(Node node) {
			// The id is derived from the node's hashCode, e.g. 12345 gives "Node12345"; because
			// equals and hashCode use only the id, two wrappers of the same node compare equal.
			this("Node" + node.hashCode(), node);
		}

		public NodeAction(String name, Node node) {
			super(name);
			this.node = node;
		}

		public Node get() {
			return node;
		}

		@Override
		public MenuItem asMenuItem(Node anchor) {
			// Passing false as hideOnClick keeps the menu open while the user works with the
			// embedded node.
			return new CustomMenuItem(get(), false);
		}

		@Override
		public Node asNode() {
			return get();
		}

	}

	/**
	 * Places the given control next to an OK button in an HBox spaced 3 pixels apart; pressing OK
	 * passes the event and the control to the stored callback.
	 */
	public static class InputAction<C extends Control> extends NodeAction {
		private BiConsumer<? super ActionEvent, ? super C> action;

		public InputAction(C node) {
			super(new HBox(3));
			Button okButton = new Button(null, new AwesomeIcon('\uf05d'));
			// The handler reads the action field at click time, so onOkPressed may be called after
			// construction; with no callback set, a press does nothing.
			okButton.setOnAction(e -> {
				if (action != null) {
					action.accept(e, node);
				}
			});
			// get() returns the HBox handed to super, so this cast holds.
			HBox h = (HBox) get();
			h.getChildren().setAll(node, okButton);
		}

		public InputAction<C> onOkPressed(Consumer<? super C> action) {
			// Adapter that drops the ActionEvent and passes only the control.
			return onOkPressed((e, c) -> action.accept(c));
		}

		public InputAction<C> onOkPressed(BiConsumer<? super ActionEvent, ? super C> action) {
			this.action = action;
			return this;
		}
	}

	/** a separator in a tool bar or menu */
	static class Gap extends AC<String, Gap> {
		/**
		 * A counter shared by all Gap instances gives each one a distinct id, GAP0 then GAP1, so
		 * separators are never equal to one another.
		 */
		static int no = 0;

		public Gap() {
			super("GAP" + no);
			text("GAP");
			no++;
		}

		@Override
		public MenuItem asMenuItem(Node anchor) {
			return new SeparatorMenuItem();
		}

		@Override
		public Node asNode() {
			return new Separator();
		}
	}

	// PROPERTIES
	protected ID id;
	protected String text;
	protected ObservableValue<String> textValue;
	protected String tip;
	protected Node graphic;
	protected String description;
	protected KeyCombination shortcut;
	protected ObservableBooleanValue visible;
	protected ObservableBooleanValue disable;
	/**
	 * Toggle state is held either as a listener or as a property to bind; either one being
	 * non-null makes isToggle true and produces toggle controls.
	 */
	protected ChangeListener<? super Boolean> selectChangedClosure = null;
	protected BooleanProperty selectedProperty = null;
	protected EventHandler<ActionEvent> actionHandler = null;
	/**
	 * True by default; the action and selected setters clear it.
	 */
	protected boolean _registerFlowCommand = true;

	/**
	 * create an AC with the appropiate Key Type
	 * 
	 * @param id
	 */
	protected AC(ID id) {
		this.id = id;
	}

	final protected Self self() {
		// This unchecked cast is valid only while each subclass names itself as Self, as ACString,
		// ACEnum, NodeAction and Gap do.
		return (Self) this;
	}

	public boolean isToggle() {
		return selectChangedClosure != null || selectedProperty != null;
	}

	// STATIC

	public static ACString createBackAction() {
		return id("back").icon(R.icons.back()).description("Back to previous screen");
	}

	public static ACString id(String id) {
		return new ACString(id);
	}

	public static AC<String, ?> idText(String id) {
		return new ACString(id).text(id);
	}

	public static <T extends Enum<T>> ACEnum<T> id(T id) {
		return new ACEnum<T>(id);
	}

	public static NodeAction node(Node node) {
		return new NodeAction(node);
	}

	public static NodeAction node(String label, Node node) {
		Label l = new Label(label, node);
		l.setContentDisplay(ContentDisplay.RIGHT);
		return new NodeAction(label, l);
	}

	public static <T extends Control> InputAction<T> input(T node) {
		return new InputAction<T>(node);
	}

	// PROPERY SETTING

	public Self shortcut(String propertyName) {
		// Resolves the key combination by name through R.getShortcutKey before storing it.
		return shortcut(R.getShortcutKey(propertyName));
	}

	/**
	 * set a short cut for this action
	 *
	 * @param shortcut
	 * @return
	 */
	public Self shortcut(KeyCombination shortcut) {
		this.shortcut = shortcut;
		return self();
	}

	/**
	 * set a short cut for this action
	 *
	 * @param code
	 * @param modifiers
	 * @return
	 */
	public Self shortcut(KeyCode code, KeyCombination.Modifier... modifiers) {
		return shortcut(new KeyCodeCombination(code, modifiers));
	}

	/**
	 * set the display text for this action
	 *
	 * @param text
	 * @return
	 */
	public Self text(String text) {
		this.text = text;
		// text and textValue exclude each other, so setting one clears the other; the output
		// methods bind textValue when present and otherwise set text.
		textValue = null;
		return self();
	}

	public Self textBind(ObservableValue<String> text) {
		this.text = null;
		this.textValue = text;
		return self();
	}

	public Self visible(ObservableBooleanValue visible) {
		this.visible = visible;
		return self();
	}

	public Self disable(ObservableBooleanValue disable) {
		this.disable = disable;
		return self();
	}

	/**
	 * set the tool tip for this action
	 *
	 * @param tip
	 * @return
	 */
	public Self tip(String tip) {
		this.tip = tip;
		return self();
	}

	/**
	 * set the icon for this action
	 *
	 * @param graphic
	 * @return
	 */
	public Self icon(Node graphic) {
		this.graphic = graphic;
		return self();
	}

	public Self addAction(EventHandler<ActionEvent> e) {
		this.actionHandler = e;
		return self();
	}

	public Self action(Consumer<ID> callback) {
		// The callback receives only the id, and the event is consumed so it does not travel
		// further.
		this.actionHandler = e -> {
			callback.accept(id);
			e.consume();
		};
		// The handler now owns the command, so generated controls get no Flow id.
		setRegisterFlowCommand(false);
		return self();
	}

	public Self action(BiConsumer<ActionEvent, ID> callback) {
		// This variant leaves the event unconsumed and passes it on, so the callback decides.
		this.actionHandler = e -> callback.accept(e, id);
		setRegisterFlowCommand(false);
		return self();
	}

	public Self selected(ChangeListener<? super Boolean> change) {
		this.selectChangedClosure = change;
		setRegisterFlowCommand(false);
		return self();
	}

	public Self selected(BooleanProperty property) {
		this.selectedProperty = property;
		setRegisterFlowCommand(false);
		return self();
	}

	/**
	 * set an icon for this action
	 *
	 * @param glyph
	 * @return
	 */
	public Self icon(char glyph) {
		final AwesomeIcon ai = new AwesomeIcon(glyph);
		this.graphic = ai;
		return self();
	}

	/**
	 * set a description for this action
	 *
	 * @param description
	 * @return
	 */
	public Self description(String description) {
		this.description = description;
		return self();
	}

	public boolean isRegisterFlowCommand() {
		return _registerFlowCommand;
	}

	public void setRegisterFlowCommand(boolean registerFlowCommand) {
		this._registerFlowCommand = registerFlowCommand;
	}

	@Override
	public int hashCode() {
		// Identity rests on the id alone, so a null id makes hashCode and equals throw
		// NullPointerException.
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Any two AC subclasses with equal ids are equal, e.g. a NodeAction named "x" and an
		// ACString with id "x".
		if (obj instanceof AC) {
			return id.equals(((AC<?, ?>) obj).id);
		}
		return false;
	}

	// OUTPUT METHODS

	/** set the id of flow ID to this node */
	public void setFlowCommand(Node n) {
		// Any id that is not an Enum is cast to String, so another id type throws
		// ClassCastException here.
		if (this.id instanceof Enum) {
			Flow.setCommand(n, (Enum<?>) this.id);
		} else {
			Flow.setCommand(n, (String) this.id);
		}
	}

	/** set the id of flow ID to this menu item */
	public void setFlowCommand(MenuItem n) {
		if (this.id instanceof Enum) {
			Flow.setCommand(n, (Enum<?>) this.id);
		} else {
			Flow.setCommand(n, (String) this.id);
		}
	}

	/** apply this Command Config to Node */
	public <T extends Node> T applyToNode(T n) {

		// Binding managed to visible lets a hidden node give up its layout space; this holds
		// whatever later drives visible.
		n.managedProperty().bind(n.visibleProperty());

		// Every node built here gets this style class, whether it sits in a tool bar or not.
		n.getStyleClass().add("main-tool-bar");
		
		if (this.isRegisterFlowCommand()) {
			this.setFlowCommand(n);
		}

		if (visible != null) {
			n.visibleProperty().bind(visible);
		}

		if (disable != null) {
			n.disableProperty().bind(disable);
		}

		return n;
	}

	/** apply this Command Config to Labeled based Node */
	public <T extends Labeled> T applyToLabeled(T l) {
		applyToNode(l);

		if (textValue != null) {
			l.textProperty().bind(textValue);
		} else {
			l.setText(text);
		}

		if (graphic != null) {
			l.setGraphic(graphic);
		}

		// The tip wins and the description is only a fallback; with neither set, no tooltip is
		// created.
		if (tip != null) {
			l.setTooltip(new Tooltip(tip));
		} else if (description != null) {
			l.setTooltip(new Tooltip(description));
		}

		return l;
	}

	/** apply this Command Config to a Button */
	public <T extends ButtonBase> T applyToButton(T b) {

		applyToLabeled(b);

		if (shortcut != null) {
			// The shortcut is installed through FxHacks.setShortcut, and the action handler is set
			// after it.
			FxHacks.setShortcut(b, shortcut);
		}

		if (actionHandler != null) {
			b.setOnAction(actionHandler);
		}

		return b;
	}

	/** apply this Command Config to A ToggleButton */
	public ToggleButton applyToToggleButton(ToggleButton b) {

		// applyToButton has already set the handler and the Flow id; the else-branch below repeats
		// them only when neither selection form is set.
		applyToButton(b);

		// The id is stored as the button's user data.
		b.setUserData(id);

		if (selectedProperty != null) {
			// A bidirectional binding keeps the button and the caller's property in step in both
			// directions; it takes precedence over the listener.
			b.selectedProperty().bindBidirectional(selectedProperty);
		} else if (selectChangedClosure != null) {
			b.selectedProperty().addListener(selectChangedClosure);
		} else {

			if (actionHandler != null) {
				b.setOnAction(actionHandler);
			}

			if (this.isRegisterFlowCommand()) {
				this.setFlowCommand(b);
			}

		}

		return b;
	}

	/**
	 * @param <I>
	 *            <br>
	 *            apply this Command Config to A MenuItem
	 */

	public <I extends MenuItem> I applyToMenuItem(I i, Node anchor) {

		// MenuItem is not a Node, so this repeats the Labeled logic by hand, without a tooltip,
		// style class or managed binding.
		if (textValue != null) {
			i.textProperty().bind(textValue);
		} else {
			i.setText(text);
		}

		if (visible != null) {
			i.visibleProperty().bind(visible);
		}

		if (disable != null) {
			i.disableProperty().bind(disable);
		}

		if (graphic != null) {
			i.setGraphic(graphic);
		}

		if (actionHandler != null) {
			i.setOnAction(actionHandler);
		}

		if (shortcut != null) {
			// The accelerator is set on the item, and the shortcut is also registered against the
			// anchor node through FxHacks.
			i.setAccelerator(shortcut);
			FxHacks.setShortcut(anchor, i, shortcut);
		}

		if (this.isRegisterFlowCommand()) {
			this.setFlowCommand(i);
		}

		return i;
	}

	public MenuItem asMenuItem(Node anchor) {
		MenuItem i;
		// Toggles become CheckMenuItems, with the bound property taking precedence over the
		// listener, as in applyToToggleButton.
		if (isToggle()) {
			i = new CheckMenuItem();
			if (selectedProperty != null) {
				((CheckMenuItem) i).selectedProperty().bindBidirectional(selectedProperty);
			} else {
				((CheckMenuItem) i).selectedProperty().addListener(selectChangedClosure);
			}
		} else {
			i = new MenuItem();
		}
		i.fire();
		applyToMenuItem(i, anchor);
		return i;
	}

	public Node asNode() {
		return asButton();
	}

	/**
	 * The kind of control follows isToggle: a ToggleButton for commands with selection state,
	 * otherwise a plain Button, both taken from RequestFocuseDisabled.
	 */
	public ButtonBase asButton() {
		if (isToggle()) {
			ToggleButton b = RequestFocuseDisabled.toggleButton();
			applyToToggleButton(b);
			return b;
		} else {
			Button b = RequestFocuseDisabled.button();
			applyToButton(b);
			return b;
		}
	}

	/**
	 * Lets Regions stretch to any height by raising their max height; other nodes come back
	 * unchanged.
	 */
	protected static <T extends Node> T config(T n) {
		if (n instanceof Region) {
			((Region) n).setMaxHeight(Double.MAX_VALUE);
		}
		return n;
	}
}
