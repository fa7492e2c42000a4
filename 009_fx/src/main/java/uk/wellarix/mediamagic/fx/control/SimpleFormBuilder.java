/*
 * Builds a form as a GridPane, one Row at a time. row() or doubleRow() returns a Row that places
 * labels and fields in successive columns, and its end() commits the row constraints and advances
 * rowIndex. Named fields go into an observable namespace map. sub() nests another builder in a
 * TitledPane and merges its namespace into this one, following later changes through a weak
 * listener. Row modifier methods act on the node added last, and build hands the namespace to a
 * controller.
 */
package uk.wellarix.mediamagic.fx.control;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;
import java.util.logging.Level;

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
import javafx.scene.layout.RowConstraints;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

import uk.wellarix.mediamagic.common.utils.Strings;
import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.FXUtils;
import uk.wellarix.mediamagic.fx.FxHacks;
import uk.wellarix.mediamagic.fx.binding.AutoFill;
import uk.wellarix.mediamagic.fx.binding.AutoFillController;
import uk.wellarix.mediamagic.fx.controller.MapFormController;
import uk.wellarix.mediamagic.fx.converters.EnumConverter;
import uk.wellarix.mediamagic.fx.converters.Filters;
import uk.wellarix.mediamagic.fx.helpers.ComboBoxes;

public class SimpleFormBuilder extends GridPane {

	/**
	 * Grid row the next Row writes to. Only endRow advances it, so each row must be ended before
	 * the next is started.
	 */
	int rowIndex = 0;
	/**
	 * Widest column index recorded by end(RowConstraints). endRow pads the column constraints up
	 * to it.
	 */
	int maxColumnIndex = 0;
	/**
	 * Maps field names to their nodes, including those of bound sub-forms. build hands this map to
	 * controllers.
	 */
	ObservableMap<String, Node> namespace = FXCollections.observableHashMap();
	/**
	 * Kept in a field so the strong reference lives as long as this form. Child namespaces hold
	 * only the weak wrapper, so a sub-form does not keep its parent alive.
	 */
	MapChangeListener<String, Node> childListner = this::onChildMapChanged;
	WeakMapChangeListener<String, Node> weakChildListener = new WeakMapChangeListener<String, Node>(childListner);

	private final SimpleFormBuilder parentForm;

	public SimpleFormBuilder() {
		this(null);
	}

	protected SimpleFormBuilder(SimpleFormBuilder parent) {

		super();
		getStyleClass().add("form");
		// Only the top form registers itself as root, so merging sub-form namespaces into a parent
		// never collides on that key.
		if (parent == null) {
			namespace.put("root", this);
		}
		parentForm = parent;
	}

	public SimpleFormBuilder end() {
		return parentForm;
	}

	public ObservableMap<String, Node> getNamespace() {
		return namespace;
	}

	/**
	 * The sub-form's entries are merged now, and later changes arrive through the weak listener.
	 * It sits in a TitledPane spanning the remaining columns on its own row, which is ended here.
	 * Build through the returned builder, then call its end() to get back to this form.
	 */
	public SimpleFormBuilder sub(String title) {
		SimpleFormBuilder sub = new SimpleFormBuilder(this);
		bindSubForm(sub);
		row().fieldNode(new TitledPane(title, sub)).colSpan(Integer.MAX_VALUE).end();
		return sub;
	}

	/**
	 * Unknown names are ignored. Control nodes go through FXUtils, and other nodes get a plain
	 * requestFocus.
	 */
	public void requestFocusInField(String name) {
		Node n = getNamespace().get(name);
		if (n != null) {
			if (n instanceof Control) {
				FXUtils.requestDefaultFocusOnControl((Control) n);
			} else {
				n.requestFocus();
			}

		}
	}

	public void horizontalDivider(String title) {
		Separator divider = new Separator(Orientation.HORIZONTAL);
		// Integer.MAX_VALUE is GridPane.REMAINING, so the divider spans every column to the right.
		add(divider, 0, rowIndex, Integer.MAX_VALUE, 1);
		endRow();
		if (!Strings.isEmpty(title)) {
			add(new Label(title), 0, rowIndex, Integer.MAX_VALUE, 1);
			endRow();
		}
	}

	/**
	 * A max height of Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so default rows do not
	 * grow past their preferred height, and children align on the baseline.
	 */
	private void endRow() {
		// -1 means the computed size is used
		endRow(new RowConstraints(-1.0,
				-1.0,
				Double.NEGATIVE_INFINITY,
				Priority.SOMETIMES,
				VPos.BASELINE,
				true));
	}

