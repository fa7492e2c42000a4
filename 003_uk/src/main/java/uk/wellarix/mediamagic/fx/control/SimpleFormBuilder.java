/*
 * Builds a form as a GridPane through chained calls: row() or doubleRow() opens a Row at the
 * current grid row, the Row's methods place labels and controls left to right and adjust the node
 * added last, and Row.end() closes the row and returns the form. Named controls are recorded in an
 * observable namespace map, which bindController hands to a controller that can take it. A
 * sub-form made by sub() sits inside a TitledPane row. Its namespace entries are copied into the
 * parent's and kept in step by a listener, so the root's map ends up holding the names from every
 * nested form. Names must therefore be unique across the whole tree, since a clash throws
 * IllegalStateException.
 */
package uk.wellarix.mediamagic.fx.control;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.WeakMapChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.FXUtils;
import uk.wellarix.mediamagic.fx.FxHacks;
import uk.wellarix.mediamagic.fx.binding.AutoFill;
import uk.wellarix.mediamagic.fx.binding.AutoFillController;
import uk.wellarix.mediamagic.fx.controller.MapFormController;
import uk.wellarix.mediamagic.fx.converters.EnumConverter;
import uk.wellarix.mediamagic.fx.converters.Filters;
import uk.wellarix.mediamagic.fx.helpers.ComboBoxes;

public class SimpleFormBuilder extends GridPane {
	private final static Logger log = MLogger.log(SimpleFormBuilder.class);

	/**
	 * Grid row the next Row will start on; each endRow call advances it by one, so a double row
	 * consumes two.
	 */
	int rowIndex = 0;
	/**
	 * Highest column index reached by a row closed through end(RowConstraints); endRow pads the
	 * column constraints until there are maxColumnIndex + 1 of them.
	 */
	int maxColumnIndex = 0;
	/**
	 * Field name to control map, handed to controllers and merged upward into parent forms.
	 */
	ObservableMap<String, Node> namespace = FXCollections.observableHashMap();
	/**
	 * Held in a field so the weak wrapper's target stays reachable as long as this form is; a
	 * child's map references only the weak wrapper and so does not keep this form alive.
	 */
	MapChangeListener<String, Node> childListner = this::onChildMapChanged;
	WeakMapChangeListener<String, Node> weakChildListener = new WeakMapChangeListener<>(childListner);
	/**
	 * Form that created this one through sub(), or null for a root form.
	 */
	private final SimpleFormBuilder parentForm;

	public SimpleFormBuilder() {
		this(null);
	}

	/**
	 * An empty form
	 */
	protected SimpleFormBuilder(SimpleFormBuilder parent) {
		getStyleClass().add("form");
		// Only a root form registers itself as "root"; a sub-form carrying the same key would
		// collide with the root's entry when its namespace is merged upward and throw.
		if (parent == null) {
			namespace.put("root", this);
		}
		this.parentForm = parent;
	}

	/**
	 * Returns to the enclosing form after filling a sub-form; a root form returns null, which ends
	 * the chain.
	 */
	public SimpleFormBuilder end() {
		return parentForm;
	}

	public ObservableMap<String, Node> getNamespace() {
		return namespace;
	}

	public SimpleFormBuilder sub(String title) {

		SimpleFormBuilder sub = new SimpleFormBuilder(this);
		// The child starts with an empty namespace, so binding now copies nothing and only
		// installs the listener that forwards fields added to it later.
		bindSubForm(sub);
		// The TitledPane row spans all remaining columns; colSpan(Integer.MAX_VALUE) leaves the
		// column counter alone.
		row()
				.fieldNode(new TitledPane(title, sub))
				.colSpan(Integer.MAX_VALUE)
				.end();
		// Returned so the caller fills the sub-form and climbs back with end().
		return sub;
	}

	public void requestFocusInField(String name) {
		// Names from nested sub-forms are found here too because they are merged into this map; an
		// unknown name does nothing.
		Node node = getNamespace().get(name);

		if (node != null) {
			if (node instanceof Control) {
				FXUtils.requestDefaultFocusOnControl((Control) node);
			} else {
				node.requestFocus();
			}
		}
	}

