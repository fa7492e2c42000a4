/*
 * Factories that build Suppliers of MaterialCell renderers for the shared MaterialListItem.fxml
 * layout, one per way of pulling an item's fields. Each Supplier call creates a MaterialCell with
 * a fixed list of fxids and a lambda that maps each fxid to a value of the item, then loads the
 * FXML into it, so every renderer owns a fresh node tree. The variants differ only in how values
 * are obtained: from caller functions, from ORow values looked up by name, or from one function
 * keyed by FieldName. A null function or name leaves its slot null, which MaterialCell.bind shows
 * as empty text on a Labeled node. Loading errors are logged and the renderer is still returned.
 */
package uk.wellarix.mediamagic.fx.controller.list;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import javafx.scene.Node;

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.data.ORow;
import uk.wellarix.mediamagic.util.DateUtils;

public class MaterialCells
{
	/**
	 * The field that of() asks getString for: Id for the "key" node, Date for "date", Title,
	 * Subtitle and Description for the nodes of the same names.
	 */
	public static enum FieldName
	{
		Id,
		Date,
		Title,
		Subtitle,
		Description
	}

	/**
	 * Create no-arg method that can be used to supply cell instances
	 */
	public static <T> Supplier<CellRenderer<T>> withDateTime(final Function<T, Node> icon,
			final Function<T, LocalDateTime> date, final Function<T, String> title,
			final Function<T, String> subtitle,
			final Function<T, String> description)
	{
		return () ->
		{
			// The lambda is called once per fxid on every update; any fxid not matched returns
			// null.
			MaterialCell<T> li = new MaterialCell<T>(
					new String[] { "icon", "date", "title", "subtitle", "description" },
					(d, c) ->
					{
						if (icon != null && "icon".equals(c)) return icon.apply(d);
						// The date is turned into a string here, so the "date" node gets plain
						// text rather than a binding.
						if (date != null && "date".equals(c)) return DateUtils
								.formatShortest(date.apply(d));
						if (title != null && "title".equals(c)) return title.apply(d);
						if (subtitle != null && "subtitle".equals(c)) return subtitle.apply(d);
						if (description != null && "description".equals(c))
							return description.apply(d);
						return null;
					});
			try
			{
				// The resource is found relative to the MaterialCells package; a failure is only
				// logged.
				MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e)
			{
				MLogger.log(MaterialCells.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}

	/**
	 * Create no-arg method that can be used to supply cell instances
	 */
	public static <T> Supplier<CellRenderer<T>> withDate(final Function<T, Node> icon,
			final Function<T, LocalDate> date, final Function<T, String> title,
			final Function<T, String> subtitle,
			final Function<T, String> description)
	{
		return () ->
		{
			MaterialCell<T> li = new MaterialCell<T>(
					new String[] { "icon", "date", "title", "subtitle", "description" },
					(d, c) ->
					{
						if (icon != null && "icon".equals(c)) return icon.apply(d);
						// Same as the LocalDateTime variant, but formatting a LocalDate.
						if (date != null && "date".equals(c)) return DateUtils
								.formatShortest(date.apply(d));
						if (title != null && "title".equals(c)) return title.apply(d);
						if (subtitle != null && "subtitle".equals(c)) return subtitle.apply(d);
						if (description != null && "description".equals(c))
							return description.apply(d);
						return null;
					});
			try
			{
				MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e)
			{
				MLogger.log(MaterialCells.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}

	/**
	 * Create no-arg method that can be used to supply cell instances
	 */
	public static <T extends ORow> Supplier<CellRenderer<T>> withDate(final Function<T, Node> icon,
			final String date, final String title, String subtitle, String description)
	{
		return () ->
		{
			MaterialCell<T> li = new MaterialCell<T>(
					new String[] { "icon", "date", "title", "subtitle", "description" },
					(d, c) ->
					{
						if (icon != null && "icon".equals(c)) return icon.apply(d);
						// The value under the date name is cast to Timestamp, so any other type
						// throws and bind rethrows it with fxid "date".
						if (date != null && "date".equals(c)) return DateUtils
								.formatShortestTimestamp((Timestamp) d.getValueAt(date));
						// Raw values are passed on, so an observable value or a Node stored in the
						// row is bound or set as a graphic by bind.
						if (title != null && "title".equals(c)) return d.getValueAt(title);
						if (subtitle != null && "subtitle".equals(c)) return d.getValueAt(subtitle);
						if (description != null && "description".equals(c))
							return d.getValueAt(description);
						return null;
					});
			try
			{
				MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e)
			{
				MLogger.log(MaterialCells.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}

	/**
	 * Create no-arg method that can be used to supply cell instances
	 */
	public static <T> Supplier<CellRenderer<T>> withID(final Function<T, Node> icon,
			final Function<T, ? extends Object> id, final Function<T, ? extends Object> title,
			final Function<T, ? extends Object> subtitle,
			final Function<T, ? extends Object> description)
	{
		return () ->
		{
			MaterialCell<T> li = new MaterialCell<T>(
					new String[] { "icon", "date", "title", "subtitle", "description" },
					(d, c) ->
					{
						if (icon != null && "icon".equals(c)) return icon.apply(d);
						// The id fills the node with fxid "date"; the layout has no separate id
						// slot in this list.
						if (id != null && "date".equals(c)) return id.apply(d);
						if (title != null && "title".equals(c)) return title.apply(d);
						if (subtitle != null && "subtitle".equals(c)) return subtitle.apply(d);
						if (description != null && "description".equals(c))
							return description.apply(d);
						return null;
					});
			try
			{
				MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e)
			{
				MLogger.log(MaterialCells.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}

	/**
	 * Create no-arg method that can be used to supply cell instances
	 */
	public static <T extends ORow> Supplier<CellRenderer<T>> withID(final Function<T, Node> icon,
			final String id, final String title, String subtitle, String description)
	{
		return () ->
		{
			MaterialCell<T> li = new MaterialCell<T>(
					new String[] { "icon", "date", "title", "subtitle", "description" },
					(d, c) ->
					{
						if (icon != null && "icon".equals(c)) return icon.apply(d);
						// String concatenation turns the value into text, so 42 shows as "42" and
						// a null value as "null".
						if (id != null && "date".equals(c)) return "" + d.getValueAt(id);
						if (title != null && "title".equals(c)) return d.getValueAt(title);
						if (subtitle != null && "subtitle".equals(c)) return d.getValueAt(subtitle);
						if (description != null && "description".equals(c))
							return d.getValueAt(description);
						return null;
					});
			try
			{
				MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e)
			{
				MLogger.log(MaterialCells.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}

	/**
	 * Create no-arg method that can be used to supply cell instances
	 */
	public static <T extends ORow> Supplier<CellRenderer<T>> of(final Function<T, Node> icon,
			final BiFunction<FieldName, T, String> getString)
	{
		return () ->
		{
			// Unlike the other factories this list has a "key" fxid; if the layout has no such
			// node, bind skips it.
			MaterialCell<T> li = new MaterialCell<T>(
					new String[] { "icon", "key", "date", "title", "subtitle", "description" },
					(d, c) ->
					{
						if (icon != null && "icon".equals(c)) return icon.apply(d);
						// Only icon is checked for null; getString must be non-null, as it is
						// called for every fxid other than "icon".
						if ("key".equals(c)) return getString.apply(FieldName.Id, d);
						if ("date".equals(c)) return getString.apply(FieldName.Date, d);
						if ("title".equals(c)) return getString.apply(FieldName.Title, d);
						if ("subtitle".equals(c)) return getString.apply(FieldName.Subtitle, d);
						if ("description".equals(c))
							return getString.apply(FieldName.Description, d);
						return null;
					});
			try
			{
				MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
			} catch (Exception e)
			{
				MLogger.log(MaterialCells.class).log(Level.SEVERE, "Loading FXML", e);
			}
			return li;
		};
	}
}
