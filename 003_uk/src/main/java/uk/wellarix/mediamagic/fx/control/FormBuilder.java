/*
 * Builds a form as a GridPane, filling it row by row through a fluent API. A Row from row() or
 * doubleRow() places labels and fields at rising column indexes, and most Row methods then act on
 * the grid's last child, so they must come straight after the call that added that node. Ending a
 * row moves the form's rowIndex on and appends row and column constraints. Named nodes go into an
 * observable namespace; each sub form feeds its namespace into its parent's through a weak
 * listener, and build hands the result to an FxmlNamespaceAware controller.
 */
package uk.wellarix.mediamagic.fx.control;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableStringValue;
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
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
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
import uk.wellarix.mediamagic.fx.converters.Filters;
import uk.wellarix.mediamagic.fx.helpers.ComboBoxes;

@SuppressWarnings("resource")
public class FormBuilder extends GridPane{
	
	@SuppressWarnings("hiding")
	private final static Logger log = MLogger.log(FormBuilder .class);

	/**
	 * Index of the next grid row to fill; each Row captures it on creation and endRow moves it on.
	 */
	int rowIndex = 0;
	/**
	 * Highest column index used so far, raised by end(RowConstraints); endRow adds column
	 * constraints up to this index.
	 */
	int maxColumnIndex = 0;
	
	/**
	 * Named nodes of this form and of every sub form bound to it, so a controller can look fields
	 * up by name.
	 */
	ObservableMap<String,Node> namespace = FXCollections.observableHashMap();
	
	/**
	 * Strong reference to the listener, so it lives as long as this form; sub forms only hold the
	 * weak wrapper below.
	 */
	MapChangeListener<String, Node> childListner = this::onChildMapChanged;
	
    /**
     * Registered on sub form namespaces, so a sub form does not keep this form's listener
     * reachable.
     */
    WeakMapChangeListener<String, Node> weakChildListener =  new WeakMapChangeListener<String,Node>(childListner);

	/**
	 * Null for a top-level form; returned by end() so a chain of sub form calls can step back out.
	 */
	private final FormBuilder parentForm;
	
	public FormBuilder() {
		this(null);
	}
	
	protected FormBuilder(FormBuilder parent) {
		getStyleClass().add("form");
		// Only a top-level form adds itself as "root", so sub forms never clash with the parent
		// over that key.
		if (parent==null) {
			namespace.put("root", this);
		}
		this.parentForm = parent;
	}
	   

	/**
	 * Returns the enclosing form, or null on a top-level form.
	 */
	public FormBuilder end() {
		return parentForm;
	}
	
	public ObservableMap<String, Node> getNamespace() {
		return namespace;
	}
	
	public FormBuilder sub(String title) {
		return sub(title, true);
	}
    
	/**
	 * Returns the new sub form, not this one; call end() on it to get back to this form.
	 */
	public FormBuilder sub(String title, boolean expanded) {
    	FormBuilder sub = new FormBuilder(this);
    	// The sub form's namespace is still empty here, so nothing clashes; every name added to it
    	// later reaches this namespace through the listener.
    	bindSubForm(sub);
    	TitledPane tp = new TitledPane(title, sub);
    	tp.setExpanded(expanded);
    	// The titled pane takes a full-width row of its own, spanning all columns.
    	row()
    		.fieldNode(tp)
    		.colSpan(Integer.MAX_VALUE)
    		.end();
    	return sub;
	}

	/**
	 * Unknown names are ignored; controls go through FXUtils, other nodes get a plain focus
	 * request.
	 */
	public void requestFocusInField(String name) {
		Node n = getNamespace().get(name);
		if (n != null) {
			if (n instanceof Control) {
				FXUtils.requestDefaultFocusOnControl((Control)n);
			}
			else {
				n.requestFocus();
			}
		}
	}
	   
