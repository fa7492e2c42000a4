/*
 * Builds ListView cell factories; each call of a factory creates an MListItem, loads the bundled
 * MaterialListItem.fxml into it and supplies a lookup from fx:id to the value shown. The variants
 * differ only in where values come from: functions applied to the item, or column names read from
 * an ORow through getValueAt. The withDate and withID variants fill the ids icon, date, title,
 * subtitle and description; of also fills "key". An FXML load failure is logged and the cell is
 * still returned; MListItem.updateItem then finds no view and shows no graphic.
 */
package uk.wellarix.mediamagic.fx.controller.list;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;

import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.data.ORow;
import uk.wellarix.mediamagic.util.DateUtils;

public class MaterialListItems {

	/**
	 * Tells the getString function in of which field is wanted; Id feeds the "key" node.
	 */
	public enum FieldName {Id, Date, Title, Subtitle, Description};

	/**
	 * A null function makes that id yield null, which MListItem.bind leaves unchanged on a Labeled
	 * node.
	 */
	public static <T> Callback<ListView<T>, ListCell<T>> withDate(Function<T, Node> icon, Function<T, LocalDateTime> date, Function<T, String> title, Function<T, String> subtitle, Function<T, String> description) {
		return (listView) -> {
			MListItem<T> li = new MListItem<>(new String[] {"icon", "date", "title", "subtitle", "description"}, (d, c) -> {
				if (icon != null && "icon".equals(c)) return icon.apply(d);
				if (date != null && "date".equals(c)) return DateUtils.formatShortest(date.apply(d)); 
				if (title != null && "title".equals(c)) return title.apply(d); 
				if (subtitle != null && "subtitle".equals(c)) return subtitle.apply(d);
				if (description != null && "description".equals(c)) return description.apply(d);
				return null;
			});
			try {
				MFXMLLoader.loadFX(MaterialListItems.class.getResource("MaterialListItem.fxml"), li);
			}
			catch(Exception e) {
				MLogger.log(MaterialListItems.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}

	/**
	 * Arguments are ORow column names; values are returned as stored, so a non-String value fails
	 * the String cast in bind for Text or TextInputControl nodes but is ignored by a Labeled node.
	 */
	public static <T extends ORow> Callback<ListView<T>, ListCell<T>> withDate(Function<T, Node> icon, String date, String title, String subtitle, String description) {
		return (listView) -> {
			MListItem<T> li = new MListItem<>(new String[] {"icon", "date", "title", "subtitle", "description"}, (d, c) -> {
				if (icon != null && "icon".equals(c)) return icon.apply(d);
				// The date column must hold a Timestamp, otherwise the cast throws and bind
				// rethrows it with "While processing column date".
				if (date != null && "date".equals(c)) return DateUtils.formatShortestTimestamp((Timestamp)d.getValueAt(date)); 
				if (title != null && "title".equals(c)) return d.getValueAt(title); 
				if (subtitle != null && "subtitle".equals(c)) return d.getValueAt(subtitle); 
				if (description != null && "description".equals(c)) return d.getValueAt(description); 
				return null;
			});
			try {
				MFXMLLoader.loadFX(MaterialListItems.class.getResource("MaterialListItem.fxml"), li);
			}
			catch(Exception e) {
				MLogger.log(MaterialListItems.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}

	/**
	 * The id is shown in the node whose fx:id is "date".
	 */
	public static <T> Callback<ListView<T>, ListCell<T>> withID(Function<T, Node> icon, Function<T, ? extends Object> id, Function<T, ? extends Object> title, Function<T, ? extends Object> subtitle, Function<T, ? extends Object> description) {
		return (listView) -> {
			MListItem<T> li = new MListItem<>(new String[] {"icon", "date", "title", "subtitle", "description"}, (d, c) -> {
				if (icon != null && "icon".equals(c)) return icon.apply(d);
				// Objects.toString turns a null result into the text "null" and, for example, 42
				// into "42".
				if (id != null && "date".equals(c)) return Objects.toString(id.apply(d)); 
				if (title != null && "title".equals(c)) return Objects.toString(title.apply(d)); 
				if (subtitle != null && "subtitle".equals(c)) return Objects.toString(subtitle.apply(d));
				if (description != null && "description".equals(c)) return Objects.toString(description.apply(d));
				return null;
			});
			try {
				MFXMLLoader.loadFX(MaterialListItems.class.getResource("MaterialListItem.fxml"), li);
			}
			catch(Exception e) {
				MLogger.log(MaterialListItems.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}
	
	public static <T extends ORow> Callback<ListView<T>, ListCell<T>> withID(Function<T, Node> icon, String id, String title, String subtitle, String description) {
		return (listView) -> {
			MListItem<T> li = new MListItem<>(new String[] {"icon", "date", "title", "subtitle", "description"}, (d, c) -> {
				if (icon != null && "icon".equals(c)) return icon.apply(d);
				// String concatenation also renders a missing value as "null"; the other columns
				// are passed through unconverted.
				if (id != null && "date".equals(c)) return ""+d.getValueAt(id); 
				if (title != null && "title".equals(c)) return d.getValueAt(title); 
				if (subtitle != null && "subtitle".equals(c)) return d.getValueAt(subtitle); 
				if (description != null && "description".equals(c)) return d.getValueAt(description); 
				return null;
			});
			try {
				MFXMLLoader.loadFX(MaterialListItems.class.getResource("MaterialListItem.fxml"), li);
			}
			catch(Exception e) {
				MLogger.log(MaterialListItems.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}
	
	/**
	 * getString is called for every text id without a null check, so it must be non-null; only
	 * icon may be null.
	 */
	public static <T extends ORow> Callback<ListView<T>, ListCell<T>> of(Function<T, Node> icon, BiFunction<FieldName, T, String> getString) {

		return (listView) -> {
			// If the FXML has no "key" node, bind finds no entry for it and skips that id.
			MListItem<T> li = new MListItem<>(new String[] {"icon", "key", "date", "title", "subtitle", "description"}, (d, c) -> {
				if (icon != null && "icon".equals(c)) return icon.apply(d);
				if ("key".equals(c)) return getString.apply(FieldName.Id, d); 
				if ("date".equals(c)) return getString.apply(FieldName.Date, d); 
				if ("title".equals(c)) return getString.apply(FieldName.Title, d); 
				if ("subtitle".equals(c)) return getString.apply(FieldName.Subtitle, d); 
				if ("description".equals(c)) return getString.apply(FieldName.Description, d); 
				return null;
			});
			try {
				MFXMLLoader.loadFX(MaterialListItems.class.getResource("MaterialListItem.fxml"), li);
			}
			catch(Exception e) {
				MLogger.log(MaterialListItems.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}
}
