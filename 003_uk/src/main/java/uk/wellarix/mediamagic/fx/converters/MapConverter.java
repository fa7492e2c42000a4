/*
 * Converts values to labels through a BiMap in both directions, and supplies table and tree-table
 * cell factories whose ComboBox cells add word-start autocomplete with a hint tooltip.
 */
package uk.wellarix.mediamagic.fx.converters;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.ComboBoxTreeTableCell;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.helpers.ComboBoxes;
import uk.wellarix.mediamagic.fx.misc.BiMap;

public class MapConverter<T> extends StringConverter<T> {
	final private static Logger log = MLogger.log(MapConverter.class);

	final BiMap<T, String> map;

	public MapConverter(BiMap<T, String> map) {
		this.map = map;
	}

	@Override public T fromString(String string) {
		if (string == null || string.length() == 0) {
			return null;
		}
		// Reverse lookup from label to key in the BiMap.
		return map.getKey(string);
	}

	@Override public String toString(T object) {
		// Values missing from the map fall back to their own toString, so they still display.
		if (map.existsKey(object)) {
			return map.getValue(object);
		}
		return object == null ? "" : object.toString();
	}

	@Override
	public String toString() {
		return super.toString()+"\n"+map.toString();
	}

	/**
	 * Each cell made by this factory owns its own tooltip; the popup is shown through the
	 * autocomplete callback, and every edit end hides it.
	 */
	public static <S, T> Callback<TableColumn<S, T>, TableCell<S, T>> forTableColumn(StringConverter<T> converter,ObservableList<T> items) {
		return new Callback<TableColumn<S, T>, TableCell<S, T>>() {
			@Override
			public TableCell<S, T> call(TableColumn<S, T> param) {
				return new ComboBoxTableCell<S,T>(converter,items){
					Tooltip popup = new Tooltip();

					private void showPopup(String message)
					{
						try {
							popup.setText(message);
							popup.setOpacity(0.6);
							// An empty message from the autocomplete hides the hint instead of
							// showing an empty tooltip.
							if (message.length() == 0) {
								popup.hide();
							}
							else {
								// Places the tooltip at the cell's bottom-left corner in screen
								// coordinates.
								Point2D p = localToScreen(0, getHeight());
								popup.show(this, p.getX(), p.getY());
							}
						} catch (IllegalArgumentException e) {
							// The exception is logged rather than rethrown, so a failed popup
							// leaves editing running.
							log.error(e.getMessage(), e);
						}
					}
					@Override
					public void startEdit()
					{
						// super.startEdit installs the ComboBox as the graphic, so it must run
						// before getGraphic is read.
						super.startEdit();
						Node n  = getGraphic();
						if (n instanceof ComboBox) {
							ComboBox<?> cb = (ComboBox<?>)n;
							ComboBoxes.setAutoCompleteBehaviourTable(cb,ComboBoxes.WORD_STARTS_WITH,s -> showPopup(s));
						}

						n.requestFocus();
					}

					@Override
					public void cancelEdit()
					{
						popup.hide();
						super.cancelEdit();
					}

					@Override
					public void commitEdit(T newValue)
					{
						popup.hide();
						super.commitEdit(newValue);
						// Sets the item after committing so the cell holds the new value at once.
						itemProperty().set(newValue);
					}
				};
			}

		};
	}

	/**
	 * Tree-table counterpart of forTableColumn, with the same tooltip hint and autocomplete during
	 * editing.
	 */
	public static <S, T> Callback<TreeTableColumn<S, T>, TreeTableCell<S, T>> forTreeTableColumn(StringConverter<T> converter,ObservableList<T> items) {
		return new Callback<TreeTableColumn<S, T>, TreeTableCell<S, T>>() {
			@Override
			public TreeTableCell<S, T> call(TreeTableColumn<S, T> param) {
				return new ComboBoxTreeTableCell<S,T>(converter,items){
					Tooltip popup = new Tooltip();

					private void showPopup(String message)
					{
						try {
							popup.setText(message);
							popup.setOpacity(0.6);
							if (message.length() == 0) {
								popup.hide();
							}
							else {
								Point2D p = localToScreen(0, getHeight());
								popup.show(this, p.getX(), p.getY());
							}
						} catch (IllegalArgumentException e) {
							log.error(e.getMessage(), e);
						}
					}
					@Override
					public void startEdit()
					{
						super.startEdit();
						Node n  = getGraphic();
						if (n instanceof ComboBox) {
							ComboBox<?> cb = (ComboBox<?>)n;
							ComboBoxes.setAutoCompleteBehaviourTable(cb,ComboBoxes.WORD_STARTS_WITH,s -> showPopup(s));
						}

						n.requestFocus();
					}

					@Override
					public void cancelEdit()
					{
						popup.hide();
						super.cancelEdit();
					}

					@Override
					public void commitEdit(T newValue)
					{
						popup.hide();
						super.commitEdit(newValue);
					}
				};
			}

		};
	}

}