	/**
	 * The separator spans all columns on its own row; a non-empty title adds a label on one more
	 * row.
	 */
	public void horizontalDivider(String title) {
		Separator divider = new Separator(Orientation.HORIZONTAL);
		add(divider, 0,rowIndex,Integer.MAX_VALUE,1);
		endRow();
		if (!Strings.isEmpty(title)) {
			add(new Label(title), 0, rowIndex, Integer.MAX_VALUE,1);
			endRow();
		}
	}
    
    /**
     * Default row: computed height, baseline aligned, vertical grow SOMETIMES.
     */
    private void endRow() {
    	endRow(new RowConstraints(Region.USE_COMPUTED_SIZE,Region.USE_COMPUTED_SIZE,Double.NEGATIVE_INFINITY,Priority.SOMETIMES,VPos.BASELINE, true));
    }
    
    /**
     * Every ended row adds exactly one row constraint, so row constraints stay in step with
     * rowIndex.
     */
    private void endRow(RowConstraints c) {
    	rowIndex++;
    	getRowConstraints().add(c);
    	ObservableList<ColumnConstraints> cols = getColumnConstraints();
    	// Pads column constraints until one exists for each index up to maxColumnIndex; with
    	// maxColumnIndex 3 and none yet, four left-aligned columns that may grow are added.
    	while (cols.size() <= maxColumnIndex) {
    		cols.add(new ColumnConstraints(Region.USE_COMPUTED_SIZE,Region.USE_COMPUTED_SIZE,Double.MAX_VALUE,Priority.SOMETIMES, HPos.LEFT, true));
    	}
    }
    
    public Row row() {
    	return new Row(rowIndex, false);
    }

    public Row doubleRow() {
    	return new Row(rowIndex, true);
    }
    
    public void bindController(FxmlNamespaceAware controller) {
    	build(this, controller);
    }
    
    /**
     * Copies the sub form's current names into this namespace, then follows its later changes.
     */
    public void bindSubForm(FormBuilder controller) {
    	Map<String, Node> ns = namespace;
    	// A duplicate name throws, but names copied before it stay in this namespace.
    	controller.namespace.forEach((k,v)-> {
    		if (ns.containsKey(k)) {
    			throw new IllegalStateException("The key value is a duplicate, " +k);
    		}
    		ns.put(k,v);
    	});
    	controller.namespace.addListener(weakChildListener);
    }

    /**
     * Removes only entries whose key and node both still match the sub form's, so a same-named
     * node added here by other means is kept.
     */
    public void unbindSubForm(FormBuilder controller) {
    	controller.namespace.removeListener(weakChildListener);
    	Map<String, Node> ns = namespace;
    	controller.namespace.forEach((k, v)-> ns.remove(k,v));
    }

    /**
     * Mirrors a sub form's namespace change here; a put that replaces a value arrives as both a
     * removal and an addition, handled in that order.
     */
    private void onChildMapChanged(MapChangeListener.Change<? extends String, ? extends Node> change) {
		if (change.wasRemoved()) {
			if (!namespace.remove(change.getKey(), change.getValueRemoved())) {
				// Either an exception, or a warning
				if (namespace.containsKey(change.getKey())) {
					throw new IllegalStateException("The key value pair was not in the collection.  Is there a duplicate key? " + change.getKey());
				}
				else {
					log.warn("The key value {0} was not found in the namespace", change.getKey());
				}
			}
		}
		// A name added in the sub form that already exists here, from this form or another sub
		// form, throws.
		if (change.wasAdded()) {
			if (namespace.containsKey(change.getKey())) {
				throw new IllegalStateException("The key value is already in the collection. " + change.getKey());
			}
			namespace.put(change.getKey(), change.getValueAdded());
		}
	}
    
    /**
     * Builds one grid row; a double row puts labels on the first grid line and fields on the one
     * below.
     */
    public class Row {
    	int columnIndex  =0;
    	/**
    	 * Fixed when the Row is created, so two Rows open at once would share the same grid row.
    	 */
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
    	 * Closure to act on the last added node
    	 */
    	public Row withLastNode(Consumer<Node> closure) {
    		// The last child of the whole grid, which after label() is the label rather than a
    		// field.
    		Node lastNode = getLastNode();
    		closure.accept(lastNode);
    		return this;
    	}
    	
