/*
 * Styles a tree-table row from its item. On each pass it clears the styling properties, applies an
 * optional filter and decorator, and builds the inline CSS to which the row's style is bound. The
 * tooltip shows tooltipText and disappears while that text is empty. When watchSelection is on,
 * the row attaches its invalidation listener to the tree table's selection model, so a move of the
 * selected index anywhere recomputes this row; the listener follows the row from one tree table to
 * another.
 */
package uk.wellarix.mediamagic.fx.table;

import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableRow;
import javafx.scene.paint.Color;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import uk.wellarix.mediamagic.fx.converters.ColorConverter;

public class DecoratedTreeTableRow<T> extends TreeTableRow<T> implements Decoratable {
	/**
	 * Gradient at the row's own -fx-background with a narrow strikecolor band at 50%, drawn as a
	 * line across the row; strikecolor comes from rowStyle.
	 */
	public static String STYLE_STRIKETHROUGH = "transcolor: -fx-background; -fx-background-color: linear-gradient(from 0% 0% to 0% 100%, transcolor, transcolor 45%, strikecolor 50%, transcolor 55%, transcolor);";
	
	public final static String TEXT_GREY_FILL = "-fx-text-fill: grey;";
	public final static String TEXT_BOLD = "-fx-font-weight: bold;";
	
	// Default tooltip
	private final Tooltip toolTip = new Tooltip();
    
	/**
	 * False by default; setting it true makes this row react to any selection change in the tree
	 * table.
	 */
	private final BooleanProperty watchSelection = new SimpleBooleanProperty(false);
	public final BooleanProperty watchSelectionProperty() {
		return watchSelection;
	}

	private final ObjectProperty<Decorator<T>> decorator = new SimpleObjectProperty<>();
	public final ObjectProperty<Decorator<T>> decoratorProperty() {
		return decorator;
	}

	private final ObjectProperty<Color> fillColor = new SimpleObjectProperty<>();
	public final ObjectProperty<Color> fillColorProperty() {
		return fillColor;
	}

	private final ObjectProperty<Color> fontColor = new SimpleObjectProperty<>();

	public final ObjectProperty<Color> fontColorProperty() {
		return fontColor;
	}

	private final ObjectProperty<Color> strikeThrough = new SimpleObjectProperty<>();

	public final ObjectProperty<Color> strikeThroughProperty() {
		return strikeThrough;
	}

	private final ObjectProperty<FontWeight> fontWeight = new SimpleObjectProperty<>();

	public final ObjectProperty<FontWeight> fontWeightProperty() {
		return fontWeight;
	}

	private final ObjectProperty<FontPosture> fontPosture = new SimpleObjectProperty<>();

	public final ObjectProperty<FontPosture> fontPostureProperty() {
		return fontPosture;
	}

	private final StringProperty tooltipText = new SimpleStringProperty();

	public final StringProperty tooltipTextProperty() {
		return tooltipText;
	}

	/**
	 * When set, items it rejects get an empty style and the decorator is skipped; null lets every
	 * item through.
	 */
	Predicate<T> filterDecoration = null;

	private final StringBinding rowStyle = new StringBinding() {
		{
			bind(selectedProperty(), decorator, fillColor, fontColor, strikeThrough, fontWeight, fontPosture, tooltipText, itemProperty());
		}


		@Override
		protected String computeValue() {
			// Clearing first means each pass starts unstyled, so a reused row never keeps settings
			// made for its previous item.
			reset();

			// Empty rows and rows without an item fall back to the plain control background.
			if (DecoratedTreeTableRow.this.isEmpty() || (getItem() == null)) {
				return "-fx-background-color : -fx-control-inner-background";
			}
			
			if (filterDecoration != null && !filterDecoration.test(getItem())) {
				return "";
			}

			if (decorator.get() != null) {
				decorator.get().decorate(getItem(), DecoratedTreeTableRow.this);
			}
			
			StringBuilder sb = new StringBuilder();

			if (fillColor.get() != null) {
				if (isSelected()) {
					Color inputColor = fillColor.get();
					// Only a selected row with a strongly saturated fill (above 0.5) keeps it,
					// darkened by half; for example pure blue becomes derive(blue, -50%), while a
					// pale or grey fill is dropped.
					if (inputColor.getSaturation() > .5) {						
						sb.append("-fx-background-color : derive(")
							.append(ColorConverter.toRGBA(inputColor))
							.append(", -50%);");
					}
				} else {
					sb.append("-fx-background-color : ").append(ColorConverter.toRGBA(fillColor.get())).append(";");					
				}
			}

			// Added after any fill, so the gradient's -fx-background-color follows the fill's in
			// the style string.
			if (strikeThrough.get() != null) {
				sb.append("strikecolor: ").append(ColorConverter.toRGBA(strikeThrough.get())).append(";");
				sb.append(STYLE_STRIKETHROUGH);
			}

			if (fontWeight.get() != null) {
				sb.append("-fx-font-weight : ").append(fontWeight.get().toString()).append(";");
			}

			// This overrides the default selected colour. Dangerous?
			if (fontColor.get() != null) {
				sb.append("-fx-text-fill : ").append(ColorConverter.toRGBA(fontColor.get())).append(";");
			}
			return sb.toString();
		}
	};

	InvalidationListener invalidateRowStyle = o -> rowStyle.invalidate();
    
    public DecoratedTreeTableRow() {
        super();
        // Binding makes rowStyle the sole source of the inline style; a direct setStyle call would
        // throw.
        styleProperty().bind(rowStyle);
        		
		// An empty or null tooltipText yields a null tooltip, so rows the decorator leaves without
		// text show none.
		tooltipProperty().bind(Bindings
				.when(tooltipTextProperty().isEmpty())
				.then((Tooltip) null)
				.otherwise(toolTip));

		toolTip.textProperty().bind(tooltipText);

		treeTableViewProperty()
				.addListener((obs, oV, nV) -> {
					if (oV != null) {
						oV.getSelectionModel().selectedIndexProperty().removeListener(invalidateRowStyle);
					}

					if (nV != null && watchSelection.get()) {
						// Weak wrapping keeps the selection model from holding this row; the field
						// reference keeps the listener alive while the row exists.
						nV.getSelectionModel().selectedIndexProperty().addListener(new WeakInvalidationListener(invalidateRowStyle));
					}
				});
		watchSelectionProperty()
			.addListener((obs, oV, nV) -> {
				// With no tree table yet, nothing is attached here; the treeTableView listener
				// above handles it once the row is placed.
				if (getTreeTableView() != null) { 
					// Remove prior selection change listener
					getTreeTableView().getSelectionModel().selectedIndexProperty().removeListener(invalidateRowStyle);
					
					// Optionally add
					if (nV) {
						getTreeTableView().getSelectionModel().selectedIndexProperty().addListener(new WeakInvalidationListener(invalidateRowStyle));
					}
				}
			});
    }

    /**
     * Returns the listener that invalidates the row style.
     */
	public InvalidationListener getInvalidationListener() {
		// Lets callers register this same listener on data the decorator reads, so changes there
		// restyle the row.
		return invalidateRowStyle;
	}
    
    public Predicate<T> getFilterDecoration() {
		return filterDecoration;
	}

	public void setFilterDecoration(final Predicate<T> decorationFilter) {
		this.filterDecoration = decorationFilter;
	}
    
	public void reset() {
		fillColor.set(null);
		fontColor.set(null);
		fontWeight.set(null);
		fontPosture.set(null);
		strikeThrough.set(null);
		tooltipText.set(null);
	}
	
	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	public void refresh() {
		// Could be called by user
		rowStyle.invalidate();
	}

}
