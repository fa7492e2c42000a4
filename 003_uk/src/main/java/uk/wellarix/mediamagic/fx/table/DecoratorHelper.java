/*
 * Styles a JavaFX table row, table cell or list cell by binding the cell's style to a string
 * binding that is computed lazily. On each recompute it clears its decoration properties and hands
 * the current item and itself to the Decorator. It then turns whichever properties the decorator
 * set into inline CSS, while the tooltip property is pushed straight to the cell's tooltip by a
 * listener. The style recomputes when the cell's selected, item or empty state, the decorator or
 * the validity changes, when an Observable item changes, and optionally when the owning view's
 * selected index changes. Static helpers store and look up a helper in a node's properties map
 * under one fixed key.
 */
package uk.wellarix.mediamagic.fx.table;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Cell;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.converters.ColorConverter;
import uk.wellarix.mediamagic.fx.helpers.Colors;

/**
 * An opinionated helper class for setting the styles of a cell via a decorator.
 * <p>
 * Does not pretend to be some universal decorator.
 * <p>
 * This class is bound to a cell such that its contents are called when the cell is 
 * actually drawn. 
 * 
 */
public class DecoratorHelper<T> implements Decoratable {

    private static Logger log = MLogger.log(DecoratorHelper.class);
    
    /**
     * Draws the strike as a thin band of strikecolor at mid-height over the row's own background;
     * strikecolor is a looked-up colour that must be declared earlier in the same style string,
     * which computeValue does just before appending this.
     */
    public static String STYLE_STRIKETHROUGH = "transcolor: -fx-background; -fx-background-color: linear-gradient(from 0% 0% to 0% 100%, transcolor, transcolor 45%, strikecolor 50%, transcolor 55%, transcolor);";
    
    public static final String TEXT_GREY_FILL = "-fx-text-fill: grey;";
    public static final String TEXT_BOLD = "-fx-font-weight: bold;";

    /**
     * Set to true by any set on a property made by createProperty or createStringProperty, and
     * cleared as the last step of reset; computeValue reads it after decorate to tell whether the
     * decorator set anything at all.
     */
    private boolean updated = false;
    
    /**
     * The decorator is updated on the first pass whether this is dirty or not. But subsequent changes to 
     * the underlying data <i>cannot</i> provide any trigger to change the display. This is unlikely to
     * be an issue, but this switch can force row refreshes on selection changes.  
     */
    private final BooleanProperty watchSelection = new SimpleBooleanProperty(false);
    public final BooleanProperty watchSelectionProperty() { return watchSelection; }
    
    /**
     * The caller's property, used as it is rather than copied; it is a dependency of rowStyle, so
     * swapping the decorator restyles the cell.
     */
    private final ObjectProperty<Decorator<T>> decorator;
    public final ObjectProperty<Decorator<T>> decoratorProperty() { return decorator;}
    
    /**
     * Unselected cells use this as the inner background; selected cells use it darkened only when
     * its saturation is above 0.5.
     */
    private final ObjectProperty<Color> fillColor = createProperty();
    public final ObjectProperty<Color> fillColorProperty() { return fillColor; }
    
    private final StringProperty style = createStringProperty();
    public final StringProperty styleProperty() { return style; }
    
    private final ObjectProperty<Color> fontColor = createProperty();
    public final ObjectProperty<Color> fontColorProperty() { return fontColor; }
    
    private final ObjectProperty<Color> strikeThrough = createProperty();
    public final ObjectProperty<Color> strikeThroughProperty() { return strikeThrough; }

    private final ObjectProperty<FontWeight> fontWeight = createProperty();
    public final ObjectProperty<FontWeight> fontWeightProperty() { return fontWeight; }
    
    private final ObjectProperty<FontPosture> fontPosture = createProperty();
    public final ObjectProperty<FontPosture> fontPostureProperty() { return fontPosture; }
    
    /**
     * Not part of the style string; tooltipListener pushes its changes to the cell's Tooltip.
     */
    private final StringProperty tooltipText = createStringProperty();
    public final StringProperty tooltipTextProperty() { return tooltipText; }
    
    /**
     * Gates decoration: when false, computeValue returns null without calling the decorator.
     */
    private final ObservableBooleanValue valid;
    public final ObservableBooleanValue validProperty() { return valid; }
    
    final boolean isValid() { return valid.get(); }
    
    private final Cell<T> cell;
    
    /**
     * Bound to the cell's style. Computing it has side effects (reset, then decorate), so these
     * run only when the style is read after an invalidation, not on each change.
     */
    private final StringBinding rowStyle;
    
    /**
     * Strong reference kept so the weak wrapper below stays live for as long as the helper does.
     */
    protected final InvalidationListener invalidateRowStyle;