    	/**
    	 * Labels never grow, so spare width goes to the fields.
    	 */
    	private void addLabel(Node n, int colSpan, int rowSpan) {
        	FormBuilder.this.add(n, columnIndex, rowIndex, colSpan,rowSpan);
        	GridPane.setHgrow(n, Priority.NEVER);
        	GridPane.setValignment(n, VPos.BASELINE);

    		// In a double row the label does not advance the column, so the next field lands right
    		// under it: label A at (0,r), its field at (0,r+1).
    		if (!doubleRow) {
    			columnIndex+=colSpan;
    		}
    	}
    	
    	/**
    	 * Throws IndexOutOfBoundsException when the grid has no children yet.
    	 */
    	protected Node getLastNode() {
			ObservableList<Node> ns = FormBuilder.this.getChildren();
    		return ns.get(ns.size()-1);
    	}
    	
       /**
        * The binding recomputes the callable whenever any of the given dependencies changes.
        */
       public Row editable(Callable<Boolean> editable, Observable...deps) {
      		return editable(Bindings.createBooleanBinding(editable, deps));
       }

       /**
        * Check boxes and combo boxes are disabled when not editable; text inputs keep focus but
        * refuse edits. Either way the property becomes bound and can no longer be set directly.
        */
       public Row editable(BooleanExpression editable) {
       		Node n = getLastNode();
    		if (n instanceof CheckBox) {
    			n.disableProperty().bind(editable.not());
    		}
    		else if (n instanceof ComboBox) {
				n.disableProperty().bind(editable.not());
    		}
    		else if (n instanceof TextInputControl){
				TextInputControl tf = (TextInputControl) n;
				tf.editableProperty().bind(editable);
    		}
    		else {
    			throw new IllegalArgumentException("Cannot make " +n.getClass() + " editable");
    		}
    		
    		return this;
    	
       }
       
    	/**
    	 * Tags the last node for MapFormController and registers it by name; reusing a name
    	 * replaces the earlier node in the namespace.
    	 */
    	public Row forColumn(String fieldName) {
    		Node n = getLastNode();
    		MapFormController.setField(n, "#" + fieldName);
    		namespace.put(fieldName, n);
    		return this;
    	}
    	
    	/**
    	 * Text inputs and date pickers stay enabled but refuse edits; any other node is disabled
    	 * outright.
    	 */
    	public <T> Row readonly() {
    		Node n = getLastNode();
    		if (n instanceof TextInputControl) {
				((TextInputControl)n).setEditable(false);
    		}
    		else if (n instanceof DatePicker){
				((DatePicker)n).setEditable(false);
    		}
    		else {
    			n.setDisable(true);
    		}
    		return this;
    	}
    	
    	/**
    	 * Makes the node read only first, then binds it one way to the value; for a StringProperty
    	 * this overload wins over the generic one because it is more specific.
    	 */
    	@SuppressWarnings("unchecked")
    	public  Row readonly(ObservableStringValue value) {
    		readonly();
    		
    		Node n = getLastNode();
    		if (n instanceof ComboBox) {
				((ComboBox<String>)n).valueProperty().bind(value);
				
    		}
    		else if (n instanceof ChoiceBox) {
				((ChoiceBox<String>)n).valueProperty().bind(value);
				
    		}
    		else if (n instanceof TextInputControl){
    			TextInputControl t = (TextInputControl) n;
				// With a formatter the binding goes through its value, so the formatter's
				// converter turns the string into text.
				TextFormatter<String> formatter = (TextFormatter<String>) t.getTextFormatter();
				if (formatter == null) {
					t.textProperty().bind(value);
				} 
				else {
					formatter.valueProperty().bind(value);
				}
    		}
    		else {
    			throw new IllegalArgumentException("Cannot bind " +n.getClass() + " to property " + value);
    		}
    		
    		
    		return this;
    	}

