/*
 * Wraps a ListView, TableView or TreeTableView in a BorderPane with a ProjectPanelBase underneath,
 * so it can serve as a ChooserBase.Chooser. Selection queries go through a supplied
 * selection-model getter, and row focusing goes through a scroll-then-select callback that each
 * public constructor builds for its own view type. Settings are stored as column and operator
 * strings under keys built from the given UID, and are read back to set the panel's defaults.
 */
package uk.wellarix.mediamagic.fx.controller;

import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;

import uk.wellarix.mediamagic.fx.table.ProjectPanelBase;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * Container that contains a list view or a table view and handles settings.
 * Used to add settings to list
 *
 */
class ChooserContainer<R> extends BorderPane implements ChooserBase.Chooser<R> {

    /**
     * The supplier is called on every query, so ListView and TableView answers always come from
     * the view's current selection model. The TreeTableView constructor instead fixes the model
     * that was passed in.
     */
    final Supplier<MultipleSelectionModel<R>> getSelectionModel;
    final IntConsumer scrollToAndFocus;

    private ProjectPanelBase projectPanel;

    public ChooserContainer(ListView<R> center, ProjectPanelBase projectPanel, ObservableList<String> columns) {
        // For row 5, scrollTo(5) brings the row into view and select(5) then makes it the selected
        // row.
        this(center::getSelectionModel, i -> {
            center.scrollTo(i);
            center.getSelectionModel().select(i);
        });
        this.projectPanel = projectPanel;
        setBottom(projectPanel);
        setCenter(center);
    }

    public ChooserContainer(TableView<R> center, ProjectPanelBase projectPanel) {
        this(center::getSelectionModel, i -> {
            center.scrollTo(i);
            center.getSelectionModel().select(i);
        });
        this.projectPanel = projectPanel;
        setBottom(projectPanel);
        setCenter(center);
    }

    /**
     * The separately passed selection model is the one reported by getFocusedRow,
     * selectedItemProperty and getSelectedItems. The scroll callback, however, selects through the
     * tree table's own model.
     */
    public ChooserContainer(TreeTableView<R> center,MultipleSelectionModel<R> selectionModel, ProjectPanelBase projectPanel) {
        this(()->selectionModel, i -> {
            center.scrollTo(i);
            center.getSelectionModel().select(i);
        });
        this.projectPanel = projectPanel;
        setBottom(projectPanel);
        setCenter(center);
    }

    protected ChooserContainer(Supplier<MultipleSelectionModel<R>> getSelectionModel, IntConsumer scrollToAndFocus) {
        this.getSelectionModel = getSelectionModel;
        this.scrollToAndFocus = scrollToAndFocus;
    }

    @Override
    public void restoreSettings(String saveSettingsUID) {
        // Keys have the form default.TablePanel.<uid>.column and
        // default.TablePanel.<uid>.operator; with uid "films" the column key is
        // default.TablePanel.films.column.
        String column = MagicProperties.getPropertyStr("default.TablePanel." + saveSettingsUID + ".column");
        String op = MagicProperties.getPropertyStr("default.TablePanel." + saveSettingsUID + ".operator");
        // The defaults are applied only when both values were found, so a half-saved pair changes
        // nothing.
        if (op != null && column != null) {
            projectPanel.setDefaultOp(op);
            projectPanel.setDefaultColumn(column);

        }
    }

    @Override
    public void saveSettings(String saveSettingsUID) {
        String column = projectPanel.getSelectedColumn();
        ProjectPanelBase.SearchOp op = projectPanel.getSelectedOperator();

        // Nothing is written unless both a column and an operator are selected, so a partial
        // selection leaves earlier saved values untouched.
        if (column != null && op != null) {
            MagicProperties.setProperty("default.TablePanel." + saveSettingsUID + ".column", column);
            // The operator is stored in the string form from searchOpToString, and restoreSettings
            // passes that string to setDefaultOp.
            MagicProperties.setProperty("default.TablePanel." + saveSettingsUID + ".operator", ProjectPanelBase.searchOpToString(op));
        }
    }

    @Override
    public int getFocusedRow() {
        // A MultipleSelectionModel reports -1 when nothing is selected, and ChooserBase treats a
        // negative row as no focus.
        return getSelectionModel.get().getSelectedIndex();
    }

    @Override
    public ReadOnlyObjectProperty<R> selectedItemProperty() {
        return getSelectionModel.get().selectedItemProperty();
    }

    @Override
    public ObservableList<R> getSelectedItems() {
        return getSelectionModel.get().getSelectedItems();
    }

    @Override
    public void scrollToAndFocus(int row) {
        scrollToAndFocus.accept(row);
    }
}