	/**
	 * Add a horiaontal line accross the table
	 * 
	 * @param title
	 *            the title for the line or null
	 */
	public void horizontalDivider(String title) {
		Separator divider = new Separator(Orientation.HORIZONTAL);
		// A column span of Integer.MAX_VALUE is GridPane.REMAINING, so the line runs across every
		// column.
		this.add(divider, 0, rowIndex, Integer.MAX_VALUE, 1);
		endRow();
		// A title goes on its own row beneath the separator, so the divider consumes one or two
		// rows.
		if (!Strings.isEmpty(title)) {
			add(new Label(title), 0, rowIndex, Integer.MAX_VALUE, 1);
			endRow();
		}
	}

	private void endRow() {
		// Default row: computed heights, vertical grow SOMETIMES and baseline alignment so labels
		// and fields line up on their text.
		endRow(new RowConstraints(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE, Double.NEGATIVE_INFINITY, Priority.SOMETIMES, VPos.BASELINE, true));

	}

	private void endRow(RowConstraints constraints) {
		rowIndex++;
		// Constraints are appended in row order, so a list index matches its grid row only while
		// every row is closed through endRow.
		getRowConstraints().add(constraints);

		ObservableList<ColumnConstraints> cols = getColumnConstraints();
		// Pads with growable, left aligned columns; e.g. maxColumnIndex 3 with two existing
		// constraints adds two more, reaching four.
		while (cols.size() <= this.maxColumnIndex) {
			cols.add(new ColumnConstraints(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE, Double.MAX_VALUE, Priority.SOMETIMES, HPos.LEFT, true));
		}
	}

	/**
	 * The Row captures the current rowIndex and nothing advances until its end is called, so
	 * opening two rows before ending either puts both on the same grid row.
	 */
	public Row row() {
		return new Row(rowIndex, false);
	}

	/**
	 * Labels go on the captured row and fields on the row below in the same column, so each label
	 * sits above its field.
	 */
	public Row doubleRow() {
		return new Row(rowIndex, true);
	}

	public void bindController(FxmlNamespaceAware controller) {
		SimpleFormBuilder.build(this, controller);
	}

	public void bindSubForm(SimpleFormBuilder controller) {
		Map<String, Node> ns = namespace;
		// Copies the child's current entries first, failing on any name this form already holds,
		// then listens so later changes are mirrored.
		controller.namespace.forEach((key, value) -> {
			if (ns.containsKey(key)) {
				throw new IllegalStateException("The key value is a duplicate, " + key);
			}
			ns.put(key, value);
		});
		controller.namespace.addListener(weakChildListener);
	}

	public void unbindSubForm(SimpleFormBuilder controller) {
		// Stops listening before removing; only entries whose key still maps to the same node are
		// dropped, so a same-named entry from elsewhere survives.
		controller.namespace.removeListener(weakChildListener);
		Map<String, Node> ns = namespace;
		controller.namespace.forEach((key, value) -> ns.remove(key, value));
	}

	/**
	 * Mirrors one child change into this map; a replaced key arrives as both removed and added, so
	 * the old pair is dropped before the new one is put.
	 */
	private void onChildMapChanged(javafx.collections.MapChangeListener.Change<? extends String, ? extends Node> change) {
		if (change.wasRemoved()) {
			// Removal matches key and node together; if the key maps to a different node the maps
			// are out of step and it throws, while a missing key only logs a warning.
			if (!namespace.remove(change.getKey(), change.getValueRemoved())) {
				if (namespace.containsKey(change.getKey())) {
					throw new IllegalStateException("The key value pair was not in the collection.  Is there a duplicate key? " + change.getKey());
				}
				log.warn("The key value {} was not found in the namespace", change.getKey());
			}
		}
		if (change.wasAdded()) {
			// Adding a name already held here, for instance by a sibling sub-form, throws rather
			// than overwriting.
			if (namespace.containsKey(change.getKey())) {
				throw new IllegalStateException("The key value is already in the collection. " + change.getKey());
			}
			namespace.put(change.getKey(), change.getValueAdded());
		}
	}

	/**
	 * Cursor over one grid row, or two for a double row, that places nodes left to right and
	 * configures the node added last.
	 */
	public class Row {
		/**
		 * Next column to fill; advanced by each field and, outside double rows, by each label.
		 */
		int columnIndex = 0;
		final int rowIndex;
		boolean doubleRow = false;

		private Row(int rowIndex, boolean doubleRow) {
			this.rowIndex = rowIndex;
			this.doubleRow = doubleRow;
		}