    	/**
    	 * Other node types throw IllegalArgumentException after readonly() has already been
    	 * applied to them.
    	 */
    	@SuppressWarnings("unchecked")
    	public <T> Row readonly(ObservableValue<T> value) {
    		readonly();
    		
    		Node n = getLastNode();
    		if (n instanceof ComboBox) {
				((ComboBox<T>)n).valueProperty().bind(value);
				
    		}
    		else if (n instanceof ChoiceBox) {
				((ChoiceBox<T>)n).valueProperty().bind(value);
				
    		}
    		else if (n instanceof DatePicker) {
				((DatePicker)n).valueProperty().bind((ObservableValue<LocalDate>)value);
    		}
    		else if (n instanceof TextInputControl){
    			TextInputControl t = (TextInputControl) n;
				TextFormatter<T> formatter = (TextFormatter<T>) t.getTextFormatter();
				// A plain text field has no typed value, so a formatter is needed to carry a T.
				if (formatter == null) {
					throw new IllegalArgumentException("Cannot bind to TextInputField without a formatter");
				} 
				else {
					formatter.valueProperty().bind(value);
				}
    		}
    		else {
    			throw new IllegalArgumentException("Cannot bind " +n.getClass() + " to property " + value);
    		}
    		
    		
    		return this;
    	}
    	
    	/**
    	 * Bidirectional, so the check box first takes the property's current value and then both
    	 * stay in step.
    	 */
    	public Row bind(BooleanProperty value) {
    		Node n = getLastNode();
    		if (n instanceof CheckBox) {
				((CheckBox)n).selectedProperty().bindBidirectional(value);
    		}
    		else {
    			throw new IllegalArgumentException("Cannot bind " +n.getClass() + " to boolean");
    		}

    		
		
			return this;
    	}

     	/**
     	 * Two-way binding of the control's value; text inputs need a TextFormatter whose value
     	 * type matches T.
     	 */
     	@SuppressWarnings("unchecked")
     	public <T> Row bind(Property<T> value) {
    		Node n = getLastNode();
    		if (n instanceof ComboBox) {
				((ComboBox<T>)n).valueProperty().bindBidirectional(value);
				
    		}
    		else if (n instanceof ChoiceBox) {
				((ChoiceBox<T>)n).valueProperty().bindBidirectional(value);
				
    		}
    		else if (n instanceof DatePicker) {
				((DatePicker)n).valueProperty().bindBidirectional((Property<LocalDate>)value);
    		}
    		else if (n instanceof TextInputControl){
    			TextInputControl t = (TextInputControl) n;
				TextFormatter<T> formatter = (TextFormatter<T>) t.getTextFormatter();
				if (formatter == null) {
					throw new IllegalArgumentException("Cannot bind to TextInputField without a formatter");
				} 
				else {
					formatter.valueProperty().bindBidirectional(value);
				}
    		}
    		else {
    			throw new IllegalArgumentException("Cannot bind " +n.getClass() + " to property " + value);
    		}
    		
    		
    		return this;
    	}
    	
     	/**
     	 * Without a formatter the text itself is bound two ways, so every keystroke updates the
     	 * property.
     	 */
     	@SuppressWarnings("unchecked")
     	public Row bind(StringProperty value) {
    		Node n = getLastNode();
    		if (n instanceof ComboBox) {
				((ComboBox<String>)n).valueProperty().bindBidirectional(value);
				
    		}
    		else if (n instanceof ChoiceBox) {
				((ChoiceBox<String>)n).valueProperty().bindBidirectional(value);
				
    		}
    		else if (n instanceof TextInputControl){
    			TextInputControl t = (TextInputControl) n;
				TextFormatter<String> formatter = (TextFormatter<String>) t.getTextFormatter();
				if (formatter == null) {
					t.textProperty().bindBidirectional(value);
				} 
				else {
					formatter.valueProperty().bindBidirectional(value);
				}
    		}
    		else {
    			throw new IllegalArgumentException("Cannot bind " +n.getClass() + " to string");
    		}
    		
    		
    		return this;
    	}
    	
