/*
 * A table cell that shows its value as text and switches to a TextField while editing. Text and
 * value are converted both ways by a StringConverter that can be swapped at runtime. An edit is
 * committed through the static commitEdit helper from four places: Enter, an edge-of-field key
 * release, focus loss, or an autofill pick. The helper parses the text, using the row's ORow when
 * the converter is a TableStringConverter, and passes the result to the cell's own commitEdit.
 * That override ignores nested commits, and the text field is created on the first edit and reused
 * after that.
 */
package uk.wellarix.mediamagic.fx.table;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.binding.AutoFill;
import uk.wellarix.mediamagic.fx.binding.AutoFillController;
import uk.wellarix.mediamagic.fx.converters.DateConverter;
import uk.wellarix.mediamagic.fx.converters.NumberConverter;
import uk.wellarix.mediamagic.fx.converters.TableStringConverter;
import uk.wellarix.mediamagic.fx.data.ORow;

public class MTextFieldTableCell <S,T> extends TableCell<S,T> implements WithConverter<T> {
	private static final Logger log = MLogger.log(MTextFieldTableCell.class);

    public static <S> Callback<TableColumn<S,String>, TableCell<S,String>> forTableColumn() {
    	return forTableColumn(new DefaultStringConverter());
    }

    /**
     * Every cell made by the returned factory gets the same converter instance, so any state the
     * converter holds is shared across cells.
     */
    public static <S,T> Callback<TableColumn<S,T>, TableCell<S,T>> forTableColumn(final StringConverter<T> converter) {
        return (TableColumn<S,T> column) -> new MTextFieldTableCell<>(converter);
    }

    // --- string converter
    private ObjectProperty<StringConverter<T>> converter =
            new SimpleObjectProperty<>(this, "converter");

    /**
     * The {@link StringConverter} property.
     */
	public final ObjectProperty<StringConverter<T>> converterProperty() {
        return converter;
    }

    /**
     * Sets the {@link StringConverter} to be used in this cell.
     */
	public final void setConverter(StringConverter<T> value) {
        converterProperty().set(value);
    }

    /**
     * Returns the {@link StringConverter} used in this cell.
     */
    @Override
	public final StringConverter<T> getConverter() {
        return converterProperty().get();
    }


    private TextField textField;
    private AutoFillController<?> autoFillController;

	private ObjectProperty<AutoFill<?>> autoFill = null;
	/**
	 * Created lazily, so cells that never touch autofill never allocate the property.
	 */
	public final ObjectProperty<AutoFill<?>> autoFillProperty() {
		if (autoFill == null) {
			autoFill = new SimpleObjectProperty<>();
		}
		return autoFill;
	}
	public final AutoFill<?> getAutoFill() {
		// Returns null without creating the property when it was never accessed.
		return autoFill == null ? null : autoFillProperty().get();
	}

	public final void setAutoFill(AutoFill<?> autoFill) {
		autoFillProperty().set(autoFill);
	}

	public MTextFieldTableCell() {
    	this(null);
    }

    public MTextFieldTableCell(final StringConverter<T> converter) {
    	this(converter, null);
    }

    /**
     * A null converter is accepted here, but any later commit then fails with
     * IllegalStateException, which is logged and not thrown.
     */
    public MTextFieldTableCell(final StringConverter<T> converter, AutoFill<?> autoFill) {
        this.getStyleClass().add("text-field-table-cell");
        setConverter(converter);
        setAutoFill(autoFill);
    }

