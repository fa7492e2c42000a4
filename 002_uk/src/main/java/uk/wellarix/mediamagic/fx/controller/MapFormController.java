package uk.wellarix.mediamagic.fx.controller;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyMapProperty;
import javafx.beans.property.ReadOnlyMapWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectPropertyBase;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import uk.wellarix.mediamagic.common.data.DataCheckException;
import uk.wellarix.mediamagic.common.utils.MCurrency;
import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.FxHacks;
import uk.wellarix.mediamagic.fx.MDialogs;
import uk.wellarix.mediamagic.fx.binding.AutoFill;
import uk.wellarix.mediamagic.fx.binding.AutoFillController;
import uk.wellarix.mediamagic.fx.control.DirectoryField;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;
import uk.wellarix.mediamagic.fx.control.Validator;
import uk.wellarix.mediamagic.fx.converters.BigDecimalConverter;
import uk.wellarix.mediamagic.fx.converters.CurrencyConverter;
import uk.wellarix.mediamagic.fx.converters.Filters;
import uk.wellarix.mediamagic.fx.converters.IntegerConverter;
import uk.wellarix.mediamagic.fx.data.DataCheck;
import uk.wellarix.mediamagic.fx.flow.FXErrors;
import uk.wellarix.mediamagic.fx.flow.FlowLifeCycle;
import uk.wellarix.mediamagic.fx.flow.ViewContextBase;

/**
 * Control a map or a data structure created in the NameSpace.
 */
public class MapFormController extends ControllerCommandBase implements FxmlNamespaceAware, Validator, FlowLifeCycle {

	protected FlowLifeCycle flowLifecycle;

	/**
	 * Putting a node here fires the listener set up in the constructor, which binds the node to
	 * the data map. Removing a node throws.
	 */
	private ReadOnlyMapWrapper<String, Node> nodeNamespace = new ReadOnlyMapWrapper<>(FXCollections.observableHashMap());

	private DataCheck.Callback validator;

	/**
	 * Field name to property. Controls bind to these same property objects, so replacing an entry
	 * cuts it off from controls bound earlier.
	 */
	private final ObservableMap<String, ReadOnlyObjectProperty<?>> data = FXCollections.observableHashMap();
	/**
	 * A live read-only view over data. It sees every later change, but callers cannot put or
	 * remove entries through it.
	 */
	private final ObservableMap<String, ReadOnlyObjectProperty<?>> dataUnmodifiable = FXCollections.unmodifiableObservableMap(data);

	/**
	 * Some enumerations for binding special types.
	 */
	public static enum FieldType {
		Currency, Integer, Decimal, String, AllCaps;
	}

	/**
	 * Create the form controller.
	 */
	public MapFormController() {
		// The condition is a lambda, so it reads validator each time it runs. A validator set
		// after construction is still seen.
		addFlowLifecycle(new FlowLifeCycle.ForValidator(this, () -> validator != null));
		// Replacing a key fires a change where both wasAdded and wasRemoved are true. Because
		// wasAdded is checked first, the new node is bound and nothing is thrown. Only a pure
		// removal throws.
		nodeNamespace.addListener((MapChangeListener.Change<? extends String, ? extends Node> change) -> {
			if (change.wasAdded()) {
				bind(change.getValueAdded());
			} else if (change.wasRemoved()) {
				throw new UnsupportedOperationException("Unbinding a node is not supported yet.");
			}
		});
	}

	/**
	 * Find the view in the name-space.
	 */
	@Override
	public Node getView() {
		Node n = nodeNamespace.get("root");
		if (n == null)
			throw new IllegalStateException("There is no node in then name space called 'root'");
		return n;
	}

	@Override
	public void addFlowLifecycle(FlowLifeCycle flowLifecycle) {
		// Combines the new lifecycle with the current one instead of replacing it. Use
		// setFlowLifecycle to replace.
		this.flowLifecycle = FlowLifeCycle.seq(this.flowLifecycle, flowLifecycle);
	}

	@Override
	public void setFlowLifecycle(FlowLifeCycle flowLifecycle) {
		if (flowLifecycle == null)
			throw new NullPointerException("flow Life cycle cannot be null");
		this.flowLifecycle = flowLifecycle;
	}

	/**
	 * Restore the state of the flowLifecycle from the view context.
	 */
	@Override
	public void restoreState(ViewContextBase context, boolean force) {
		flowLifecycle.restoreState(context, force);
	}