    	/**
    	 * Only combo boxes accept a matcher; any other node throws.
    	 */
    	public Row comboBoxMatcher(Function<String, ToIntFunction<String>> matcher) {
    		Node n = getLastNode();
    		if (n instanceof ComboBox) {
				ComboBoxes.setAutoCompleteBehaviour((ComboBox<?>)n, matcher);
				return this;
    		}
    		else {
    			throw new IllegalArgumentException("Cannot add an combobox matcher to " + n.getClass() );
    		}
    	}

    	/**
    	 * Only combo boxes accept a converter; the raw cast skips any check that the converter
    	 * matches the item type.
    	 */
    	@SuppressWarnings({ "unchecked", "rawtypes" })
    	public Row stringConverter(StringConverter<?> conv) {
    		Node n = getLastNode();
    		if (n instanceof ComboBox) {
				((ComboBox)n).setConverter(conv);
				return this;
    		}
    		else {
    			throw new IllegalArgumentException("Cannot add an combobox matcher to " + n.getClass() );
    		}
    	}
    	
    	/**
    	 * Works on any node; the disable property stays bound to the given value.
    	 */
    	public Row disabledWhen(ObservableBooleanValue disabled) {
    		Node n = getLastNode();
    		n.disableProperty().bind(disabled);
    		return this;
    	}
    	
    	/**
    	 * Only text inputs accept auto fill; any other node throws.
    	 */
    	public Row autoComplete(AutoFill<?> fill) {
    		Node n = getLastNode();
    		if (n instanceof TextInputControl) {
				AutoFillController.createAndBind((TextInputControl)n ,fill, false);
				return this;
    		}
    		else {
    			throw new IllegalArgumentException("Cannot add an autofill to " + n.getClass() );
    		}
    	}

    	/**
    	 * Assumes the last node was added with span 1, so it only adds the remaining i-1 columns:
    	 * a text field at column 0 with colSpan(3) puts the next node at column 3.
    	 */
    	public Row colSpan(int i) {
	    	Node ln = getLastNode();
	    	GridPane.setColumnSpan(ln, i);
	    	// A full-width span leaves the index alone, since adding Integer.MAX_VALUE - 1 would
	    	// overflow the int.
	    	if(i != Integer.MAX_VALUE) {
	     		columnIndex += i-1;
	    	}
	    	return this;
    	}

    	/**
    	 * Only sets the span; later rows do not skip the covered cells.
    	 */
    	public Row rowSpan(int i) {
	    	Node ln = getLastNode();
	    	GridPane.setRowSpan(ln, i);
	    	return this;
    	}
    	
    	/**
    	 * Nodes that are not a Region are silently ignored, as in height().
    	 */
    	public Row width(double width) {
    		Node ln = getLastNode();
    		if (ln instanceof Region) {
    			((Region)ln).setPrefWidth(width);
    		}
    		return this;
    	}
    	
    	public Row height(double height) {
    		Node ln = getLastNode();
    		if (ln instanceof Region) {
    			((Region)ln).setPrefHeight(height);
    		}
    		return this;
    	}

    	public Row hGrow(Priority i) {
	    	Node ln = getLastNode();
	    	GridPane.setHgrow(ln, i);
	    	return this;
    	}

    	/**
    	 * Fields may grow horizontally and share the baseline with their label.
    	 */
    	private void addNode(Node n, int colSpan, int rowSpan) {
        	GridPane.setHgrow(n, Priority.SOMETIMES);
        	GridPane.setValignment(n, VPos.BASELINE);
        	// The second grid line of a double row holds the fields.
        	if (doubleRow) {
            	FormBuilder.this.add(n, columnIndex, rowIndex+1, colSpan,rowSpan);
        	}
        	else {
            	FormBuilder.this.add(n, columnIndex, rowIndex, colSpan,rowSpan);
        	}
        	// A full-width span leaves the index alone, matching colSpan.
        	if(colSpan != Integer.MAX_VALUE) {
         		columnIndex += colSpan;
        	}
    	}
    
