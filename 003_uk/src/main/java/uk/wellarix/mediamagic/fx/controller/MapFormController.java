/*
 * Binds FXML form controls to a map of named observable values, so a form can be read, written and
 * validated by field name. register applies the fx:id naming conventions to each node and puts it
 * in nodeNamespace. A listener on that map then binds each added node to the data property named
 * by its "binding" node property, creating the property on first use. validate passes the values
 * to the optional DataCheck.Callback. Lifecycle calls go to a chain built with FlowLifeCycle.seq.
 * Static helpers show dialogs that close on OK or on an extra button only after validation passes.
 */
package uk.wellarix.mediamagic.fx.controller;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.beans.binding.Bindings;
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

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.DataCheckException;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.debug.MLogger;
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

public class MapFormController extends ControllerCommandBase
		implements FxmlNamespaceAware, Validator, FlowLifeCycle {
	private final static Logger log = MLogger.log(FieldType.class);


	protected FlowLifeCycle flowLifecycle;

	@SuppressWarnings("javadoc")
	public MapFormController() {
		// Installs the validator lifecycle as the first link of the chain. The lambda reads the
		// validator field each time it runs, so a validator set later through setValidator is
		// still seen. Field initializers such as nodeNamespace run before this constructor body,
		// even though they appear further down.
		addFlowLifecycle(new FlowLifeCycle.ForValidator(this, () -> validator != null
		));

		// Binding happens here rather than in register, so every node put into the namespace,
		// however it arrives, is bound once. A removal or replacement has no unbinding path and
		// throws.
		nodeNamespace.addListener((MapChangeListener.Change<? extends String, ? extends Node> change) -> {
			if (change.wasAdded()) {
				bind(change.getValueAdded());
			} else if (change.wasRemoved()) {
				throw new UnsupportedOperationException("Unbinding a node is not supported yet.");
			}
		});

		// The view follows whatever node is registered under the key "root", and is null until
		// that entry exists.
		bindView(Bindings.valueAt(nodeNamespace, "root"));
	}

	@Override
	public void addFlowLifecycle(FlowLifeCycle flowLifecycle) {
		// Each added lifecycle is chained after those already installed, so restoreState and
		// saveState reach all of them in the order they were added.
		this.flowLifecycle = FlowLifeCycle.seq(this.flowLifecycle, flowLifecycle);
	}

	@Override
	public void setFlowLifecycle(FlowLifeCycle flowLifecycle) {
		// Replaces the whole chain, including the validator lifecycle added by the constructor.
		if (flowLifecycle == null) {
			throw new NullPointerException("flow Life cycle cannot be null");
		}
		this.flowLifecycle = flowLifecycle;
	}

	@Override
	public void restoreState(ViewContextBase context, boolean isFirstEntry) {
		flowLifecycle.restoreState(context, isFirstEntry);
	}

	@Override
	public boolean isSaveRequired() {
		return flowLifecycle.isSaveRequired();
	}

	@Override
	public boolean saveState(ViewContextBase context) {
		return flowLifecycle.saveState(context);
	}

	private ReadOnlyMapWrapper<String, Node> nodeNamespace = new ReadOnlyMapWrapper<>(FXCollections.observableHashMap());
	private DataCheck.Callback validator;
	/**
	 * One property per field name. Writable entries are SimpleObjectProperty instances created by
	 * getDataProperty, bound ones come from bindValue, and constant read-only ones come from
	 * setReadOnlyValue.
	 */
	private final ObservableMap<String, ReadOnlyObjectProperty<?>> data = FXCollections.observableHashMap();
	/**
	 * Callers cannot add or remove fields through this view, but they can still set values on the
	 * writable properties it holds.
	 */
	private final ObservableMap<String, ReadOnlyObjectProperty<?>> dataUnmodifiable = FXCollections.unmodifiableObservableMap(data);

	public boolean isNameSpaceSet() {
		return nodeNamespace.get().size() != 0;
	}

	public Map<String, Node> getNodeNameSpace() {
		return nodeNamespace.get();
	}

	public ReadOnlyMapProperty<String, Node> nodesNamespaceProperty() {
		return nodeNamespace.getReadOnlyProperty();
	}

	public ObservableMap<String, ReadOnlyObjectProperty<?>> getData() {
		return dataUnmodifiable;
	}

	/**
	 * Takes a snapshot of the current values in a new HashMap, so later edits in the form are not
	 * reflected in the returned map.
	 */
	public Map<String, Object> getDataMap() {
		final Map<String, Object> map = new HashMap<>();
		for (final Map.Entry<String, ReadOnlyObjectProperty<?>> v : getData().entrySet()) {
			map.put(v.getKey(), v.getValue().getValue());
		}
		return map;
	}

	@Override
	public boolean validate() {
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
	 * Chooses the TextFormatter that bindTextField installs. Numeric types make the data property
	 * hold parsed numbers instead of text.
	 */
	public enum FieldType {
		Currency, Integer, Decimal, String, AllCaps
	}

	/**
	 * Only writable, unbound properties are cleared. A property that is bidirectionally bound to a
	 * control does not report isBound, so its control is cleared too. Bound and constant fields
	 * keep their values.
	 */
	public void clearData() {
		for (final Map.Entry<String, ReadOnlyObjectProperty<?>> e : data.entrySet()) {
			if (e.getValue() instanceof Property && !((Property) e.getValue()).isBound()) {
				((Property) e.getValue()).setValue(null);
			}
		}
	}

	public void setAutoComplete(TextField field, AutoFill<String[]> autoFill) {
		AutoFillController<?> ac = new AutoFillController<>(autoFill);
		ac.bind(field);
		autoFill.installCommands(field);
	}


	public Set<String> getAllFieldNames() {
		return data.keySet();
	}

	public boolean fieldExists(String fieldName) {
		return data.containsKey(fieldName);
	}

	/**
	 * Unknown names throw, unlike getDataProperty, which creates the field. The cast to T is not
	 * checked, so a type mismatch shows up as a ClassCastException at the caller.
	 */
	public <T> T getValue(String fieldName) {
		if (data.containsKey(fieldName)) {
			final ReadOnlyProperty<T> p = (ReadOnlyProperty<T>) data.get(fieldName);
			return p.getValue();
		}
		throw new IllegalArgumentException("No such field " + fieldName);
	}

	/**
	 * The default applies only when the stored value is null; an unknown field still throws.
	 */
	public <T> T getValue(String fieldName, T defaultValue) {
		final T value = getValue(fieldName);
		return value == null ? defaultValue : value;
	}

	/**
	 * Replaces any earlier entry. Controls already bound to the old property stay on it, and
	 * controls bound afterwards get a one-way binding because isReadOnly reports true.
	 */
	public <T> void bindValue(String fieldName, ObservableValue<T> value) {
		final SimpleObjectProperty<T> p = new SimpleObjectProperty<>();
		p.bind(value);
		data.put(fieldName, p);
	}

	/**
	 * The property is not a Property, so setValue rejects it, clearData skips it and controls are
	 * bound to it one way. Its value never changes, so it never fires change events.
	 */
	public <T> void setReadOnlyValue(String fieldName, T value) {
		final ReadOnlyObjectPropertyBase<T> p = new ReadOnlyObjectPropertyBase<T>() {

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
	 * Also returns true for a name that has no entry, because data.get returns null and null fails
	 * the instanceof test.
	 */
	public boolean isReadOnly(String fieldName) {
		final ReadOnlyObjectProperty<?> p = data.get(fieldName);
		if (p instanceof Property) {
			return ((Property<?>) p).isBound();
		}
		return true;
	}

	public <T> void setValue(String fieldName, T value) {
		// Creates the field if it is missing. Setting a property that is bound one way makes
		// JavaFX throw a RuntimeException.
		final ReadOnlyProperty<T> p = getDataProperty(fieldName);
		if (p instanceof Property) {
			final Property<T> op = (Property<T>) p;
			op.setValue(value);
		} else {
			throw new IllegalArgumentException("Cannot set value on readonly property " + fieldName);
		}
	}

	public <T> void setValueAndListen(String fieldName, T value) {
		final ReadOnlyProperty<T> p = getDataProperty(fieldName);
		if (p instanceof Property) {
			final Property<T> op = (Property<T>) p;
			// The listener is added before the set, so this change and every later one is logged.
			// Each call adds one more listener.
			p.addListener((v, o, n) -> {
				log.error("Value Changed {0}, {1} > {2}", fieldName, o, n);
				if (log.isInfoEnabled()) {
					log.info(MLogger.format(Thread.currentThread().getStackTrace()));
				}

			});
			op.setValue(value);
		} else {
			throw new IllegalArgumentException("Cannot set value on readonly property " + fieldName);
		}
	}

	/**
	 * Fields are created lazily as writable properties, so a control can bind to a name before any
	 * value is stored. The cast to T is unchecked.
	 */
	public <T> ReadOnlyObjectProperty<T> getDataProperty(String fieldName) {
		if (data.containsKey(fieldName)) {
			return (ReadOnlyObjectProperty<T>) data.get(fieldName);
		} else {
			final SimpleObjectProperty<T> prop = new SimpleObjectProperty<>();
			data.put(fieldName, prop);
			return prop;
		}
	}

	/**
	 * Setting null and then the old value forces a change event so the combo box shows the value
	 * again. A one-way bound value cannot be set, so it is unbound first and rebound through
	 * bind(Node). When the binding is bidirectional, the temporary null also passes through the
	 * data property.
	 */
	public <T> void updateComboBox(ComboBox<T> comboBox) {
		if (comboBox.valueProperty().isBound()) {
			final T v = comboBox.getValue();
			comboBox.valueProperty().unbind();
			comboBox.setValue(null);
			comboBox.setValue(v);
			bind(comboBox);
		} else {
			final T v = comboBox.getValue();
			comboBox.setValue(null);
			comboBox.setValue(v);
		}
	}

	/**
	 * Returns whether the control may edit the data. A bound or read-only source gets a one-way
	 * binding (false). A writable source first pushes its value into the control, then is linked
	 * both ways (true).
	 */
	protected <T> boolean bind(final ReadOnlyProperty<T> data, Property<T> controlProperty) {
		if (data instanceof Property) {
			if (((Property<T>) data).isBound()) {
				controlProperty.bind((Property<T>) data);
				return false; // control is read-only
			} else {
				controlProperty.setValue(data.getValue());
				controlProperty.bindBidirectional((Property<T>) data);
				return true;
			}
		} else {
			controlProperty.bind(data);
			return false;
		}
	}

	/**
	 * Any failure is wrapped with the field name so a broken form points at its field.
	 */
	protected void bindTextField(String name, TextField tf) {
		try {

			final FieldType type = getFieldType(tf);
			log.trace("Binding column {0} to {1} ", name, type);
			switch (type) {
				case Currency: {
					// The formatter starts with a null value; the binding then fills it from the
					// data. As a result, the data property for this field holds a BigDecimal, not
					// text.
					final TextFormatter<BigDecimal> formatter = new TextFormatter<>(
							new CurrencyConverter(MCurrency.getDefaultCurrency(), 11, 2),
							null,
							Filters.numeric());
					final ReadOnlyProperty<BigDecimal> data = getDataProperty(name);
					bind(data, formatter.valueProperty());
					tf.setTextFormatter(formatter);

				}
				break;
				case Integer: {
					final TextFormatter<Integer> formatter = new TextFormatter<>(
							new IntegerConverter(),
							null, //start
							Filters.numeric());
					final ReadOnlyProperty<Integer> data = getDataProperty(name);
					bind(data, formatter.valueProperty());
					tf.setTextFormatter(formatter);
					break;
				}
				case Decimal: {
					final TextFormatter<BigDecimal> formatter = new TextFormatter<>(
							new BigDecimalConverter(11, 3),
							null, //start
							Filters.numeric());
					final ReadOnlyProperty<BigDecimal> data = getDataProperty(name);
					bind(data, formatter.valueProperty());
					tf.setTextFormatter(formatter);

					break;
				}
				case AllCaps: {
					// No converter, so the formatter only upper-cases input. The data is bound to
					// the raw text, not to the formatter value.
					final TextFormatter<BigDecimal> formatter = new TextFormatter<>(
							null,
							null, //start
							Filters.toUpperCase());
					tf.setTextFormatter(formatter);
					final ReadOnlyProperty<String> data = getDataProperty(name);
					bind(data, tf.textProperty());
					break;
				}
				case String:
				default: {
					boolean bidirectional;
					// A formatter set in FXML is kept. If it has a converter, the data holds the
					// converted values; otherwise it holds the text.
					if (tf.getTextFormatter() != null) {
						final TextFormatter<Object> formatter = (TextFormatter<Object>) tf.getTextFormatter();
						if (formatter.getValueConverter() == null) {
							final ReadOnlyProperty<String> data = getDataProperty(name);
							bidirectional = bind(data, tf.textProperty());
						} else {
							final ReadOnlyProperty<Object> data = getDataProperty(name);
							bidirectional = bind(data, formatter.valueProperty());
						}
						tf.setTextFormatter(formatter);
					} else {
						final ReadOnlyProperty<String> data = getDataProperty(name);
						bidirectional = bind(data, tf.textProperty());
					}
					// Only this branch ties editability to the binding result; the numeric and
					// AllCaps branches leave editable unchanged.
					tf.setEditable(bidirectional);
					break;

				}

			}
		} catch (final Throwable e) {
			throw new RuntimeException("While binding field " + name, e);
		}

	}

	@Override
	public void register(Map<String, ?> namespace) {
		for (Map.Entry<String, ?> e : namespace.entrySet()) {
			if (e.getValue() instanceof Node) {
				Node n = (Node) e.getValue();
				configureByConvention(e.getKey(), n);
				nodeNamespace.put(e.getKey(), n);
			}
		}
	}

	/**
	 * Nodes without a "binding" property are skipped. A leading "#" is stripped, so "#title" binds
	 * to field "title". Each control is disabled when the binding turns out to be one-way, unless
	 * its disable property is already bound. Labels are never disabled.
	 */
	protected void bind(Node n) {
		if (isFieldSet(n)) {
			String fieldName = getField(n);
			if (fieldName.startsWith("#")) {
				fieldName = fieldName.substring(1);
			}
			if (n instanceof Label) {
				Label l = (Label) n;
				final ReadOnlyProperty<String> data = getDataProperty(fieldName);
				bind(data, l.textProperty());
			} else if (n instanceof TextField) {
				bindTextField(fieldName, (TextField) n);
			} else if (n instanceof TextArea) {
				TextArea ta = (TextArea) n;
				final ReadOnlyProperty<String> data = getDataProperty(fieldName);
				boolean bidirectional = bind(data, ta.textProperty());
				if (!ta.disableProperty().isBound()) {
					ta.setDisable(!bidirectional);
				}
			} else if (n instanceof DatePicker) {
				DatePicker cb = FxHacks.fixDatePicker((DatePicker) n);
				final ReadOnlyProperty<LocalDate> data = getDataProperty(fieldName);
				boolean bidirectional = bind(data, cb.valueProperty());
				if (!cb.disableProperty().isBound()) {
					cb.setDisable(!bidirectional);
				}
			} else if (n instanceof CheckBox) {
				CheckBox cb = (CheckBox) n;
				final ReadOnlyProperty<Boolean> data = getDataProperty(fieldName);
				// A missing value in a writable field is set to false first, so the check box and
				// the data start out agreeing.
				if (data.getValue() == null) {
					if (data instanceof Property) {
						((Property<Boolean>) data).setValue(false);
					}
				}
				boolean bidirectional = bind(data, cb.selectedProperty());
				if (!cb.disableProperty().isBound()) {
					cb.setDisable(!bidirectional);
				}
			} else if (n instanceof ComboBox) {
				ComboBox<String> cb = (ComboBox<String>) n;
				final ReadOnlyProperty<String> data = getDataProperty(fieldName);
				boolean bidirectional = bind(data, cb.valueProperty());
				if (!cb.disableProperty().isBound()) {
					cb.setDisable(!bidirectional);
				}
			} else if (n instanceof ChoiceBox) {
				ChoiceBox<String> cb = (ChoiceBox<String>) n;
				final ReadOnlyProperty<String> data = getDataProperty(fieldName);
				boolean bidirectional = bind(data, cb.valueProperty());
				if (!cb.disableProperty().isBound()) {
					cb.setDisable(!bidirectional);
				}

			} else if (n instanceof DirectoryField) {
				DirectoryField cb = (DirectoryField) n;
				final ReadOnlyProperty<File> data = getDataProperty(fieldName);
				boolean bidirectional = bind(data, cb.fileProperty());
				if (!cb.disableProperty().isBound()) {
					cb.setDisable(!bidirectional);
				}
			} else {
				// The exception is thrown from inside the namespace listener, so an unsupported
				// control fails during register.
				throw new IllegalArgumentException("Component " + n.getClass() + " not supported for binding.");
			}
		}
	}

	/**
	 * Example: fx:id "field_price_c" gives binding "#price_c", so the field name keeps its suffix,
	 * and type Currency. A binding already set in FXML is not overwritten. The suffix rules apply
	 * even without the "field_" prefix and replace any earlier type.
	 */
	public static void configureByConvention(String fxid, Node n) {
		if (fxid.startsWith("field_") &&
				!isFieldSet(n)) {
			setField(n, "#" + fxid.substring(6));
		}

		if (fxid.endsWith("_c")) {
			setFieldType(n, MapFormController.FieldType.Currency);
		} else if (fxid.endsWith("_i")) {
			setFieldType(n, MapFormController.FieldType.Integer);
		} else if (fxid.endsWith("_d")) {
			setFieldType(n, MapFormController.FieldType.Decimal);
		}

	}
	// Convenience methods

	public static boolean isFieldSet(Node o) {
		return o.getProperties().containsKey("binding");
	}

	public static void setField(Node o, String fieldname) {
		o.getProperties().put("binding", fieldname);
	}

	public static String getField(Node o) {
		return (String) o.getProperties().get("binding");
	}

	public static void setFieldType(Node o, FieldType type) {
		o.getProperties().put("field_type", type);
	}

	/**
	 * If no type is set, the field is treated as String. A String value, such as one set from
	 * FXML, is resolved by enum name. An unknown name makes valueOf throw, and any other object
	 * type fails the cast.
	 */
	public static FieldType getFieldType(Node o) {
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
	 * When the controller is a Validator, the OK button's action is consumed and the dialog closes
	 * only once validate passes; invalid input keeps it open. Extra buttons are handled the same
	 * way. A dialog closed without a result counts as CANCEL.
	 */
	public static ButtonType showDialog(Object owner, String title, Node node, Object controller, ButtonType... extraActions) {
		MDialogs dlg = MDialogs.create(owner, title);
		dlg.okCancel();
		dlg.addActions(extraActions);
		if (controller instanceof Validator) {

			Button okButton = (Button) dlg.lookupButton(ButtonType.OK);
			okButton.setDefaultButton(false);
			okButton.addEventFilter(ActionEvent.ACTION, event -> {
				event.consume();
				boolean valid = ((Validator) controller).validate();
				if (valid) {
					dlg.close(ButtonType.OK);
				}
			});
		}

		for (ButtonType t : extraActions) {
			Button okButton = (Button) dlg.lookupButton(t);

			okButton.addEventFilter(ActionEvent.ACTION, event -> {
				event.consume();
				// controllers that are not validators accept every action
				boolean valid = !(controller instanceof Validator) || ((Validator) controller).validate();
				if (valid) {
					dlg.close(t);
				}
			});
		}

		dlg.content(node);
		Optional<ButtonType> result = dlg.show();
		return result.orElse(ButtonType.CANCEL);
	}

	public static boolean dialog(Object owner, String title, Node content, Object controller) {

		// Compares identity with ButtonType.OK, so closing through an extra action returns false.
		ButtonType t = showDialog(owner, title, content, controller);

		return t == ButtonType.OK;
	}

	public static boolean isOk(ButtonType a) {
		// Compares button data, so any button typed OK_DONE counts, not only ButtonType.OK.
		return a.getButtonData() == ButtonBar.ButtonData.OK_DONE;
	}

	public static boolean isCancel(ButtonType a) {
		return a.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE;
	}


}