	@Override
	public boolean isSaveRequired() {
		return flowLifecycle.isSaveRequired();
	}

	/**
	 * Save the flowLifecycle state from the view to the view context.
	 */
	@Override
	public boolean saveState(ViewContextBase context) {
		return flowLifecycle.saveState(context);
	}

	/**
	 * @return true if any nodes have been set.
	 */
	public boolean isNameSpaceSet() {
		return nodeNamespace.get().size() != 0;
	}

	public Map<String, Node> getNodeNameSpace() {
		return nodeNamespace.get();
	}

	public ReadOnlyMapProperty<String, Node> nodesNamespaceProperty() {
		return nodeNamespace.getReadOnlyProperty();
	}

	/**
	 * @return an unmodifiable version of the data map.
	 */
	public ObservableMap<String, ReadOnlyObjectProperty<?>> getData() {
		return dataUnmodifiable;
	}

	/**
	 * A snapshot of the current values. Later changes to the fields do not show in the returned
	 * map, and null values are kept.
	 */
	public Map<String, Object> getDataMap() {
		Map<String, Object> map = new HashMap<>();
		for (Map.Entry<String, ReadOnlyObjectProperty<?>> entry : getData().entrySet()) {
			map.put(entry.getKey(), entry.getValue().getValue());
		}
		return map;
	}

	/**
	 * Validate the fields in the data table.
	 */
	@Override
	public boolean validate() {
		// With no validator, validation always passes. A DataCheckException is shown to the user
		// and gives false. Any other exception propagates.
		try {
			if (getValidator() != null) {
				DataCheck dc = DataCheck.withPropertyMap(getData());
				getValidator().check(dc);
			}
			return true;
		} catch (DataCheckException e) {
			FXErrors.exception("Data Check Error", e);
			return false;
		}
	}

	public final DataCheck.Callback getValidator() {
		return validator;
	}

	public final void setValidator(DataCheck.Callback validator) {
		this.validator = validator;
	}

	/**
	 * clear the all of the data values to null.
	 */
	public void clearData() {
		// Only writable properties are cleared. Values set with setReadOnlyValue keep their value.
		for (Map.Entry<String, ReadOnlyObjectProperty<?>> e : data.entrySet()) {
			if (e.getValue() instanceof Property) {
				((Property) e.getValue()).setValue(null);
			}
		}
	}

	public void setAutoComplete(final TextField field, AutoFill<String[]> autoFill) {
		AutoFillController<?> ac = new AutoFillController<>(autoFill);
		ac.bind(field);
		autoFill.installCommands(field);
	}

	public Set<String> getAllFieldNames() {
		// A live view of the field names, not a copy.
		return data.keySet();
	}

	public boolean fieldExists(String fieldName) {
		return data.containsKey(fieldName);
	}

	/**
	 * Get the value of the field called <code>fieldName</code>.
	 * @param <T> the type of the field
	 * @param fieldName the name of the field
	 * @throws IllegalArgumentException In there is no field called <code>fieldName</code>.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(String fieldName) {
		if (data.containsKey(fieldName)) {
			// Unchecked cast. If T is wrong, the ClassCastException shows up at the caller's
			// assignment, not here.
			ReadOnlyProperty<T> p = (ReadOnlyProperty<T>) data.get(fieldName);
			return p.getValue();
		}
		throw new IllegalArgumentException("No such field " + fieldName);
	}

	/**
	 * Get the value of the property called <code>fieldName</code>.
	 * @param <T> the type of the field
	 * @param fieldName the field name
	 * @param defaultValue default value of the property if not set.
	 * @return the value or the default if the value is not set.
	 * @throws IllegalArgumentException In there is no field called <code>fieldName</code>.
	 */
	public <T> T getValue(String fieldName, T defaultValue) {
		T value = getValue(fieldName);
		// A field holding null and a field never set both give defaultValue. A missing field still
		// throws.
		return value == null ? defaultValue : value;
	}

	/**
	 * Bind the <code>value</code> to the property <code>fieldName</code> by binding
	 * the value to a new property that replaces the existing one.
	 * @param <T> the type of the field
	 * @param fieldName the field name
	 * @param value value to use for this field.
	 */
	public <T> void bindValue(String fieldName, ObservableValue<T> value) {
		// Puts a new property under the name. Controls bound to the old property stay on it. The
		// new property is bound, so isReadOnly is true and controls bound later get a one-way
		// binding.
		SimpleObjectProperty<T> p = new SimpleObjectProperty<>();
		p.bind(value);
		data.put(fieldName, p);
	}