    	public Row fieldNode(Node n) {
    		return fieldNode(n, 1,1);
    	}

    	public Row fieldNode(Node n, int colspan, int rowSpan) {
    		addNode(n,colspan, rowSpan);
    		return this;
    	}

    	public Row label(String label) {
    		return label(label,1);
    	}

    	public Row label(String label, int colSpan) {
    		Label l = new Label(label);
    		addLabel(l,colSpan,1);
    		return this;
    	}
    	
    	public Row dateTimePickerField() {
    		DateTimePicker t = new DateTimePicker();
    		addNode(t,1,1);
    		return this;
    	}

    	public Row textArea(int lines) {
    		TextArea t = new TextArea();
    		t.setPrefRowCount(lines);
    		addNode(t,1,1);
    		return this;
    	}

    	/**
    	 * The items are copied from the array, so later changes to it do not reach the combo box.
    	 */
    	public <T> Row comboBox(T[] values) {
    		ComboBox<T> t = new ComboBox<>(FXCollections.observableArrayList(values));
    		addNode(t,1,1);
    		return this;
    	}

    	public <T> Row comboBox() {
    		ComboBox<T> t = new ComboBox<>();
    		addNode(t,1,1);
    		return this;
    	}

    	public <T> Row comboBox(StringConverter<T> conv, T[] values) {
    		ComboBox<T> t = new ComboBox<>(FXCollections.observableArrayList(values));
    		ComboBoxes.setAutoCompleteBehaviour(t,ComboBoxes.STARTS_WITH);
    		t.setConverter(conv);
    		addNode(t,1,1);
    		return this;
    	}

    	/**
    	 * One value uses the ComboBoxes default list for that enum; several values limit the list
    	 * to them and preselect the first, so enumCombo(A, C) lists A and C with A chosen.
    	 */
    	@SuppressWarnings("unchecked")
    	public<T extends Enum<T>> Row enumCombo(T...value) {
    		if (value.length==0) {
    			throw new IllegalArgumentException("Empty value field is not allowed");
    		}
    		else if (value.length ==1) {
    			ComboBox<T> t = ComboBoxes.createComboForEnum(value[0]);
    			ComboBoxes.setAutoCompleteBehaviour(t,ComboBoxes.STARTS_WITH);
    			addNode(t,1,1);
    		}
    		else {
    			ComboBox<T> t = ComboBoxes.createComboForEnum(value[0]);
    			ComboBoxes.setAutoCompleteBehaviour(t,ComboBoxes.STARTS_WITH);
    			t.setItems(FXCollections.observableArrayList(value));
    			t.setValue(value[0]);
    			addNode(t,1,1);
    		}
    		return this;
    	}

    	public<T extends Enum<T>> Row enumCombo(Class<T> cls) {
    		ComboBox<T> t = ComboBoxes.createComboForEnum(cls);
			ComboBoxes.setAutoCompleteBehaviour(t,ComboBoxes.STARTS_WITH);
    		addNode(t,1,1);
    		return this;
    	}

    	/**
    	 * An observable list is used as is, so later changes show in the combo box; a plain list
    	 * is wrapped, and direct changes to it raise no notification.
    	 */
    	public <T> Row comboBox(StringConverter<T> conv, List<T> values) {
    		ObservableList<T> oList;
    		if (values instanceof ObservableList) {
    			oList = (ObservableList<T>) values;
    		}
    		else {
    			oList = FXCollections.observableList(values);
    		}
    		ComboBox<T> t = new ComboBox<>(oList);
    		t.setConverter(conv);
    		ComboBoxes.setAutoCompleteBehaviour(t,ComboBoxes.STARTS_WITH);
    		addNode(t,1,1);
    		return this;
    	}

    	public Row password() {
    		PasswordField t = new PasswordField();
    		addNode(t,1,1);
    		return this;
    	}