		/**
		 * Lets a caller run conditional setup without breaking the call chain.
		 */
		public Row apply(Consumer<Row> closure) {
			closure.accept(this);
			return this;
		}

		private void addLabel(Node node, int colSpan, int rowSpan) {
			SimpleFormBuilder.this.add(node, columnIndex, rowIndex, colSpan, rowSpan);
			// Labels never take spare width, leaving it to the fields.
			GridPane.setHgrow(node, Priority.NEVER);
			GridPane.setValignment(node, VPos.BASELINE);
			// In a double row the next field shares this label's column, one row down.
			if (!doubleRow) {
				columnIndex += colSpan;
			}
		}

		/**
		 * Avoids having to compute the same index
		 */
		protected Node getLastNode() {
			// GridPane.add appends to the children, so the last child is the node placed most
			// recently, label or field; on an empty form get(-1) throws.
			ObservableList<Node> ns = SimpleFormBuilder.this.getChildren();
			return ns.get(ns.size() - 1);
		}

		public Row editable(Callable<Boolean> editable, Observable... deps) {
			// The binding recomputes whenever one of deps changes, so each value the callable
			// reads should be listed.
			return editable(Bindings.createBooleanBinding(editable, deps));
		}

		public Row editable(BooleanExpression editable) {
			// Acts on whatever was added last, so call it straight after the control.
			Node node = getLastNode();
			// Check boxes and combo boxes are disabled while editable is false, whereas text
			// inputs stay enabled and only switch editable; a DatePicker is not a ComboBox and
			// falls through to the exception.
			if (node instanceof CheckBox) {
				node.disableProperty().bind(editable.not());
			} else if (node instanceof ComboBox) {
				node.disableProperty().bind(editable.not());
			} else if (node instanceof TextInputControl) {
				((TextInputControl) node).editableProperty().bind(editable);
			} else {
				throw new IllegalArgumentException("Cannot make " + node.getClass() + " editable");
			}
			return this;
		}

		/**
		 * Set the last node (not label) visibility to visible
		 */
		public Row visible(BooleanExpression visible) {
			// Binds the node added most recently, which is a label if a label came last; once
			// bound, the visible property can no longer be set directly.
			Node node = getLastNode();
			node.visibleProperty().bind(visible);
			return this;
		}

		/**
		 * Set the last node (not label) visibility to visible
		 */
		public Row visible(boolean visible) {
			// Throws if an earlier visible(BooleanExpression) bound this same node.
			Node node = getLastNode();
			node.setVisible(visible);
			return this;
		}

		/**
		 * For a combobox set up the text autocomplete statergy
		 * 
		 * @param matcher
		 *            a function that returns computer a comparison function suitable for use in a combobox
		 */
		public Row comboBoxMatcher(Function<String, ToIntFunction<String>> matcher) {
			// The matcher maps typed text to a ToIntFunction applied to item strings; only
			// ComboBox nodes accept it.
			Node node = getLastNode();
			if (node instanceof ComboBox) {
				ComboBoxes.setAutoCompleteBehaviour((ComboBox) node, matcher);
			} else {
				throw new IllegalArgumentException("Cannot add an combobox matcher to " + node.getClass());
			}
			return this;
		}

		/**
		 * Add an autocomplete controller to the last item if it is a textbox
		 */
		public Row autoComplete(AutoFill<?> fill) {
			Node node = getLastNode();
			if (node instanceof TextInputControl) {
				AutoFillController.createAndBind((TextInputControl) node, fill, false);
			} else {
				throw new IllegalArgumentException("Cannot add an autofill to " + node.getClass());
			}
			return this;
		}

		public Row colSpan(int span) {
			Node lastNode = getLastNode();
			GridPane.setColumnSpan(lastNode, span);
			// Assumes the last node already moved columnIndex on by one, so adding span - 1 makes
			// the total move equal span; e.g. a field at column 1 leaves the index at 2, then
			// colSpan(3) moves it to 4.
			if (span != Integer.MAX_VALUE) {
				columnIndex += span - 1;
			}
			return this;
		}

		public Row hGrow(Priority hGrow) {
			Node lastNode = getLastNode();
			GridPane.setHgrow(lastNode, hGrow);
			return this;
		}