	/**
	 * Set a read only property value.
	 * 
	 * @param <T> the type of the field.
	 * @param fieldName the name of the field.
	 * @param value value to add to the field.
	 */
	public <T> void setReadOnlyValue(String fieldName, T value) {
		// The value is fixed when this is created and never fires a change. Controls bound to it
		// only ever show this value.
		ReadOnlyObjectPropertyBase<T> p = new ReadOnlyObjectPropertyBase<T>() {
			@Override
			public Object getBean() {
				return null;
			}

			@Override
			public String getName() {
				return fieldName;
			}

			@Override
			public T get() {
				return value;
			}
		};
		data.put(fieldName, p);
	}

	/**
	 * @param fieldName Name of the field to check.
	 * @return true if the field is read only, either a Property
	 * that is bound or a ReadOnlyProperty
	 */
	public boolean isReadOnly(String fieldName) {
		ReadOnlyObjectProperty p = (ReadOnlyObjectProperty) data.get(fieldName);
		// A missing field gives null here, which is not a Property, so an unknown name counts as
		// read-only.
		if (p instanceof Property) {
			return ((Property) p).isBound();
		}
		return true;
	}

	/**
	 * Set the value of a property called <code>fieldName</code> in the data store.
	 * @param <T> the type of the field
	 * @param fieldName the field name.
	 * @param value the value to set.
	 * @throws IllegalArgumentException If the field is read only {isReadOnly(fieldName)}.
	 */
	public <T> void setValue(String fieldName, T value) {
		// getDataProperty creates the field if it is missing, so setting an unknown name adds a
		// new writable field.
		ReadOnlyProperty<T> p = getDataProperty(fieldName);
		if (p instanceof Property) {
			Property<T> op = (Property<T>) p;
			op.setValue(value);
			return;
		}
		throw new IllegalArgumentException("Cannot set value on readonly property " + fieldName);
	}

	/**
	 * Sets the value and logs every later change of the field, for checking changes;
	 * use {@link #setValue(java.lang.String, java.lang.Object)} to save values in the map.
	 * @param <T> the type of the field
	 * @param fieldName the field name.
	 * @param value the value to set.
	 * @throws IllegalArgumentException If the field is read only {isReadOnly(fieldName)}.
	 */
	public <T> void setValueAndListen(String fieldName, T value) {
		ReadOnlyProperty<T> p = getDataProperty(fieldName);
		if (p instanceof Property) {
			Property<T> op = (Property<T>) p;
			// Each call adds one more listener, so calling this repeatedly logs every change
			// several times. The listener goes on before setValue, so this first set is logged too
			// if it changes the value.
			p.addListener((v, o, n) -> {
				MLogger.log(this).log(Level.SEVERE, "Value Changed {0}, {1} > {2}", new Object[]{fieldName, o, n});
				MLogger.log(this).log(Level.INFO, () -> MLogger.format(Thread.currentThread().getStackTrace()));
			});
			op.setValue(value);
			return;
		}
		throw new IllegalArgumentException("Cannot set value on readonly property " + fieldName);
	}

	/**
	 * Get the property called <code>fieldName</code> that may be or may not bound in the data set.
	 * @param <T> the type of the field
	 * @param fieldName the field name.
	 * @return the existing property, or a new unbound property if there is no field called <code>fieldName</code>
	 */
	@SuppressWarnings("unchecked")
	public <T> ReadOnlyObjectProperty<T> getDataProperty(String fieldName) {
		// The new property is stored so that later calls and bindings share the same object. The
		// field then also appears in getData().
		if (data.containsKey(fieldName)) {
			ReadOnlyObjectProperty<T> p = (ReadOnlyObjectProperty<T>) data.get(fieldName);
			return p;
		}
		SimpleObjectProperty<T> prop = new SimpleObjectProperty<>();
		data.put(fieldName, prop);
		return prop;
	}

