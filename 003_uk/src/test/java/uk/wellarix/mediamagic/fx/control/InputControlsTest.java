/*
 * Covers the input controls and form builders by driving them as a user would: typing, committing,
 * firing synthetic clicks and choosing from popups. The helpers show a node in its own stage,
 * apply CSS so that skins and style-class lookups exist, and fire clicks. They also find the
 * content of an open combo-box popup and read the tag labels a multi-select shows. Most work runs
 * inside FxToolkit.call on the FX thread. The dialog test instead polls from the test thread for
 * the OK button, because showDialog returns only once its dialog closes.
 */
package uk.wellarix.mediamagic.fx.control;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.fx.controller.MapFormController;
import uk.wellarix.mediamagic.fx.converters.IntegerConverter;

class InputControlsTest {

    static Stage show(Node n) {
        Stage stage = new Stage();
        stage.setScene(new Scene(new StackPane(n), 400, 300));
        stage.show();
        // applyCss builds the skin, so the children and lookups the tests rely on are present
        // straight after show.
        n.applyCss();
        return stage;
    }

    static void click(Node n) {
        // Fires a single primary-button click at (1,1), with the primary button marked down and
        // still-since-press set, as a real click would report.
        Event.fireEvent(n, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null));
    }

    static <T extends Node> T popupContent(Class<T> type) {
        // Looks through every showing popup window for a node styled combo-box-popup and returns
        // the first one of the wanted type. It throws if no such popup is open.
        return Window.getWindows().stream().filter(w -> w instanceof PopupWindow && w.isShowing())
                .map(w -> w.getScene().getRoot().lookup(".combo-box-popup")).filter(type::isInstance).map(type::cast)
                .findFirst().orElseThrow();
    }

    static List<String> tags(Parent control) {
        // Each node styled list-tag is cast to Label, and its text is the tag as shown.
        return control.lookupAll(".list-tag").stream().map(n -> ((Label) n).getText()).collect(Collectors.toList());
    }

    @Test
    void currencyFieldEvaluatesWhatIsTyped() throws Exception {
        List<Object> seen = FxToolkit.call(() -> {
            CurrencyTextField f = new CurrencyTextField(Currency.getInstance("GBP"), 11, 2);
            Stage stage = show(f);
            "12a.5".chars().forEach(ch -> f.appendText(Character.toString(ch)));
            String typed = f.getText();
            // Committing evaluates the text to 12.50 at scale 2 and reformats it with the pound
            // sign.
            f.commitValue();
            List<Object> r = new ArrayList<>(List.of(typed, f.getValue(), f.getText()));
            f.clear();
            // An expression is evaluated on commit: 3*4+0.5 = 12.5, held as 12.50.
            f.appendText("3*4+0.5");
            f.commitValue();
            r.add(f.getValue());
            // After the currency changes, formatting uses the euro sign, giving "€7.00" for 7.
            f.setCurrency(Currency.getInstance("EUR"));
            f.setValue(new BigDecimal("7"));
            r.add(f.getText());
            stage.close();
            return r;
        });
        assertEquals(List.of("12.5", new BigDecimal("12.50"), "£12.50", new BigDecimal("12.50"), "€7.00"), seen);
    }

    @Test
    void multiSelectComboAddsAndRemovesTags() throws Exception {
        List<Object> seen = FxToolkit.call(() -> {
            MultiSelectComboBox<String> box = new MultiSelectComboBox<>();
            box.setItems(FXCollections.observableArrayList("Red", "Green", "Blue"));
            Stage stage = show(box);
            // Clicking the first child of the box is expected to open its list popup.
            click(box.getChildrenUnmodifiable().get(0));
            ListView<String> list = popupContent(ListView.class);
            List<Object> r = new ArrayList<>(List.of(new ArrayList<>(list.getItems())));
            // Selecting an item and clicking moves it from the list into the value, so the list no
            // longer offers Green.
            list.getSelectionModel().select("Green");
            click(list);
            r.add(new ArrayList<>(list.getItems()));
            list.getSelectionModel().select("Blue");
            click(list);
            // Choices are kept in the order they were picked, and each one gets a tag.
            r.add(new ArrayList<>(box.getValue()));
            r.add(tags(box));
            // Clicking the graphic of the first tag removes that choice, so Green goes and Blue
            // stays.
            click(((Label) box.lookup(".list-tag")).getGraphic());
            r.add(new ArrayList<>(box.getValue()));
            r.add(tags(box));
            stage.close();
            return r;
        });
        assertEquals(List.of(List.of("Red", "Green", "Blue"), List.of("Red", "Blue"), List.of("Green", "Blue"), List.of("Green", "Blue"),
                List.of("Blue"), List.of("Blue")), seen);
    }

    @Test
    void multiSelectTreeComboPicksFromTheTree() throws Exception {
        List<Object> seen = FxToolkit.call(() -> {
            MultiSelectTreeCombo<String> box = new MultiSelectTreeCombo<>();
            TreeItem<String> root = new TreeItem<>();
            root.getChildren().setAll(List.of(new TreeItem<>("Sales"), new TreeItem<>("Admin")));
            box.setRoot(root);
            Stage stage = show(box);
            Node arrowArea = box.getChildrenUnmodifiable().get(0);
            click(arrowArea);
            TreeView<String> tree = popupContent(TreeView.class);
            tree.getSelectionModel().select(root.getChildren().get(1));
            click(tree);
            // The popup stays open after a pick, and the next click on the first child closes it.
            List<Object> r = new ArrayList<>(List.of(new ArrayList<>(box.getValue()), tags(box), box.showPopupProperty().get()));
            click(arrowArea);
            r.add(box.showPopupProperty().get());
            // Removing the only tag leaves the value empty.
            click(((Label) box.lookup(".list-tag")).getGraphic());
            r.add(new ArrayList<>(box.getValue()));
            stage.close();
            return r;
        });
        assertEquals(List.of(List.of("Admin"), List.of("Admin"), true, false, List.of()), seen);
    }

    @Test
    void temporalAmountSelectorBuildsDurationsAndPeriods() throws Exception {
        List<Object> seen = FxToolkit.call(() -> {
            TemporalAmountSelector s = new TemporalAmountSelector();
            // The unit box offers only the three units given here.
            s.setUnits(ChronoUnit.DAYS, ChronoUnit.HOURS, ChronoUnit.MINUTES);
            Stage stage = show(s);
            // The first child is cast to an HBox holding the amount spinner first and the unit box
            // second.
            HBox box = (HBox) s.getChildrenUnmodifiable().get(0);
            @SuppressWarnings("unchecked")
            Spinner<Long> amount = (Spinner<Long>) box.getChildren().get(0);
            @SuppressWarnings("unchecked")
            ComboBox<ChronoUnit> unit = (ComboBox<ChronoUnit>) box.getChildren().get(1);
            unit.getSelectionModel().select(ChronoUnit.HOURS);
            // Three hours gives a Duration. After switching the unit to DAYS, the amount of 3 is
            // kept and the result becomes a Period.
            amount.increment(3);
            List<Object> r = new ArrayList<>(List.of(s.getValue()));
            unit.getSelectionModel().select(ChronoUnit.DAYS);
            r.add(s.getValue());
            // Setting a two-minute value is expected to select MINUTES with an amount of 2;
            // ChronoUnit prints as "Minutes".
            s.setValue(Duration.ofMinutes(2));
            r.add(unit.getValue() + " " + amount.getValue());
            stage.close();
            return r;
        });
        assertEquals(List.of(Duration.ofHours(3), Period.ofDays(3), "Minutes 2"), seen);
    }

    @Test
    @SuppressWarnings("unchecked")
    void formBuilderRowsEditTheirProperties() throws Exception {
        StringProperty name = new SimpleStringProperty("Ann");
        ObjectProperty<Integer> qty = new SimpleObjectProperty<>(2);
        BooleanProperty vip = new SimpleBooleanProperty();
        ObjectProperty<LocalDate> due = new SimpleObjectProperty<>(LocalDate.of(2024, 3, 5));
        ObjectProperty<ChronoUnit> per = new SimpleObjectProperty<>(ChronoUnit.DAYS);
        // withLastNode collects each field as its row is built, so the indexes follow build order:
        // name, qty, total, VIP, due and per.
        List<Node> nodes = new ArrayList<>();
        List<Object> seen = FxToolkit.call(() -> {
            FormBuilder f = new FormBuilder();
            f.row().label("Name").text("name").bind(name).withLastNode(nodes::add).end()
                    .row().label("Qty").field(new IntegerConverter()).bind(qty).withLastNode(nodes::add)
                    .label("Total").field(new IntegerConverter()).readonly(Bindings.createObjectBinding(() -> qty.get() * 3, qty))
                    .withLastNode(nodes::add).end()
                    .row().checkbox("VIP").bind(vip).withLastNode(nodes::add).end()
                    .row().label("Due").datePicker().bind(due).withLastNode(nodes::add).end()
                    .row().label("Per").enumCombo(ChronoUnit.DAYS, ChronoUnit.WEEKS).bind(per).withLastNode(nodes::add).end()
                    .sub("Address").row().label("Street").text("street").forColumn("street").end();
            List<Object> r = new ArrayList<>(List.of(((TextField) nodes.get(0)).getText(), ((TextField) nodes.get(2)).getText(),
                    ((DatePicker) nodes.get(4)).getValue(), ((ComboBox<ChronoUnit>) nodes.get(5)).getItems()));
            ((TextField) nodes.get(0)).setText("Bob");
            ((TextField) nodes.get(1)).setText("4*2");
            ((TextField) nodes.get(1)).commitValue();
            ((CheckBox) nodes.get(3)).fire();
            ((ComboBox<ChronoUnit>) nodes.get(5)).getSelectionModel().select(ChronoUnit.WEEKS);
            r.addAll(List.of(name.get(), qty.get(), ((TextField) nodes.get(2)).getText(), vip.get(), per.get()));
            r.add(f.getNamespace().get("street") instanceof TextField);
            r.add(((TextField) nodes.get(2)).isEditable());
            // other is built from f and adds its own field for the street column. Binding it into
            // f, which already has one, must throw IllegalStateException.
            FormBuilder other = new FormBuilder(f);
            other.row().text("again").forColumn("street").end();
            assertThrows(IllegalStateException.class, () -> f.bindSubForm(other));
            return r;
        });
        assertEquals(List.of("Ann", "6", LocalDate.of(2024, 3, 5), List.of(ChronoUnit.DAYS, ChronoUnit.WEEKS),
                "Bob", 8, "24", true, ChronoUnit.WEEKS, true, false), seen);
    }

    @Test
    void simpleFormFeedsItsControllerAndItsValidatorHoldsOk() throws Exception {
        MapFormController c = new MapFormController();
        SimpleFormBuilder form = FxToolkit.call(() -> {
            SimpleFormBuilder f = new SimpleFormBuilder();
            // The second argument to field becomes the prompt text. qty_i evaluates its text on
            // commit, so "3+4" reaches the controller as 7.
            f.row().label("Name").field("name", "your name").end()
                    .row().label("Qty").field("qty_i").end()
                    .row().checkbox("vip", "VIP").end();
            // Values flow both ways once bound: committed field edits reach the controller, and
            // setValue on the controller reaches the vip checkbox.
            f.bindController(c);
            return f;
        });
        TextField nameField = (TextField) form.getNamespace().get("name");
        List<Object> seen = FxToolkit.call(() -> {
            TextField qty = (TextField) form.getNamespace().get("qty_i");
            qty.setText("3+4");
            qty.commitValue();
            c.setValue("vip", true);
            return List.of(c.getValue("qty_i"), ((CheckBox) form.getNamespace().get("vip")).isSelected(), nameField.getPromptText());
        });
        assertEquals(List.of(7, true, "your name"), seen);

        // The validator passes only when the name is non-null and non-empty.
        Validator named = () -> c.getValue("name") != null && !c.<String>getValue("name").isEmpty();
        CompletableFuture<ButtonType> result = new CompletableFuture<>();
        // showDialog is started with runLater because it returns only once the dialog closes.
        // result is completed at that point with the button used.
        Platform.runLater(() -> result.complete(MapFormController.showDialog(null, "F2a order", form, named)));
        Button ok = null;
        // Polls up to 100 times at 100 ms, about 10 seconds, for a showing dialog whose pane holds
        // this form, and takes its OK button.
        for (int i = 0; i < 100 && ok == null; i++) {
            Thread.sleep(100);
            ok = FxToolkit.call(() -> (Button) Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(p -> p != null && p.lookup(".form") == form)
                    .map(p -> ((javafx.scene.control.DialogPane) p).lookupButton(ButtonType.OK)).findFirst().orElse(null));
        }
        Button okButton = ok;
        // Firing OK with an empty name must leave the dialog open, because the validator fails.
        FxToolkit.call(() -> { okButton.fire(); return null; });
        FxToolkit.flush();
        assertTrue(FxToolkit.call(() -> okButton.getScene().getWindow().isShowing()), "OK is refused while the name is empty");
        // With a name typed, OK closes the dialog, showDialog returns OK, and the name is found in
        // the controller.
        FxToolkit.call(() -> { nameField.setText("Bob"); okButton.fire(); return null; });
        assertEquals(ButtonType.OK, result.get(10, SECONDS));
        assertEquals("Bob", c.getValue("name"));
    }

    @Test
    void directoryFieldsShowTheChosenDirectory() throws Exception {
        List<Object> seen = FxToolkit.call(() -> {
            DirectoryField field = new DirectoryField();
            DirectoryTextField textField = new DirectoryTextField();
            Stage stage = show(new FlowPane(field, textField));
            // DirectoryField takes a File and DirectoryTextField takes a path string; both show
            // the path in an inner text field.
            field.setFile(new File("/tmp/f2a"));
            textField.setFile("/srv/f2a");
            TextField shown = (TextField) field.lookup(".text-field");
            TextField typed = (TextField) textField.lookup(".text-field");
            // DirectoryField's text is not editable, and the button counts tell the two apart: one
            // for DirectoryField and two for DirectoryTextField.
            List<Object> r = List.of(shown.getText(), typed.getText(), shown.isEditable(),
                    field.lookupAll(".button").size(), textField.lookupAll(".button").size());
            stage.close();
            return r;
        });
        assertEquals(List.of("/tmp/f2a", "/srv/f2a", false, 1, 2), seen);
    }
}