    /**
     * Registered on items and selection models so that those longer-lived observables do not keep
     * this helper and its cell reachable.
     */
    protected final WeakInvalidationListener weakInvalidateRowStyle;

    // strong reference so the weakly registered tooltip listener is not collected
    private final ChangeListener<String> tooltipListener;

    public final boolean isSelected() { return cell.isSelected(); }
    
    /**
     * The asserts check the preconditions only when assertions are enabled; otherwise a null fails
     * later, inside createCellStyle.
     */
    protected DecoratorHelper(Cell<T> cell, ObjectProperty<Decorator<T>> decorator, ObservableBooleanValue valid) {
        assert(valid != null);
        assert(decorator != null);
        assert(cell != null);
        
        this.decorator = decorator;
        this.cell = cell;
        this.valid = valid;
        
        // Must follow the three assignments above, because the binding's initializer binds to
        // cell, decorator and valid and would fail on null.
        rowStyle = createCellStyle();

        invalidateRowStyle = (v) -> { rowStyle.invalidate(); };
        weakInvalidateRowStyle = new WeakInvalidationListener(invalidateRowStyle);
        
        // Once bound, the cell's style cannot be set directly; all inline styling has to go
        // through the properties of this helper.
        cell.styleProperty().bind(rowStyle);
        
        // Moves the weak listener from the old item to the new one when they implement Observable,
        // so changes inside an item restyle the cell; other items restyle only when they are
        // replaced.
        cell.itemProperty().addListener((ChangeListener<T>) (v, o, n) -> {
            if (o instanceof Observable) { ((Observable) o).removeListener(weakInvalidateRowStyle); }
            if (n instanceof Observable) { ((Observable) n).addListener(weakInvalidateRowStyle); }
        });
        
        // Empty text with an existing tooltip blanks that tooltip's text but keeps the Tooltip;
        // otherwise it creates a tooltip on first use or updates the existing one's text.
        tooltipListener = (v, o, n) -> {
            String text = n;
            if (Strings.isEmpty(text) && cell.getTooltip() != null) {
                cell.getTooltip().setText(null);
            }
            else if (cell.getTooltip() == null) {
                cell.setTooltip(new Tooltip(text));
            }
            else {
                cell.getTooltip().setText(text);
            }
        };
        // Registered weakly, with the strong reference held in the tooltipListener field.
        tooltipText.addListener(new WeakChangeListener<>(tooltipListener));
    }
    
    /**
     * Creates a property that marks this helper as updated whenever it is set.
     */
    public <S> ObjectProperty<S> createProperty() {
        // Overriding set also covers setValue, which delegates to set, so every direct assignment
        // marks the helper as updated.
        return new SimpleObjectProperty<S>() {
            @Override public void set(S newValue) { super.set(newValue); updated = true; } 
        };
    }
    
    public StringProperty createStringProperty() {
        return new SimpleStringProperty() {
            @Override public void set(String newValue) { super.set(newValue); updated = true; } 
        };
    }
    
    /**
     * When the row moves between tables, the selection listener moves with it, but it is added
     * only while watchSelection is on.
     */
    public DecoratorHelper(TableRow<T> cell, ObjectProperty<Decorator<T>> decorator, Predicate<T> test) {
        this(cell, decorator, createValidTableRowBinding(test, cell));
        cell.tableViewProperty().addListener((v, o, n) -> {
            TableView oldTable = (TableView) o;
            TableView newTable = (TableView) n;
            
            if (oldTable != null) {
                oldTable.getSelectionModel().selectedIndexProperty().removeListener(weakInvalidateRowStyle);
            }
            if (newTable != null) {
                if (watchSelection.get()) {
                    newTable.getSelectionModel().selectedIndexProperty().addListener(weakInvalidateRowStyle);
                }
            }
        });
        // Removing before adding means toggling watchSelection leaves at most one registration,
        // and only on the row's current table.
        watchSelectionProperty().addListener((v,o,n) -> {
            if (cell.getTableView() != null) {
                cell.getTableView().getSelectionModel().selectedIndexProperty().removeListener(weakInvalidateRowStyle);
                if (n) {
                    cell.getTableView().getSelectionModel().selectedIndexProperty().addListener(weakInvalidateRowStyle);
                }
            }
        });
    }
    
