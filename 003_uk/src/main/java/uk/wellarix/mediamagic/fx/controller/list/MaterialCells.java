/*
 * Factories for MaterialCell renderers that share one layout, MaterialListItem.fxml beside this
 * class, with slots named icon, date, title, subtitle and description. Each method returns a
 * Supplier, so every get builds a new renderer and loads its own copy of the layout. The variants
 * differ only in how the value function reads an item. Some read it through caller functions; the
 * ORow variants read it through column names passed to getValueAt.
 */
package uk.wellarix.mediamagic.fx.controller.list;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.scene.Node;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.MFXMLLoader;
import uk.wellarix.mediamagic.fx.data.ORow;
import uk.wellarix.mediamagic.common.util.DateUtils;

public class MaterialCells {
    private static final Logger log = MLogger.log(MaterialCells.class);

    /**
     * Slot selectors passed to the getString callback of of; Id fills the key slot.
     */
    public enum FieldName {
        Id,
        Date,
        Title,
        Subtitle,
        Description;
    }

    /**
     * Builds renderers from caller functions, with the date slot read as a LocalDateTime.
     */
    public static <T>  Supplier<CellRenderer<T>> withDateTime (
            Function<T, Node> icon,
            Function<T, LocalDateTime> date,
            Function<T, String> title,
            Function<T, String> subtitle,
            Function<T, String> description) {
        return () -> {
            // A fixed name list means register keeps it instead of collecting names from the
            // layout. A name the layout lacks still gets a value, which bind drops.
            MaterialCell<T> li = new MaterialCell<T>(new String[] {"icon", "date", "title", "subtitle", "description"}, (d, c) -> {
                // A null function makes its slot's value null; MaterialCell.bind decides how null
                // shows for each node type.
                if(icon != null && "icon".equals(c)) return icon.apply(d);
                // The date reaches the cell as the result of DateUtils.formatShortest, not as the
                // raw value.
                if(date != null && "date".equals(c)) return DateUtils.formatShortest(date.apply(d));
                if(title != null && "title".equals(c)) return title.apply(d);
                if(subtitle != null && "subtitle".equals(c)) return subtitle.apply(d);
                if(description != null && "description".equals(c)) return description.apply(d);
                return null;
            });
            try {
                // getResource looks beside this class. If loading throws, the error is only logged
                // and the renderer is returned anyway.
                MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
            } catch (Exception e) {
                log.error("Loading FXML", e);
            }
            return li;
        };
    }
    /**
     * Same as withDateTime, but the date slot reads a LocalDate.
     */
    public static <T> Supplier<CellRenderer<T>> withDate (
            Function<T, Node> icon,
            Function<T, LocalDate> date,
            Function<T, String> title,
            Function<T, String> subtitle,
            Function<T, String> description) {
        return () -> {
            MaterialCell<T> li = new MaterialCell<T>(new String[] {"icon", "date", "title", "subtitle", "description"}, (d, c) -> {
                if(icon != null && "icon".equals(c)) return icon.apply(d);
                if(date != null && "date".equals(c)) return DateUtils.formatShortest(date.apply(d));
                if(title != null && "title".equals(c)) return title.apply(d);
                if(subtitle != null && "subtitle".equals(c)) return subtitle.apply(d);
                if(description != null && "description".equals(c)) return description.apply(d);
                return null;
            });
            try {
                MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
            } catch (Exception e) {
                log.error("Loading FXML", e);
            }
            return li;
        };
    }
    /**
     * For ORow items, slots are filled from the columns whose names are given, read through
     * getValueAt.
     */
    public static <T extends ORow> Supplier<CellRenderer<T>> withDate(
            Function<T, Node> icon,
            String date,
            String title,
            String subtitle,
            String description) {
        return () -> {
            MaterialCell<T> li = new MaterialCell<T>(new String[] {"icon", "date", "title", "subtitle", "description"}, (d, c) -> {
                if(icon != null && "icon".equals(c)) return icon.apply(d);
                // The date column's value is cast to Timestamp. Any other type throws, and bind
                // rethrows it naming the date slot.
                if(date != null && "date".equals(c)) return DateUtils.formatShortestTimestamp((Timestamp) d.getValueAt(date));
                // Column values pass through as they are, so their runtime type picks the branch
                // in MaterialCell.bind; an ObservableStringValue, for example, is bound live.
                if(title != null && "title".equals(c)) return d.getValueAt(title);
                if(subtitle != null && "subtitle".equals(c)) return d.getValueAt(subtitle);
                if(description != null && "description".equals(c)) return d.getValueAt(description);
                return null;
            });
            try {
                MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
            } catch (Exception e) {
                log.error("Loading FXML", e);
            }
            return li;
        };
    }
    /**
     * Shows an identifier instead of a date. Values may be any object; the cell binds them if they
     * are observable, or turns them into text for text nodes.
     */
    public static <T>  Supplier<CellRenderer<T>> withID (
            Function<T, Node> icon,
            Function<T, ? extends Object> id,
            Function<T, ? extends Object> title,
            Function<T, ? extends Object> subtitle,
            Function<T, ? extends Object> description) {
        return () -> {
            MaterialCell<T> li = new MaterialCell<T>(new String[] {"icon", "date", "title", "subtitle", "description"}, (d, c) -> {
                if(icon != null && "icon".equals(c)) return icon.apply(d);
                // The id goes into the layout's date slot.
                if(id != null && "date".equals(c)) return id.apply(d);
                if(title != null && "title".equals(c)) return title.apply(d);
                if(subtitle != null && "subtitle".equals(c)) return subtitle.apply(d);
                if(description != null && "description".equals(c)) return description.apply(d);
                return null;
            });
            try {
                MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
            } catch (Exception e) {
                log.error("Loading FXML", e);
            }
            return li;
        };
    }
    public static <T extends ORow> Supplier<CellRenderer<T>> withID(
            Function<T, Node> icon,
            String id,
            String title,
            String subtitle,
            String description) {
        return () -> {
            MaterialCell<T> li = new MaterialCell<T>(new String[] {"icon", "date", "title", "subtitle", "description"}, (d, c) -> {
                if(icon != null && "icon".equals(c)) return icon.apply(d);
                // Concatenating with an empty string makes the id text: 42 becomes "42", and a
                // null value becomes "null".
                if(id != null && "date".equals(c)) return "" + d.getValueAt(id);
                if(title != null && "title".equals(c)) return d.getValueAt(title);
                if(subtitle != null && "subtitle".equals(c)) return d.getValueAt(subtitle);
                if(description != null && "description".equals(c)) return d.getValueAt(description);
                return null;
            });
            try {
                MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
            } catch (Exception e) {
                log.error("Loading FXML", e);
            }
            return li;
        };
    }