		private void add(String fieldName, Node node, int colSpan, int rowSpan) {
			// add node to namespace form UI extraction
			GridPane.setHgrow(node, Priority.SOMETIMES);
			GridPane.setValignment(node, VPos.BASELINE);

			// A double row puts fields one row below their labels.
			if (doubleRow) {
				SimpleFormBuilder.this.add(node, columnIndex, rowIndex + 1, colSpan, rowSpan);
			} else {
				SimpleFormBuilder.this.add(node, columnIndex, rowIndex, colSpan, rowSpan);
			}

			// Only named nodes join the namespace; a repeated name replaces the earlier node here
			// and reaches parent forms as a replacement.
			if (fieldName != null) {
				MapFormController.setField(node, "#" + fieldName);
				namespace.put(fieldName, node);
			}
			// Integer.MAX_VALUE means span the remaining columns; adding it would overflow the
			// counter.
			if (colSpan != Integer.MAX_VALUE) {
				columnIndex += colSpan;
			}
		}

		public Row fieldNode(String fieldName, Node node, int colSpan, int rowSpan) {
			// add node to namespace form UI extraction
			add(fieldName, node, colSpan, rowSpan);
			return this;
		}

		public Row fieldNode(Node node) {
			return fieldNode(node, 1, 1);
		}

		/**
		 * Add a field to row
		 * 
		 * @param colSpan
		 *            number of columns the node spans (text constrols should not span)
		 * @param rowSpan
		 *            number of rows the node spans (text controls should not span)
		 */
		public Row fieldNode(Node node, int colSpan, int rowSpan) {
			// No name, so the node is placed but never entered in the namespace.
			add(null, node, colSpan, rowSpan);
			return this;
		}

		public Row label(String label) {
			return label(label, 1);
		}

		public Row label(String label, int colSpan) {
			Label labelNode = new Label(label);
			// Labels are unnamed and never enter the namespace.
			addLabel(labelNode, colSpan, 1);
			return this;
		}

		public Row field(String name) {
			TextField textField = new TextField();
			add(name, textField, 1, 1);
			return this;
		}

		public Row dateTimeField(String name) {
			DateTimePicker picker = new DateTimePicker();
			add(name, picker, 1, 1);
			return this;
		}

		public Row textArea(String name, int lines) {
			TextArea textArea = new TextArea();
			// Sets the preferred height in text rows.
			textArea.setPrefRowCount(lines);
			add(name, textArea, 1, 1);
			return this;
		}

		public <T> Row field(String name, T[] values) {
			// Raw constructor call, hence the unchecked warning; the items are a new observable
			// list copied from the array.
			@SuppressWarnings("unchecked")
			ComboBox<T> comboBox = new ComboBox(FXCollections.observableArrayList(values));
			add(name, comboBox, 1, 1);
			return this;
		}

		public <T> Row comboBox(String name) {
			@SuppressWarnings("unchecked")
			ComboBox<T> comboBox = new ComboBox();
			add(name, comboBox, 1, 1);
			return this;
		}

		public <T> Row field(String name, StringConverter<T> conv, T[] values) {
			@SuppressWarnings("unchecked")
			ComboBox<T> comboBox = new ComboBox(FXCollections.observableArrayList(values));
			comboBox.setConverter(conv);
			add(name, comboBox, 1, 1);
			return this;
		}

		public <T extends Enum<T>> Row field(String name, Class<T> cls, T value) {
			@SuppressWarnings("unchecked")
			ComboBox<T> comboBox = new ComboBox(FXCollections.observableArrayList(cls.getEnumConstants()));
			comboBox.setConverter(new EnumConverter<>(cls));
			comboBox.setValue(value);
			add(name, comboBox, 1, 1);
			return this;
		}

		public <T> Row field(String name, StringConverter<T> conv, ObservableList<T> values) {
			// The given list itself becomes the items, so later changes to it show in the
			// drop-down.
			@SuppressWarnings("unchecked")
			ComboBox<T> comboBox = new ComboBox(values);
			comboBox.setConverter(conv);
			add(name, comboBox, 1, 1);
			return this;
		}

		public Row field(String name, String prompt) {
			TextField textField = new TextField();
			textField.setPromptText(prompt);
			add(name, textField, 1, 1);
			return this;
		}

		public Row datePicker(String name) {
			DatePicker picker = FxHacks.fixDatePicker(new DatePicker());
			add(name, picker, 1, 1);
			return this;
		}