    	public Row text(String prompt) {
    		TextField t = new TextField();
    		t.setPromptText(prompt);
    		addNode(t,1,1);
    		return this;
    	}

    	/**
    	 * The size sets the preferred column count, which drives the preferred width.
    	 */
    	public Row text(String prompt, int size) {
    		TextField t = new TextField();
    		t.setPrefColumnCount(size);
    		t.setPromptText(prompt);
    		addNode(t,1,1);
    		return this;
    	}
    	
    	public Row datePicker() {
    		// The picker returned by FxHacks is the one added to the grid.
    		DatePicker t = FxHacks.fixDatePicker(new DatePicker());
    		addNode(t,1,1);
    		return this;
    	}
    	
    	public Row checkbox() {
    		CheckBox t = new CheckBox();
    		addNode(t,1,1);
    		return this;
    	}
    	
    	public Row checkbox(String label) {
    		CheckBox t = new CheckBox(label);
    		addNode(t,1,1);
    		return this;
    	}
    	
    	public <T> Row field(StringConverter<T> conv) {
    		return field(null, conv, null);
    	}

       	public <T> Row field(String prompt,StringConverter<T> conv) {
       		return field(prompt, conv, null);
       	}
       	
       	// TODO Rename to textField? 
       	public <T> Row field(TextFormatter<T> formatter) {
    		// Needed before bind or readonly with a non-string value, which read the value through
    		// the formatter.
    		TextField t = new TextField();
    		t.setTextFormatter(formatter);
    		addNode(t,1,1);
    		return this;
       	}

    	/**
    	 * The formatter starts with a null value; the filter may be null.
    	 */
    	public<T> Row field(String prompt, StringConverter<T> conv, UnaryOperator<TextFormatter.Change> filter) {
    		TextFormatter<T> formatter = new TextFormatter<>(conv,null, filter);
    		// The prompt is set through withLastNode, which works because the new text field is
    		// the grid's last child.
    		field(formatter).withLastNode(t->((TextField)t).setPromptText(prompt));
    		return this;
    	}

    	/**
    	 * Keeps plain string values and adds the upper-case filter from Filters.
    	 */
    	public Row fieldUpperCase(String prompt) {
    		return  field(prompt, new DefaultStringConverter(), Filters.toUpperCase());
    	}

    	public Row fieldUpperCase() {
    		return fieldUpperCase(null);
    	}
    	
    	/**
    	 * A double row fills two grid rows, so the form row index moves on twice.
    	 */
    	public FormBuilder end() {
    		FormBuilder.this.endRow();
    		if (doubleRow) {
    			FormBuilder.this.endRow();
    		}
    		return FormBuilder.this;
    	}
    	
    	/**
    	 * The given priority becomes the row's vertical grow, with computed height and baseline
    	 * alignment.
    	 */
    	public FormBuilder end(Priority hGrow) {
    		end(new RowConstraints(Region.USE_COMPUTED_SIZE,Region.USE_COMPUTED_SIZE,Region.USE_COMPUTED_SIZE, hGrow, VPos.BASELINE, true));
    		return FormBuilder.this;
    	}
    	
    	/**
    	 * In a double row the label line gets default constraints and the field line gets c.
    	 */
    	public void end(RowConstraints c) {
    		if (doubleRow) {
    			FormBuilder.this.endRow();
    		}

    		FormBuilder.this.endRow(c);
    		// Recorded after endRow, so columns first used in this row get their constraints at
    		// the next endRow; label plus field leaves columnIndex 2, and the next row end pads to
    		// three columns.
    		FormBuilder.this.maxColumnIndex = Math.max(FormBuilder.this.maxColumnIndex, columnIndex);
    	}
    }


	/**
	 * Controllers that are not FxmlNamespaceAware are skipped without error.
	 */
	public static void build(FormBuilder form, Object controller) {
		if (controller instanceof FxmlNamespaceAware) {
			((FxmlNamespaceAware)controller).register(form.getNamespace());
		}
	}
}