	private void endRow(RowConstraints c) {
		rowIndex++;
		getRowConstraints().add(c);
		ObservableList<ColumnConstraints> cols = getColumnConstraints();
		// Adds constraints until there is one for each index up to maxColumnIndex. For example,
		// with maxColumnIndex 3 and one existing entry, three are added, each left-aligned with
		// unbounded max width.
		while (cols.size() <= maxColumnIndex) {
			cols.add(new ColumnConstraints(
					-1.0,
					-1.0,
					Double.MAX_VALUE,
					Priority.SOMETIMES,
					HPos.LEFT,
					true));

		}
	}

	/**
	 * The Row captures the current rowIndex. Until its end is called, another row() would target
	 * the same grid row.
	 */
	public Row row() {
		return new Row(rowIndex, false);
	}

	/**
	 * A double row puts labels on the captured row and fields on the row below in the same column,
	 * so each label sits above its field.
	 */
	public Row doubleRow() {
		return new Row(rowIndex, true);
	}

	public void bindController(FxmlNamespaceAware controller) {
		build(this, controller);
	}

	/**
	 * Copies the child's current entries into this namespace, then follows later changes through
	 * the weak listener.
	 */
	public void bindSubForm(SimpleFormBuilder controller) {
		Map<String, Node> ns = namespace;

		controller.namespace.forEach( (k, v) -> {
			if (ns.containsKey(k)) {
				new IllegalStateException("The key value is a duplicate, " + k);
			}
			ns.put(k, v);
		});

		controller.namespace.addListener(weakChildListener);
	}

	/**
	 * Stops listening first, then removes only the pairs whose value still matches, leaving
	 * same-named entries from elsewhere.
	 */
	public void unbindSubForm(SimpleFormBuilder controller) {
		controller.namespace.removeListener(weakChildListener);
		Map<String, Node> ns = namespace;

		controller.namespace.forEach( (k, v) -> {
			ns.remove(k, v);
		});
	}

	/**
	 * A put that replaces a key in the child arrives as both removed and added, so removal runs
	 * first and frees the key. A removed pair whose key maps to another node here throws; a
	 * missing key only logs a warning. An added key that is already present throws.
	 */
	private void onChildMapChanged(MapChangeListener.Change<? extends String, ? extends Node> change) {
		if (change.wasRemoved()) {
			if (!namespace.remove(change.getKey(), change.getValueRemoved())) {
				if (namespace.containsKey(change.getKey())) {
					throw new IllegalStateException("The key value pair was not in the collection.  Is there a duplicate key? " + change.getKey());
				} else {
					MLogger.log(this).log(Level.WARNING, "The key value {0} was not found in the namespace", change.getKey());
				}
			}
		}
		if (change.wasAdded()) {
			if (namespace.containsKey(change.getKey())) {
				throw new IllegalStateException("The key value is already in the collection. " + change.getKey());
			}
			namespace.put(change.getKey(), change.getValueAdded());
		}

	}

	public class Row {

		/**
		 * Next column to fill. Field adds advance it, and so do labels in single rows.
		 */
		int columnIndex = 0;
		final int rowIndex;
		boolean doubleRow = false;

		private Row(int rowIndex, boolean doubleRow) {
			this.rowIndex = rowIndex;
			this.doubleRow = doubleRow;
		}

		public Row apply(Consumer<Row> closure) {
			closure.accept(this);
			return this;
		}

		/**
		 * In a double row the column is not advanced, so the following field lands directly below
		 * the label.
		 */
		private void addLabel(Node n, int colSpan, int rowSpan) {
			SimpleFormBuilder.this.add(n, columnIndex, rowIndex, colSpan, rowSpan);
			GridPane.setHgrow(n, Priority.NEVER);
			GridPane.setValignment(n, VPos.BASELINE);
			if (!doubleRow) {
				columnIndex += colSpan;
			}

		}

		/**
		 * Modifiers act on the most recently added child of the grid, so call them straight after
		 * their field. With no children the lookup throws.
		 */
		protected Node getLastNode() {
			ObservableList<Node> ns = SimpleFormBuilder.this.getChildren();
			Node n = ns.get(ns.size() - 1);
			return n;
		}

		public Row editable(Callable<Boolean> editable, Observable...dependencies) {
			return editable(Bindings.createBooleanBinding(editable, dependencies));
		}