	/**
	 * Triggers an update of the ComboBox by resetting its value, so that
	 * the correct value is shown after the underlying data has been changed.
	 * A bound ComboBox is unbound and bound again.
	 *
	 * @param <T> The type of the ComboBox components.
	 * @param comboBox The combo box to update.
	 */
	public <T> void updateComboBox(ComboBox<T> comboBox) {
		// Setting the same value again fires no change. Going through null forces the ComboBox to
		// redisplay. A one-way bound value must be unbound first, because JavaFX rejects set on a
		// bound property. bind(Node) then rebinds it using the node's "binding" entry.
		if (comboBox.valueProperty().isBound()) {
			T v = comboBox.getValue();
			comboBox.valueProperty().unbind();
			comboBox.setValue(null);
			comboBox.setValue(v);
			bind(comboBox);
		} else {
			// A bidirectionally bound ComboBox does not report isBound(), so it takes this path.
			// The data field briefly holds null and then v again.
			T v = comboBox.getValue();
			comboBox.setValue(null);
			comboBox.setValue(v);
		}
	}

	/**
	 * Binds the control property to the data, bidirectionally if the data is an unbound Property.
	 * @return true if the binding is bidirectional.
	 */
	protected <T> boolean bind(ReadOnlyProperty<T> data, Property<T> controlProperty) {
		// Bound data means the control follows it one way and cannot push edits back. An unbound
		// Property gets a two-way binding. Any other read-only value is followed one way.
		if (data instanceof Property) {
			if (((Property<T>) data).isBound()) {
				controlProperty.bind((Property<T>) data);
				return false;
			}
			((Property<T>) controlProperty).setValue(data.getValue());
			controlProperty.bindBidirectional((Property<T>) data);
			return true;
		}
		controlProperty.bind(data);
		return false;
	}

	protected void bindTextField(String name, TextField tf) {
		try {
			FieldType type = getFieldType(tf);
			MLogger.log(this).log(Level.FINEST, "Binding column {0} to {1} ", new Object[]{name, type});
			switch (type) {
				case Currency: {
					TextFormatter<BigDecimal> formatter = new TextFormatter<>(new CurrencyConverter(MCurrency.getDefaultCurrency(), 11, 2), null, Filters.numeric());
					ReadOnlyProperty<BigDecimal> data = getDataProperty(name);
					// The formatter's value, not the text, is bound, so the field holds the parsed
					// BigDecimal. The numeric cases do not use the return value and leave
					// editability unchanged.
					bind(data, formatter.valueProperty());
					tf.setTextFormatter(formatter);
					break;
				}
				case Integer: {
					TextFormatter<Integer> formatter = new TextFormatter<>(new IntegerConverter(), null, Filters.numeric());
					ReadOnlyProperty<Integer> data = getDataProperty(name);
					bind(data, formatter.valueProperty());
					tf.setTextFormatter(formatter);
					break;
				}
				case Decimal: {
					TextFormatter<BigDecimal> formatter = new TextFormatter<>(new BigDecimalConverter(11, 3), null, Filters.numeric());
					ReadOnlyProperty<BigDecimal> data = getDataProperty(name);
					bind(data, formatter.valueProperty());
					tf.setTextFormatter(formatter);
					break;
				}
				case AllCaps: {
					// A filter-only formatter, so the field holds the text itself rather than a
					// converted value.
					TextFormatter<String> formatter = new TextFormatter<>(null, null, Filters.toUpperCase());
					tf.setTextFormatter(formatter);
					ReadOnlyProperty<String> data = getDataProperty(name);
					bind(data, tf.textProperty());
					break;
				}
				default: {
					boolean bidirectional;
					// A formatter already on the field from the FXML is kept. With a value
					// converter the field binds to the parsed value; without one it binds to the
					// text.
					if (tf.getTextFormatter() != null) {
						TextFormatter<Object> formatter = (TextFormatter<Object>) tf.getTextFormatter();
						if (formatter.getValueConverter() == null) {
							ReadOnlyProperty<String> data = getDataProperty(name);
							bidirectional = bind(data, tf.textProperty());
						} else {
							ReadOnlyProperty<Object> data = getDataProperty(name);
							bidirectional = bind(data, formatter.valueProperty());
						}
						tf.setTextFormatter(formatter);
					} else {
						ReadOnlyProperty<String> data = getDataProperty(name);
						bidirectional = bind(data, tf.textProperty());
					}
					// Only this branch makes a read-only field non-editable.
					tf.setEditable(bidirectional);
					break;
				}
			}
		} catch (Throwable e) {
			// Wraps any failure so the message names the field being bound.
			throw new RuntimeException("While binding field " + name, e);
		}
	}

	@Override
	public void register(Map<String, ?> namespace) {
		for (Map.Entry<String, ?> e : namespace.entrySet()) {
			// Only Node values are taken; other namespace entries are skipped.
			if (e.getValue() instanceof Node) {
				Node n = (Node) e.getValue();
				// Must come before put. Putting the node triggers bind, which reads the "binding"
				// and "field_type" entries this sets.
				configureByConvention(e.getKey(), n);
				nodeNamespace.put(e.getKey(), n);
			}
		}
	}