    /**
     * Same handling as for rows; it also removes the listener from the old table's items property,
     * and removing a listener that was never added has no effect.
     */
    public DecoratorHelper(TableCell<?, T> cell, ObjectProperty<Decorator<T>> decorator, Predicate<T> test) {
        this(cell, decorator, createValidTableBinding(test, cell));
        cell.tableViewProperty().addListener((v, o, n) -> {
            TableView oldTable = (TableView) o;
            TableView newTable = (TableView) n;
            
            if (oldTable != null) {
                oldTable.getSelectionModel().selectedIndexProperty().removeListener(weakInvalidateRowStyle);
                oldTable.itemsProperty().removeListener(weakInvalidateRowStyle);
            }
            if (newTable != null) {
                if (watchSelection.get()) {
                    newTable.getSelectionModel().selectedIndexProperty().addListener(weakInvalidateRowStyle);
                }
            }
        });
        watchSelectionProperty().addListener((v,o,n) -> {
            if (cell.getTableView() != null) {
                cell.getTableView().getSelectionModel().selectedIndexProperty().removeListener(weakInvalidateRowStyle);
                if (n) {
                    cell.getTableView().getSelectionModel().selectedIndexProperty().addListener(weakInvalidateRowStyle);
                }
            }
        });
    }
    
    /**
     * Same handling as for rows, applied to the owning ListView's selection model.
     */
    public DecoratorHelper(ListCell<T> cell, ObjectProperty<Decorator<T>> decorator, Predicate<T> test) {
        this(cell, decorator, createValidListBinding(test, cell));
        cell.listViewProperty().addListener((v, o, n) -> {
            ListView oldList = (ListView) o;
            ListView newList  = (ListView) n;
            
            if (oldList != null) {
                oldList.getSelectionModel().selectedIndexProperty().removeListener(weakInvalidateRowStyle);
            }
            if (newList != null) {
                if (watchSelection.get()) {
                    newList.getSelectionModel().selectedIndexProperty().addListener(weakInvalidateRowStyle);
                }
            }
        });
        watchSelectionProperty().addListener((v,o,n) -> {
            if (cell.getListView() != null) {
                cell.getListView().getSelectionModel().selectedIndexProperty().removeListener(weakInvalidateRowStyle);
                if (n) {
                    cell.getListView().getSelectionModel().selectedIndexProperty().addListener(weakInvalidateRowStyle);
                }
            }
        });        
    }
    
    /**
     * and() short-circuits, so the caller's test only runs on a non-null item in a non-empty cell
     * of a list that has items. The binding depends only on itemProperty, so a change to the list
     * size alone does not re-evaluate it.
     */
    private static <T> ObservableBooleanValue createValidListBinding(Predicate<T> test, ListCell<T> cell) {
        Predicate<T> pred = (T) ->  !cell.isEmpty() && cell.getItem() != null && cell.getListView().getItems().size() > 0;        
        Predicate<T> finalTest = (test == null) ? pred : pred.and(test);
        return Bindings.createBooleanBinding(() -> {
            return finalTest.test(cell.getItem());
        }, cell.itemProperty());
        
    }

    private static <T> ObservableBooleanValue createValidTableBinding(Predicate<T> test, TableCell<?, T> cell) {      
        Predicate<T> pred =  (T) -> {
            return !cell.isEmpty() && cell.getItem() != null && cell.getTableView().getItems().size() > 0;        
        };
        Predicate<T> finalTest = (test == null) ? pred : pred.and(test);
        return Bindings.createBooleanBinding(() -> {
            return finalTest.test(cell.getItem());
        }, cell.itemProperty());
        
    }
    
    /**
     * Unlike the cell variants, this does not check the table's item count.
     */
    private static <T> ObservableBooleanValue createValidTableRowBinding(Predicate<T> test, TableRow<T> cell) {
        Predicate<T> pred =  (T) -> { return !cell.isEmpty() && cell.getItem() != null; };
        Predicate<T> finalTest = (test == null) ? pred : pred.and(test);
        return Bindings.createBooleanBinding(() -> {
            return finalTest.test(cell.getItem());
        }, cell.itemProperty());
    }
    
    
    