		/**
		 * CheckBox and ComboBox are disabled when not editable, while text inputs toggle
		 * editability instead. The property is bound, so it can no longer be set directly.
		 */
		public Row editable(BooleanExpression editable) {
			Node n = getLastNode();
			if (n instanceof CheckBox) {
				n.disableProperty().bind(editable.not());
			}
			 else if (n instanceof ComboBox) {
				n.disableProperty().bind(editable.not());
			}
			else if (n instanceof TextInputControl) {
				((TextInputControl)n).editableProperty().bind(editable);
			} else {
				throw new IllegalArgumentException("Cannot make " + n.getClass() + " editable");
			}
			return this;
		}

		public Row comboBoxMatcher(Function<String, ToIntFunction<String>> matcher) {
			Node n = getLastNode();
			if (n instanceof ComboBox) {
				ComboBoxes.setAutoCompleteBehaviour((ComboBox) n, matcher);
			} else {
				throw new IllegalArgumentException("Cannot add an combobox matcher to " + n.getClass());
			}
			return this;
		}

		public Row autoComplete(AutoFill<?> fill) {
			Node n = getLastNode();
			if (n instanceof TextInputControl) {
				AutoFillController.createAndBind((TextInputControl) n, fill, false);
			} else {
				throw new IllegalArgumentException("Cannot add an autofill to " + n.getClass());
			}
			return this;
		}

		/**
		 * The add already advanced by its own span of one, so only colSpan - 1 more is added.
		 * fieldNode then colSpan(3) from column 0 leaves columnIndex at 3, and REMAINING adds
		 * nothing more.
		 */
		public Row colSpan(int colSpan) {
			Node ln = getLastNode();
			GridPane.setColumnSpan(ln, colSpan);

			if (colSpan != Integer.MAX_VALUE) {
				columnIndex += (colSpan - 1);
			}

			return this;
		}

		public Row hGrow(Priority hGrow) {
			Node ln = getLastNode();
			GridPane.setHgrow(ln, hGrow);
			return this;
		}

		/**
		 * A null fieldName places the node without registering it. A repeated name replaces the
		 * earlier node in the map, and in a sub-form that change reaches the parent through its
		 * listener.
		 */
		private void add(String fieldName, Node n, int colSpan, int rowSpan) {
			GridPane.setHgrow(n, Priority.SOMETIMES);
			GridPane.setValignment(n, VPos.BASELINE);
			if (doubleRow) {
				SimpleFormBuilder.this.add(n, columnIndex, rowIndex + 1, colSpan, rowSpan);
			} else {
				SimpleFormBuilder.this.add(n, columnIndex, rowIndex, colSpan, rowSpan);
			}
			if (fieldName != null) {
				MapFormController.setField(n, "#" + fieldName);
				namespace.put(fieldName, n);
			}
			if (colSpan != Integer.MAX_VALUE) {
				columnIndex += colSpan;
			}
		}

		public Row fieldNode(String fieldName, Node n, int colSpan, int rowSpan) {
			add(fieldName, n, colSpan, rowSpan);
			return this;
		}

		public Row fieldNode(Node n) {
			return fieldNode(n, 1, 1);
		}

		public Row fieldNode(Node n, int colSpan, int rowSpan) {
			add(null, n, colSpan, rowSpan);
			return this;
		}

		public Row label(String label) {
			return label(label, 1);
		}

		public Row label(String label, int colSpan) {
			Label l = new Label(label);
			addLabel(l, colSpan, 1);
			return this;
		}

		public Row field(String name) {
			TextField t = new TextField();
			add(name, t, 1, 1);
			return this;
		}
		public Row dateTimeField(String name) {
			DateTimePicker t = new DateTimePicker();
			add(name, t, 1, 1);
			return this;
		}
		public Row textArea(String name, int lines) {
			TextArea t = new TextArea();
			t.setPrefRowCount(lines);
			add(name, t, 1, 1);
			return this;
		}
		public <T> Row field(String name, T[] values) {
			ComboBox<T> t = new ComboBox<>(FXCollections.observableArrayList(values));
			add(name, t, 1, 1);
			return this;
		}
		public <T> Row comboBox(String name) {
			ComboBox<T> t = new ComboBox<>();
			add(name, t, 1, 1);
			return this;
		}

		public <T> Row field(String name, StringConverter<T> conv, T[] values) {
			ComboBox<T> t = new ComboBox<>(FXCollections.observableArrayList(values));
			t.setConverter(conv);
			add(name, t, 1, 1);
			return this;
		}