    @Override
    public void startEdit() {
    	// The cell, the table and the column must all be editable; this reads the table and the
    	// column, so the cell must already be attached to both.
    	if (!isEditable() || !this.getTableView().isEditable() || !this.getTableColumn().isEditable()) {
            return;
        }
        super.startEdit();

        // super.startEdit can decline, so the field is only built and shown once editing has
        // really begun.
        if (isEditing()) {
            if (textField == null) {
                textField = createTextField();
            }

            CellUtils.startEdit(this, getConverter(), null, null, textField);
            // Focus matters because losing it later triggers a commit through the focus listener.
            textField.requestFocus();

        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();

        CellUtils.cancelEdit(this, getConverter(), null);
    }

    /**
     * Set while super.commitEdit runs, so commits set off by that commit (for example a focus
     * change) are dropped rather than nested.
     */
    boolean commitRunning = false;
    @Override
    public void commitEdit(T newValue) {
    	if (commitRunning) return;
    	try {
    		commitRunning = true;
        	super.commitEdit(newValue);
    	} finally {
    		commitRunning = false;
    	}
    }

    @Override
    public void updateItem(T item, boolean empty) {
    	try {
	        super.updateItem(item, empty);
	        // Numeric items are right-aligned for display; the editor gets its own alignment in
	        // createTextField.
	        if (item != null && item instanceof Number) {
	        	setAlignment(Pos.TOP_RIGHT);
	        }
	        CellUtils.updateItem(this, getConverter(), null, null, textField);
    	} catch (Throwable e) {
    		// Wraps any failure with the column id and row index so the failing cell can be
    		// located.
    		throw new RuntimeException("Exception thrown from column " + this.getTableColumn().getId() + " row " + this.getIndex() , e);
    	}
    }

	/**
	 * Arrow and Tab releases end the edit only while this field has focus; Left and Right do so
	 * only at the text's edges. With text "abc" and the caret at 3, Right returns true; with the
	 * caret at 1, it returns false and the caret just moves.
	 */
	public boolean isEndEditEvent(final TextField tf, KeyEvent e) {
		// While the autofill list is showing, navigation keys belong to the list, not to the
		// table.
		if (autoFillController != null && autoFillController.listVisible.get()) {
			return false;
		}
		if (e.getCode() == KeyCode.DOWN && tf.isFocused()) {
			return true;
		} else if (e.getCode() == KeyCode.UP && tf.isFocused()) {
			return true;
		} else if (e.getCode() == KeyCode.RIGHT && tf.isFocused()) {
			if (tf.getCaretPosition() >= Strings.length(tf.getText())) {
				return true;
			}
		} else if (e.getCode() == KeyCode.LEFT && tf.isFocused()) {
			if (tf.getCaretPosition() <= 0) {
				return true;
			}
		} else if (e.getCode() == KeyCode.TAB && tf.isFocused()) {
			return true;
		}
		return false;
	}

    private TextField createTextField() {
        final TextField tf = new TextField(CellUtils.getItemText(this, getConverter()));

        tf.setOnAction(event -> {
			// Records a synthetic ENTER press on the table before committing. A failed parse
			// leaves the edit open because orCancel is false.
			MTableViewBase.setCommitKeyEvent(getTableView(), new KeyEvent(KeyEvent.KEY_PRESSED, null, null, KeyCode.ENTER, false, false, false, false));

			commitEdit(this, getConverter(), textField, false);
			event.consume();
		});
        tf.setOnKeyReleased(event -> {
			// Escape and the end-edit keys are handled on release. A failed commit here also keeps
			// the editor open so the text can be corrected.
			if (event.getCode() == KeyCode.ESCAPE) {
		        cancelEdit();
		        event.consume();
        	} else if (isEndEditEvent(tf, event)) {
    			MTableViewBase.setCommitKeyEvent(getTableView(), event);
            commitEdit(this, getConverter(), textField, false);
        		event.consume();
        	}
		});

        tf.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue) {
				// On focus loss orCancel is true: text that fails to convert cancels the edit
				// instead of leaving a stale editor open.
				commitEdit(this, getConverter(), textField, true);
			}
		});

		final AutoFill<?> af = getAutoFill();
		if (af != null) {
			// Bound only when the field is first created, so an AutoFill set after the first edit
			// has no effect on this cell.
			autoFillController = AutoFillController.createAndBind(tf, af, false);
			autoFillController.setOnCommit(() -> commitEdit(this, getConverter(), tf, false));
		}
		// Number and date editors are right-aligned to match the displayed values.
		if (getConverter() instanceof NumberConverter || getConverter() instanceof DateConverter) {
			tf.setAlignment(Pos.BASELINE_RIGHT);
        }
        return tf;
    }

    /**
     * Parses the field text and commits it, returning false when conversion or commit throws.
     */
    private static <S,T> boolean commitEdit(TableCell<S,T> cell, StringConverter<T> converter, TextField textField, boolean orCancel) {
        // Nothing to commit if editing already ended, for example when focus leaves after Enter
        // committed; this counts as success.
        if (!cell.isEditing()) {
        	return true;
        }

        try {
            if (converter == null) {
                throw new IllegalStateException(
                    "Attempting to convert text input into Object, " +
                    "but provided StringConverter is null. Be sure to set a StringConverter " +
                    "in your cell factory.");
            }
            // A TableStringConverter also receives the row object, found by this cell's index in
            // the table's items.
            if (converter instanceof TableStringConverter && cell instanceof TableCell) {
            	@SuppressWarnings("unchecked")
				TableCell<ORow, T> tCell = (TableCell<ORow, T>) cell;
            	ORow row = tCell.getTableView().getItems().get(tCell.getIndex());
            	cell.commitEdit(((TableStringConverter<T>) converter).fromString(row, textField.getText()));
            } else {
                cell.commitEdit(converter.fromString(textField.getText()));
            }
            return true;
        } catch (Exception e) {
        	// The failure is only logged; orCancel decides whether the edit is cancelled or stays
        	// open.
        	log.info("Failed to commit", e);
        	if (orCancel) {
        		cell.cancelEdit();
        	}
        	return false;
        }
    }
}