    private StringBinding createCellStyle() {
        return new StringBinding() {

            {
                // Any change to these five observables invalidates the style; selectedProperty is
                // why selected rows can pick up the darkened fill.
                bind(cell.selectedProperty(), decorator, valid, cell.itemProperty(), cell.emptyProperty());
            }
            
            @Override
            protected String computeValue() {
                // Clearing first stops values from the previous item from carrying over; the
                // tooltip is cleared too, even when the decorator is not called.
                reset();
                // Empty or item-less cells get a plain background and skip the decorator, so
                // recycled cells lose their old decoration.
                if (cell.isEmpty() || cell.getItem() == null) {
                    return "-fx-background-color : -fx-control-inner-background";
                }
                
                if (valid.get()) {
                    if (decorator.get() != null) {
                        decorator.get().decorate(cell.getItem(), DecoratorHelper.this);
                        // A null style leaves the cell to the stylesheet alone.
                        if (!updated) { return null; } // no data was changed
                    }
                    else {
                        // Nothing sets a property between reset and here, so updated is false and
                        // null is returned.
                        log.warn("No decorator found.");
                        if (!updated) { return null; } // no data was changed
                    }

                    StringBuilder sb = new StringBuilder();
                    if (fillColor.get() != null) {
                        // Example: a selected row whose fill has saturation 0.8 gets derive(rgba,
                        // -50%); one with saturation 0.3 gets no fill entry, so the normal
                        // selection colour shows.
                        if (isSelected()) {
                            Color fill = fillColor.get();
                            if (fill.getSaturation() > 0.5) {
                                sb.append("-fx-control-inner-background : derive(").append(ColorConverter.toRGBA(fill)).append(", -50%);"); 
                            }
                        }
                        else {
                            sb.append("-fx-control-inner-background : ").append(ColorConverter.toRGBA(fillColor.get())).append(";");
                        }
                    }

                    if (strikeThrough.get() != null) {
                        // Declares the strikecolor that STYLE_STRIKETHROUGH looks up, so this
                        // order must be kept.
                        sb.append("strikecolor: ").append(ColorConverter.toRGBA(strikeThrough.get())).append(";");
                        sb.append(STYLE_STRIKETHROUGH);
                    }

                    if (fontWeight.get() != null) {
                        sb.append("-fx-font-weight : ").append(fontWeight.get().toString()).append(";");
                    }
                    if (fontPosture.get() != null) {
                        sb.append("-fx-font-style : ").append(fontPosture.get().toString()).append(";");
                    }                    
                    if (fontColor.get() != null) {
                        sb.append("-fx-text-fill : ").append(Colors.toTextFill("-fx-control-inner-background", fontColor.get())).append(";");
                    }
                    
                    // The free-form style is appended last, after the generated entries. A missing
                    // semicolon is added so that the string stays well formed, e.g. " -fx-padding:
                    // 2 " becomes "-fx-padding: 2;".
                    if (! Strings.isEmpty(style.get())) {
                        String s = style.get().trim();
                        sb.append(s);
                        
                        if (!s.endsWith(";")) { sb.append(";"); }
                    }
                    
                    return sb.toString();
                }
                // An invalid item gets no inline style, and because reset has already run, its
                // tooltip text is cleared as well.
                return null;
            }
        };
    }
    
    /**
     * Returns the decorator's invalidation listener. This is the strong listener
     * that refreshes the row style.
     * @return the listener that invalidates the row style
     */
    public InvalidationListener getInvalidationListener() { return invalidateRowStyle; }
    
    /**
     * Each set above marks updated through the overridden setters, so the flag has to be cleared
     * last.
     */
    public void reset() {
        fillColor.set(null);
        fontColor.set(null);
        fontWeight.set(null);
        fontPosture.set(null);
        strikeThrough.set(null);
        tooltipText.set(null);
        style.set(null);
        
        updated = false;
    }
    
    /**
     * Downstream items can be observers such that they change without
     * invalidating the owning row. This is especially so when the items
     * are part of a master detail. This triggers a forced updated of the style
     */
    public void refresh() {
        // Only marks the style invalid; the decorator runs again when the cell next reads its
        // style.
        rowStyle.invalidate();
    }
    
    /**
     * Returns null when no helper has been stored; anything else stored under this key fails the
     * cast.
     */
    public static DecoratorHelper<?> get(Node n) {
        return (DecoratorHelper<?>) n.getProperties().get("decorator_helper");
    }
    
    public static void set(Node n, DecoratorHelper<?> h) {
        n.getProperties().put("decorator_helper", h);
    }
    
    /**
     * A stored helper takes precedence over the node itself; a node that is neither decorated nor
     * Decoratable throws.
     */
    public static void withDecorator(Node n, Consumer<Decoratable> closure) {
        
        DecoratorHelper<?> dec = get(n);
        if (dec != null) { 
            closure.accept(dec);
        }
        else if (n instanceof Decoratable) {
            closure.accept((Decoratable)n);
        }
        else {
            throw new UnsupportedOperationException("Cannot find decorater");
        }
    }
    
    /**
     * Unlike withDecorator, there is no fallback to the node itself.
     */
    public static void withHelper(Node n, Consumer<DecoratorHelper<?>> closure) {
        
        DecoratorHelper<?> dec = get(n);
        if (dec != null) { 
            closure.accept(dec);
        }
        else {
            throw new UnsupportedOperationException("Cannot find decorater");
        }
    }
    
    
}