    /**
     * One callback fills every text slot and is told which FieldName is wanted.
     */
    public static <T extends ORow> Supplier<CellRenderer<T>> of (
            Function<T, Node> icon,
            BiFunction<FieldName, T, String> getString) {
        return () -> {
            // This list adds a key slot. If the layout has no node named key, getString is still
            // asked for Id and the result is dropped.
            MaterialCell<T> li = new MaterialCell<T>(new String[] {"icon", "key", "date", "title", "subtitle", "description"}, (d, c) -> {
                if(icon != null && "icon".equals(c)) return icon.apply(d);
                // Text slots have no null guard, so getString is called for each of them and must
                // be non-null.
                if("key".equals(c)) return getString.apply(FieldName.Id, d);
                if("date".equals(c)) return getString.apply(FieldName.Date, d);
                if("title".equals(c)) return getString.apply(FieldName.Title, d);
                if("subtitle".equals(c)) return getString.apply(FieldName.Subtitle, d);
                if("description".equals(c)) return getString.apply(FieldName.Description, d);
                return null;
            });
            try {
                MFXMLLoader.loadFX(MaterialCells.class.getResource("MaterialListItem.fxml"), li);
            } catch (Exception e) {
                log.error("Loading FXML", e);
            }
            return li;
        };
    }
}
