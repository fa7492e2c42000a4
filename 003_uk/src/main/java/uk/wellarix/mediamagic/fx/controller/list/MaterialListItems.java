/*
 * Builds ListView cell factories that show items through one FXML layout. Every factory returns a
 * callback. Each time the list asks for a cell, the callback makes a new MListItem from a fixed
 * set of slot names and a lambda, then loads MaterialListItem.fxml into that cell. The lambda maps
 * an item and a slot name to the value shown in that slot. The overloads differ only in where slot
 * values come from: separate functions per slot, named ORow columns, or one function keyed by
 * FieldName.
 */
package uk.wellarix.mediamagic.fx.controller.list;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.data.ORow;
import uk.wellarix.mediamagic.common.util.DateUtils;

public class MaterialListItems {

	/**
	 * Shared by all factories to report FXML load failures. A failed load is logged and the cell
	 * is still returned.
	 */
	private final static Logger log = MLogger.log(MaterialListItems.class);

	/**
	 * Keys passed to the getString function of of(), one for each text slot; Id feeds the "key"
	 * slot.
	 */
	public enum FieldName {
		Id, Date, Title, Subtitle, Description
	}

	/**
	 * Any extractor may be null, and its slot then shows null. The date is turned into text by
	 * DateUtils.formatShortest before it reaches the cell.
	 */
	public static <T> Callback<ListView<T>, ListCell<T>> withDateTime(
			Function<T, Node> icon, Function<T, LocalDateTime> date,
			Function<T, String> title, Function<T, String> subtitle,
			Function<T, String> description) {
		return listView -> {
			// The slot names are distinct, so at most one branch of the lambda matches and the
			// order of the checks does not change the result. An unknown slot name yields null.
			MListItem<T> li = new MListItem<T>(new String[] { "icon", "date",
					"title", "subtitle", "description" }, (d, c) -> {
				if (icon != null) {
					if ("icon".equals(c)) {
						return icon.apply(d);
					}
				}
				if (date != null) {
					if ("date".equals(c)) {
						return DateUtils.formatShortest(date.apply(d));
					}
				}
				if (title != null) {
					if ("title".equals(c)) {
						return title.apply(d);
					}
				}
				if (subtitle != null) {
					if ("subtitle".equals(c)) {
						return subtitle.apply(d);
					}
				}
				if (description != null) {
					if ("description".equals(c)) {
						return description.apply(d);
					}
				}
				return null;
			});
			// The FXML is loaded into each new cell, so every call of the callback repeats the
			// load.
			try {
				MFXMLLoader.loadFX(MaterialListItems.class
						.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e) {
				log.error("Loading FXML", e);
			}
			return li;
		};

	}

	/**
	 * Works like withDateTime but takes a LocalDate; only the type passed to
	 * DateUtils.formatShortest differs.
	 */
	public static <T> Callback<ListView<T>, ListCell<T>> withDate(
			Function<T, Node> icon, Function<T, LocalDate> date,
			Function<T, String> title, Function<T, String> subtitle,
			Function<T, String> description) {
		return listView -> {
			MListItem<T> li = new MListItem<T>(new String[] { "icon", "date",
					"title", "subtitle", "description" }, (d, c) -> {
				if (icon != null) {
					if ("icon".equals(c)) {
						return icon.apply(d);
					}
				}
				if (date != null) {
					if ("date".equals(c)) {
						return DateUtils.formatShortest(date.apply(d));
					}
				}
				if (title != null) {
					if ("title".equals(c)) {
						return title.apply(d);
					}
				}
				if (subtitle != null) {
					if ("subtitle".equals(c)) {
						return subtitle.apply(d);
					}
				}
				if (description != null) {
					if ("description".equals(c)) {
						return description.apply(d);
					}
				}
				return null;
			});
			try {
				MFXMLLoader.loadFX(MaterialListItems.class
						.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e) {
				log.error("Loading FXML", e);
			}
			return li;
		};

	}

	/**
	 * Reads slot values from ORow columns named by the strings, and a null name leaves its slot
	 * null. The date column must hold a Timestamp or null, because its value is cast before
	 * formatting. Title, subtitle and description return the raw column value, not a string.
	 */
	public static <T extends ORow> Callback<ListView<T>, ListCell<T>> withDate(
			Function<T, Node> icon, String date, String title, String subtitle,
			String description) {
		return listView -> {
			MListItem<T> li = new MListItem<T>(new String[] { "icon", "date",
					"title", "subtitle", "description" }, (d, c) -> {
				if (icon != null) {
					if ("icon".equals(c)) {
						return icon.apply(d);
					}
				}
				if (date != null) {
					if ("date".equals(c)) {
						return DateUtils.formatShortestTimestamp((Timestamp) d.getValueAt(date));
					}
				}
				if (title != null) {
					if ("title".equals(c)) {
						return d.getValueAt(title);
					}
				}
				if (subtitle != null) {
					if ("subtitle".equals(c)) {
						return d.getValueAt(subtitle);
					}
				}
				if (description != null) {
					if ("description".equals(c)) {
						return d.getValueAt(description);
					}
				}
				return null;
			});
			try {
				MFXMLLoader.loadFX(MaterialListItems.class
						.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e) {
				log.error("Loading FXML", e);
			}
			return li;
		};

	}

	/**
	 * Shows the id in the "date" slot. Every text value goes through Objects.toString, so a null
	 * result from an extractor shows as the text "null". For example, an item whose title function
	 * returns null shows "null" as its title.
	 */
	public static <T> Callback<ListView<T>, ListCell<T>> withID(
			Function<T, Node> icon, Function<T, ? extends Object> id,
			Function<T, ? extends Object> title,
			Function<T, ? extends Object> subtitle,
			Function<T, ? extends Object> description) {
		return listView -> {
			MListItem<T> li = new MListItem<T>(new String[] { "icon", "date",
					"title", "subtitle", "description" }, (d, c) -> {
				if (icon != null) {
					if ("icon".equals(c)) {
						return icon.apply(d);
					}
				}
				if (id != null) {
					if ("date".equals(c)) {
						return Objects.toString(id.apply(d));
					}
				}
				if (title != null) {
					if ("title".equals(c)) {
						return Objects.toString(title.apply(d));
					}
				}
				if (subtitle != null) {
					if ("subtitle".equals(c)) {
						return Objects.toString(subtitle.apply(d));
					}
				}
				if (description != null) {
					if ("description".equals(c)) {
						return Objects.toString(description.apply(d));
					}
				}
				return null;
			});
			try {
				MFXMLLoader.loadFX(MaterialListItems.class
						.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e) {
				log.error("Loading FXML", e);
			}
			return li;
		};

	}

	/**
	 * Column-name variant of withID. The id column is turned into text by string concatenation, so
	 * a null value likewise shows as "null", while the other columns are returned as stored.
	 */
	public static <T extends ORow> Callback<ListView<T>, ListCell<T>> withID(
			Function<T, Node> icon, String id, String title, String subtitle,
			String description) {
		return listView -> {
			MListItem<T> li = new MListItem<T>(new String[] { "icon", "date",
					"title", "subtitle", "description" }, (d, c) -> {
				if (icon != null) {
					if ("icon".equals(c)) {
						return icon.apply(d);
					}
				}
				if (id != null) {
					if ("date".equals(c)) {
						return "" + d.getValueAt(id);
					}
				}
				if (title != null) {
					if ("title".equals(c)) {
						return d.getValueAt(title);
					}
				}
				if (subtitle != null) {
					if ("subtitle".equals(c)) {
						return d.getValueAt(subtitle);
					}
				}
				if (description != null) {
					if ("description".equals(c)) {
						return d.getValueAt(description);
					}
				}
				return null;
			});
			try {
				MFXMLLoader.loadFX(MaterialListItems.class
						.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e) {
				log.error("Loading FXML", e);
			}
			return li;
		};

	}

	/**
	 * Adds a "key" slot ahead of the five used elsewhere and routes every text slot through
	 * getString with the matching FieldName. For example, the "subtitle" slot calls
	 * getString.apply(FieldName.Subtitle, item). Only icon may be null; getString must be non-null
	 * because it is called for every text slot.
	 */
	public static <T extends ORow> Callback<ListView<T>, ListCell<T>> of(
			Function<T, Node> icon, BiFunction<FieldName, T, String> getString) {
		return listView -> {
			MListItem<T> li = new MListItem<T>(new String[] { "icon", "key",
					"date", "title", "subtitle", "description" }, (d, c) -> {
				if (icon != null) {
					if ("icon".equals(c)) {
						return icon.apply(d);
					}
				}
				if ("key".equals(c)) {
					return getString.apply(FieldName.Id, d);
				}
				if ("date".equals(c)) {
					return getString.apply(FieldName.Date, d);
				}
				if ("title".equals(c)) {
					return getString.apply(FieldName.Title, d);
				}
				if ("subtitle".equals(c)) {
					return getString.apply(FieldName.Subtitle, d);
				}
				if ("description".equals(c)) {
					return getString.apply(FieldName.Description, d);
				}
				return null;
			});
			try {
				MFXMLLoader.loadFX(MaterialListItems.class
						.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e) {
				log.error("Loading FXML", e);
			}
			return li;
		};

	}
}