		public Row checkbox(String name) {
			CheckBox checkBox = new CheckBox();
			add(name, checkBox, 1, 1);
			return this;
		}

		public Row checkbox(String name, String label) {
			CheckBox checkBox = new CheckBox(label);
			add(name, checkBox, 1, 1);
			return this;
		}

		public <T> Row field(String name, StringConverter<T> conv) {
			// Null prompt and null filter: no prompt text and no input filtering.
			return field(name, null, conv, null);
		}

		public <T> Row field(String name, String prompt, StringConverter<T> conv) {
			return field(name, prompt, conv, null);
		}

		public <T> Row field(String name, String prompt, StringConverter<T> conv, UnaryOperator<TextFormatter.Change> filter) {
			TextField textField = new TextField();
			textField.setPromptText(prompt);
			// create the formatter directly to get type safety
			TextFormatter<T> formatter = new TextFormatter<>(conv, null, filter);
			// The formatter takes a null default value and the given filter, which may be null;
			// its value property holds the text converted to T.
			textField.setTextFormatter(formatter);
			add(name, textField, 1, 1);
			return this;
		}

		/**
		 * Add a read only field ment to display information computed from input values
		 */
		public <T> Row boundField(StringConverter<T> conv, ObservableValue<? extends T> boundValue) {

			TextField textField = new TextField();
			// create the formatter directly to get type safety
			TextFormatter<T> formatter = new TextFormatter<>(conv);
			// Text follows the bound value through the converter; the field is unnamed, so it
			// never joins the namespace.
			formatter.valueProperty().bind(boundValue);
			textField.setTextFormatter(formatter);
			textField.setEditable(false);
			fieldNode(textField, 1, 1);
			return this;
		}

		/**
		 * Add a read only field ment to display information computed from input values
		 */
		public <T> Row boundField(int len, StringConverter<T> conv, ObservableValue<? extends T> boundValue) {
			TextField textField = new TextField();
			// Preferred width in character columns.
			textField.setPrefColumnCount(len);

			// create the formatter directly to get type safety
			TextFormatter<T> formatter = new TextFormatter<>(conv);
			formatter.valueProperty().bind(boundValue);
			textField.setTextFormatter(formatter);
			textField.setEditable(false);
			fieldNode(textField, 1, 1);
			return this;
		}

		/**
		 * Add a read only field ment to display information computed from input values
		 */
		public Row field(ObservableValue<? extends String> boundValue) {

			TextField textField = new TextField();
			// Text is bound directly with no converter, and the field is unnamed.
			textField.textProperty().bind(boundValue);
			textField.setEditable(false);
			fieldNode(textField, 1, 1);
			return this;
		}

		public Row fieldUpperCase(String name, String prompt) {
			// Reuses the typed field with an identity string converter and the Filters.toUpperCase
			// filter.
			return field(name, prompt, new DefaultStringConverter(), Filters.toUpperCase());
		}

		public Row fieldUpperCase(String name) {
			return fieldUpperCase(name, null);
		}

		public SimpleFormBuilder end() {
			// Closes the captured row, and for a double row the field row too; this path does not
			// update maxColumnIndex.
			endRow();
			if (doubleRow) {
				endRow();
			}
			return SimpleFormBuilder.this;
		}

		public SimpleFormBuilder end(Priority hGrow) {
			// The argument becomes the row's vertical grow priority, and max height is left to
			// computation.
			end(new RowConstraints(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE, hGrow, VPos.BASELINE, true));
			return SimpleFormBuilder.this;
		}

		public void end(RowConstraints constraints) {
			// The label row of a double row gets the default constraints; the given ones apply
			// only to the field row.
			if (doubleRow) {
				endRow();
			}
			endRow(constraints);

			// Only this path raises maxColumnIndex, which sets how many columns later endRow calls
			// pad to.
			maxColumnIndex = Math.max(maxColumnIndex, columnIndex);
		}

	}

	/**
	 * Look for a namespace and bind the the fields in the controller to controls with matching names in the namespace
	 */
	public static void build(SimpleFormBuilder form, Object controller) {
		// Any other controller is ignored.
		if (controller instanceof FxmlNamespaceAware) {
			((FxmlNamespaceAware) controller).register(form.getNamespace());
		}
	}
}