		public <T extends Enum<T>> Row field(String name, Class<T> cls, T value) {
			ComboBox<T> t = new ComboBox<>(FXCollections.observableArrayList(cls.getEnumConstants()));
			t.setConverter(new EnumConverter<T>(cls));
			t.setValue(value);
			add(name, t, 1, 1);
			return this;
		}

		public <T> Row field(String name, StringConverter<T> conv, ObservableList<T> values) {
			ComboBox<T> t = new ComboBox<>(values);
			t.setConverter(conv);
			add(name, t, 1, 1);
			return this;
		}

		public Row field(String name, String prompt) {
			TextField t = new TextField();
			t.setPromptText(prompt);
			add(name, t, 1, 1);
			return this;
		}

		public Row datePicker(String name) {
			DatePicker t = FxHacks.fixDatePicker(new DatePicker());
			add(name, t, 1, 1);
			return this;
		}

		public Row checkbox(String name) {
			CheckBox t = new CheckBox();
			add(name, t, 1, 1);
			return this;
		}

		public Row checkbox(String name, String label) {
			CheckBox t = new CheckBox(label);
			add(name, t, 1, 1);
			return this;
		}

		public <T>  Row field(String name, StringConverter<T> conv) {
			return field(name, null, conv, null);
		}

		public <T>  Row field(String name, String prompt, StringConverter<T> conv) {
			return field(name, prompt, conv, null);
		}

		/**
		 * The formatter has no default value. Its value property holds the text converted by conv,
		 * and a non-null filter edits each change before it is applied.
		 */
		public <T>  Row field(String name, String prompt, StringConverter<T> conv, UnaryOperator<TextFormatter.Change> filter) {
			TextField t = new TextField();
			t.setPromptText(prompt);

			TextFormatter<T> formatter = new TextFormatter<T>(conv, null, filter);
			t.setTextFormatter(formatter);
			add(name, t, 1, 1);
			return this;
		}

		/**
		 * Read-only and unnamed: the text follows boundValue through the converter and is not
		 * added to the namespace.
		 */
		public <T> Row boundField(StringConverter<T> conv, ObservableValue<? extends T> boundValue) {
			TextField t = new TextField();
			TextFormatter<T> formatter = new TextFormatter<T>(conv);

			formatter.valueProperty().bind(boundValue);
			t.setTextFormatter(formatter);
			t.setEditable(false);
			fieldNode(t, 1, 1);

			return this;
		}

		public <T> Row boundField(int len, StringConverter<T> conv, ObservableValue<? extends T> boundValue) {
			TextField t = new TextField();
			t.setPrefColumnCount(len);
			TextFormatter<T> formatter = new TextFormatter<T>(conv);

			formatter.valueProperty().bind(boundValue);
			t.setTextFormatter(formatter);
			t.setEditable(false);
			fieldNode(t, 1, 1);

			return this;
		}

		public Row field(ObservableValue<? extends String> boundValue) {
			TextField t = new TextField();

			t.textProperty().bind(boundValue);
			t.setEditable(false);
			fieldNode(t, 1, 1);

			return this;
		}

		public Row fieldUpperCase(String name, String prompt) {
			return field(name, prompt, new DefaultStringConverter(), Filters.toUpperCase());
		}

		public Row fieldUpperCase(String name) {
			return fieldUpperCase(name, null);
		}

		/**
		 * A double row takes two grid rows, so both are ended with default constraints.
		 */
		public SimpleFormBuilder end() {
			endRow();
			if (doubleRow) {
				endRow();
			}

			return SimpleFormBuilder.this;
		}

		public SimpleFormBuilder end(Priority hGrow) {

			end(new RowConstraints(-1.0,
					-1.0,
					-1.0,
					hGrow,
					VPos.BASELINE,
					true));
			return SimpleFormBuilder.this;
		}

		/**
		 * For a double row, the label row gets default constraints and c applies to the field row.
		 * The widest column reached is then recorded for the padding done by later rows.
		 */
		public void end(RowConstraints c) {
			if (doubleRow) {
				endRow();
			}

			endRow(c);
			maxColumnIndex = Math.max(maxColumnIndex, columnIndex);
		}

	}

	/**
	 * Does nothing unless controller implements FxmlNamespaceAware, which then receives this
	 * form's namespace map.
	 */
	public static void build(SimpleFormBuilder form, Object controller) {
		if (controller instanceof FxmlNamespaceAware) {
			((FxmlNamespaceAware) controller).register(form.getNamespace());
		}
	}
}