	/**
	 * Bind an incoming node to the data table.
	 *
	 * @param n the node to bind.
	 * @throws IllegalArgumentException if the node type is not supported for binding.
	 */
	@SuppressWarnings("unchecked")
	protected void bind(Node n) {
		if (isFieldSet(n)) {
			String fieldName = MapFormController.getField(n);
			// configureByConvention stores names with a leading "#", so the stored field name has
			// it removed.
			if (fieldName.startsWith("#")) {
				fieldName = fieldName.substring(1);
			}
			if (n instanceof Label) {
				Label l = (Label) n;
				ReadOnlyProperty<String> data = getDataProperty(fieldName);
				bind(data, l.textProperty());
			} else if (n instanceof TextField) {
				bindTextField(fieldName, (TextField) n);
			} else if (n instanceof TextArea) {
				TextArea ta = (TextArea) n;
				ReadOnlyProperty<String> data = getDataProperty(fieldName);
				boolean bidirectional = bind(data, ta.textProperty());
				// Read-only data disables the control unless disable is already bound elsewhere.
				// Labels are never disabled.
				if (!ta.disableProperty().isBound()) {
					ta.setDisable(!bidirectional);
				}
			} else if (n instanceof DatePicker) {
				DatePicker cb = FxHacks.fixDatePicker((DatePicker) n);
				ReadOnlyProperty<LocalDate> data = getDataProperty(fieldName);
				boolean bidirectional = bind(data, cb.valueProperty());
				if (!cb.disableProperty().isBound()) {
					cb.setDisable(!bidirectional);
				}
			} else if (n instanceof CheckBox) {
				CheckBox cb = (CheckBox) n;
				ReadOnlyProperty<Boolean> data = getDataProperty(fieldName);
				// The checkbox cannot show null. An empty writable field is set to false before
				// binding so the data and the box start out agreeing.
				if (data.getValue() == null && data instanceof Property) {
					((Property<Boolean>) data).setValue(false);
				}
				boolean bidirectional = bind(data, cb.selectedProperty());
				if (!cb.disableProperty().isBound()) {
					cb.setDisable(!bidirectional);
				}
			} else if (n instanceof ComboBox) {
				ComboBox<String> cb = (ComboBox<String>) n;
				ReadOnlyProperty<String> data = getDataProperty(fieldName);
				boolean bidirectional = bind(data, cb.valueProperty());
				if (!cb.disableProperty().isBound()) {
					cb.setDisable(!bidirectional);
				}
			} else if (n instanceof ChoiceBox) {
				ChoiceBox<String> cb = (ChoiceBox<String>) n;
				ReadOnlyProperty<String> data = getDataProperty(fieldName);
				boolean bidirectional = bind(data, cb.valueProperty());
				if (!cb.disableProperty().isBound()) {
					cb.setDisable(!bidirectional);
				}
			} else if (n instanceof DirectoryField) {
				DirectoryField cb = (DirectoryField) n;
				ReadOnlyProperty<File> data = getDataProperty(fieldName);
				boolean bidirectional = bind(data, cb.fileProperty());
				if (!cb.disableProperty().isBound()) {
					cb.setDisable(!bidirectional);
				}
			} else {
				throw new IllegalArgumentException("Component " + n.getClass() + " not supported for binding.");
			}
		}
	}

	/**
	 * Use these values on the naming conventions for the namespaces.
	 *
	 * @param fxid the fx:id of the node.
	 * @param value the node to configure.
	 */
	public static void configureByConvention(String fxid, Node value) {
		// An explicit binding is never overwritten. The type suffix applies whatever the prefix
		// and replaces any type set earlier. For example, fx:id "field_price_c" binds to field
		// "price_c" as Currency, because the suffix stays in the field name.
		if (fxid.startsWith("field_") && !isFieldSet(value)) {
			MapFormController.setField(value, "#" + fxid.substring(6));
		}
		if (fxid.endsWith("_c")) {
			setFieldType(value, FieldType.Currency);
		} else if (fxid.endsWith("_i")) {
			setFieldType(value, FieldType.Integer);
		} else if (fxid.endsWith("_d")) {
			setFieldType(value, FieldType.Decimal);
		}
	}

	/**
	 * @param o Node to check.
	 * @return true if a field to bind to has been set on o.
	 */
	public static boolean isFieldSet(Node o) {
		// Nodes without this entry are ignored by bind(Node), so nodes that only handle layout
		// need no handling.
		return o.getProperties().containsKey("binding");
	}

	/**
	 * Set the data field that the node o will be bound to.
	 * @param o The node to bind.
	 * @param fieldname The name of the field to bind.
	 */
	public static void setField(Node o, String fieldname) {
		o.getProperties().put("binding", fieldname);
	}

	/**
	 * @param o Get the field name from the Node o.
	 * @return Returns the string that was set as the field.
	 */
	public static String getField(Node o) {
		return (String) o.getProperties().get("binding");
	}

	/**
	 * @param o Node to set field type on.
	 * @param type The type of the field.
	 */
	public static void setFieldType(Node o, FieldType type) {
		o.getProperties().put("field_type", type);
	}

	/**
	 * @param o Node to get field type of.
	 * @return The field type.
	 */
	public static FieldType getFieldType(Node o) {
		// No entry means String. The type may be an enum or its name as a String, as FXML would
		// store it. An unknown name makes valueOf throw IllegalArgumentException.
		Object type = o.getProperties().get("field_type");
		if (type == null) {
			return FieldType.String;
		}
		if (type instanceof FieldType) {
			return (FieldType) type;
		}
		return FieldType.valueOf((String) type);
	}

	/**
	 * In this method the controller that is passed in must also implement the Validator "validate" method.
	 * If the controller does not implement the validator then the validation will always pass with
	 * the values contained in the map.
	 *
	 * @param owner The owner Stage or Window.
	 * @param title The title for the dialog.
	 * @param node The Node in the center of the dialog.
	 * @param controller Controller of the dialog. The dialog assumes that the node field is bound to the
	 * the controller, this is to support validation of the result.
	 * @param extraActions Extra actions and their button types that may occur on the dialog.
	 * @return The ButtonType that closed the dialog.
	 */
	public static ButtonType showDialog(Object owner, String title, Node node, Object controller, ButtonType... extraActions) {
		MDialogs dlg = MDialogs.create(owner, title);
		dlg.okCancel();
		dlg.addActions(extraActions);
		if (controller instanceof Validator) {
			Button okButton = (Button) dlg.lookupButton(ButtonType.OK);
			okButton.setDefaultButton(false);
			// Consuming the action stops the dialog closing on its own. It closes with OK only
			// when validate() passes, so an invalid form stays open.
			okButton.addEventFilter(ActionEvent.ACTION, (event) -> {
				event.consume();
				boolean valid = ((Validator) controller).validate();
				if (valid) {
					dlg.close(ButtonType.OK);
				}
			});
		}
		for (ButtonType t : extraActions) {
			Button okButton = (Button) dlg.lookupButton(t);
			// Extra buttons also validate before closing when the controller is a Validator, and
			// otherwise close at once.
			okButton.addEventFilter(ActionEvent.ACTION, (event) -> {
				event.consume();
				boolean valid = !(controller instanceof Validator) || ((Validator) controller).validate();
				if (valid) {
					dlg.close(t);
				}
			});
		}
		dlg.content(node);
		Optional<ButtonType> result = dlg.show();
		// Closing the dialog without a button, for example from the window, counts as CANCEL.
		return result.orElse(ButtonType.CANCEL);
	}

	/**
	 * @param owner The owner Stage or Window.
	 * @param title The title for the dialog.
	 * @param content The Node in the center of the dialog.
	 * @param controller Controller of the dialog.
	 * @return True if OK button was pressed.
	 */
	public static boolean dialog(Object owner, String title, Node content, Object controller) {
		ButtonType t = showDialog(owner, title, content, controller);
		// An identity check against ButtonType.OK. Other OK_DONE buttons give false here; use isOk
		// for those.
		return t == ButtonType.OK;
	}

	/**
	 * Check the button is the OK_DONE Button data.
	 *
	 * @param a the button type to check.
	 * @return true if the ButtonData is ButtonData.OK_DONE.
	 */
	public static boolean isOk(ButtonType a) {
		return a.getButtonData() == ButtonBar.ButtonData.OK_DONE;
	}

	/**
	 * Check the button is the Cancel Button data.
	 *
	 * @param a the button type to check.
	 * @return true if the ButtonData is ButtonData.CANCEL_CLOSE.
	 */
	public static boolean isCancel(ButtonType a) {
		return a.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE;
	}
}
