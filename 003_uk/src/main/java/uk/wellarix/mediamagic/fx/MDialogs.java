/*
 * Builds and shows JavaFX dialogs through a fluent wrapper around a single DialogPane. The static
 * create methods apply the application style, and chained setters fill the pane's header, content
 * grid and button types. A show method then wraps the pane in a new Dialog, attaches it to an
 * owner and blocks in showAndWait until a result arrives. The content helpers add label-and-field
 * rows to a GridPane, and the convenience methods combine these steps and turn the pressed button
 * into an Optional value. Button types identical to the delay constants are drawn inside a
 * CountDownLabel, which keeps them disabled until a hover-driven timer reaches zero.
 */
package uk.wellarix.mediamagic.fx;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.BoundingBox;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.slf4j.Logger;

import res.R;

import uk.wellarix.mediamagic.accio.AwesomeIcon;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.binding.AutoFill;
import uk.wellarix.mediamagic.fx.binding.AutoFillController;
import uk.wellarix.mediamagic.fx.control.CommandLink;
import uk.wellarix.mediamagic.fx.control.CurrencyTextField;
import uk.wellarix.mediamagic.fx.control.MonthPicker;
import uk.wellarix.mediamagic.fx.control.TwoDatesControl;
import uk.wellarix.mediamagic.fx.converters.CurrencyConverter;
import uk.wellarix.mediamagic.fx.helpers.ComboBoxes;

/**
 * Generic dialog functionality.
 */
public class MDialogs {
    private static final Logger log = MLogger.log(MDialogs.class);

    /**
     * The delayed constants are separate instances even where their text and ButtonData match a
     * standard type, because createButton picks the delay by identity. Yes3, Yes5 and Yes10 all
     * look like ButtonType.YES, but only the exact constant passed to actions or showYesNo gets a
     * countdown.
     */
    public static final ButtonType Force3 = new ButtonType("Force", ButtonBar.ButtonData.OK_DONE);
    public static final ButtonType Yes3 = new ButtonType(ButtonType.YES.getText(), ButtonBar.ButtonData.YES);
    public static final ButtonType Yes5 = new ButtonType(ButtonType.YES.getText(), ButtonBar.ButtonData.YES);
    public static final ButtonType Yes10 = new ButtonType(ButtonType.YES.getText(), ButtonBar.ButtonData.YES);
    public static final ButtonType CloseDelay = new ButtonType(ButtonType.CLOSE.getText(), ButtonBar.ButtonData.OK_DONE);
    public static final ButtonType Save = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
    public static final ButtonType Clear = new ButtonType("Clear", ButtonBar.ButtonData.OTHER);
    public static final ButtonType Continue = new ButtonType("Continue", ButtonBar.ButtonData.OK_DONE);
    public static final ButtonType Continue3 = new ButtonType(Continue.getText(), ButtonBar.ButtonData.OK_DONE);
    public static final ButtonType Login = new ButtonType("Login", ButtonBar.ButtonData.OK_DONE);
    public static final ButtonType Quit = new ButtonType("Quit", ButtonBar.ButtonData.LEFT);
    public static final ButtonType Details = new ButtonType("Details", ButtonBar.ButtonData.OTHER);
    public static final ButtonType SetDefault = new ButtonType("Set Default", ButtonBar.ButtonData.OTHER);
    public static final ButtonType ExportPDF = new ButtonType("Export PDF", ButtonBar.ButtonData.YES);
    public static final ButtonType ExportCSV = new ButtonType("Export CSV", ButtonBar.ButtonData.YES);
    public static final ButtonType Print = new ButtonType("Print", ButtonBar.ButtonData.YES);
    public static final ButtonType PrintTLP = new ButtonType("Print TLP", ButtonBar.ButtonData.YES);
    public static final ButtonType ShortPrint = new ButtonType("Short Print", ButtonBar.ButtonData.YES);
    public static final ButtonType DoNotPrint = new ButtonType("Do not print", ButtonBar.ButtonData.CANCEL_CLOSE);
    public static final ButtonType Email = new ButtonType("Email", ButtonBar.ButtonData.YES);
    public static final ButtonType PrintSingle = new ButtonType("Single Copy", ButtonBar.ButtonData.YES);
    public static final ButtonType YesWithAttachment = new ButtonType("Yes with attachment", ButtonBar.ButtonData.YES);

    /**
     * Key in the DialogPane's property map for the CloseDelay countdown length, in seconds. It is
     * written by close(int) and okCancel(int).
     */
    private static final String DELAY = "yes_button_delay";

    // Wraps the delayed button types in a count down before they can be pressed
    private DialogPane dlg = new DialogPane() {
        @Override
        protected Node createButton(ButtonType buttonType) {
            // The standard button is built first, so its text and graphic exist before
            // CountDownLabel binds over them. The checks below use ==, so a ButtonType that merely
            // equals a constant in text and data still gets a plain button.
            Node n = super.createButton(buttonType);
            // For CloseDelay the seconds come from the pane's property map under DELAY. The cast
            // unboxes that value, so the entry must hold an Integer when this button node is
            // built.
            if (buttonType == Force3)
                n = new CountDownLabel((Button) n, 3);
            else if (buttonType == Yes3)
                n = new CountDownLabel((Button) n, 3);
            else if (buttonType == Yes5)
                n = new CountDownLabel((Button) n, 5);
            else if (buttonType == Yes10)
                n = new CountDownLabel((Button) n, 10);
            else if (buttonType == Continue3)
                n = new CountDownLabel((Button) n, 3);
            else if (buttonType == CloseDelay)
                n = new CountDownLabel((Button) n, (int) getProperties().get(DELAY));
            return n;
        }
    };

    /**
     * Accepted as a Window, Scene or Node by setOwner; any other type is only logged. Null leaves
     * the dialog without an owner.
     */
    private Object owner;
    private String title;
    private StageStyle stageStyle;
    /**
     * Set when show(ObservableValue) or show(Callback) builds its Dialog, so close(ButtonType)
     * works only after one of those calls. showLinks does not set it.
     */
    private Consumer<ButtonType> closeAction;
    /**
     * Used by show(ObservableValue), and so by show() and the helpers built on it; the other show
     * variants do not read it.
     */
    private Modality modality = Modality.APPLICATION_MODAL;


    /**
     * Chains through create(owner) and create(), so every instance gets the style and stylesheets
     * before the title is stored.
     */
    public static MDialogs create(Object owner, String title) {
        MDialogs d = create(owner);
        d.owner = owner;
        d.title = title;
        return d;
    }

    public static MDialogs create(Object owner) {
        MDialogs d = create();
        d.owner = owner;
        return d;
    }

    /**
     * Applies the main inline style and the shared stylesheets to the pane. Dialogs built with new
     * MDialogs() directly skip this styling.
     */
    public static MDialogs create() {
        MDialogs d = new MDialogs();
        d.dlg.setStyle(R.mainStyle.getStyle());
        d.dlg.getStylesheets().addAll(R.getStyleSheets());
        return d;
    }

    /**
     * Set the (max) size of the dialog pane to the size of {@code parent}.
     *
     * @param parent the node whose size is used
     * @return this
     */
    public MDialogs sizeToParent(Node parent) {
        // The parent's current width and height are copied as the pane's maximum size. The parent
        // should already be laid out, or the pane is capped at whatever size the parent has so
        // far.
        if (parent instanceof Region) {
            Region parentR = (Region) parent;
            dlg.setMaxSize(parentR.getWidth(), parentR.getHeight());
        } else
            log.error("Parent is not a region so cannot get its dimemtions");
        return this;
    }

    public DialogPane getDialogPane() {
        return dlg;
    }

    public MDialogs stageStyle(StageStyle style) {
        this.stageStyle = style;
        return this;
    }

    public MDialogs modality(Modality modality) {
        this.modality = modality;
        return this;
    }

    public MDialogs styleClass(String... styles) {
        dlg.getStyleClass().addAll(styles);
        return this;
    }


    public Node lookupButton(ButtonType type) {
        return dlg.lookupButton(type);
    }

    /**
     * Sets the header text once. If masthead(ObservableValue) has already bound the property,
     * JavaFX rejects this set.
     */
    public MDialogs masthead(String masthead) {
        dlg.setHeaderText(masthead);
        return this;
    }

    /**
     * Binds the header text so that it follows the observable for as long as the pane lives.
     */
    public MDialogs masthead(ObservableValue<String> masthead) {
        dlg.headerTextProperty().bind(masthead);
        return this;
    }

    /**
     * Replaces any earlier content. Because the new content is a VBox rather than a GridPane, a
     * later input call starts a fresh grid instead of adding to this one.
     */
    public MDialogs message(String message) {
        Label label = new Label(message);
        dlg.setContent(new VBox(label));
        return this;
    }

    /**
     * The assert is checked only when assertions are enabled. The message-less row layout is
     * reached through input(Node) instead.
     */
    public MDialogs input(String message, Node field) {
        assert message != null;
        buildContent(message, field);
        return this;
    }

    public MDialogs input(Node field) {
        buildContent(null, field);
        return this;
    }

    /**
     * Anchors the node to all four edges at 0, so it stretches with the pane. It replaces any grid
     * built by input.
     */
    public MDialogs content(Node node) {
        FXUtils.setAnchorAll(node, 0);
        dlg.setContent(new AnchorPane(node));
        return this;
    }

    /**
     * Replaces the content with the login grid and installs the caps-lock check on the password
     * field.
     */
    public MDialogs login(String message, Node field, PasswordField password) {
        buildLogin(message, field, password);
        return this;
    }

    /**
     * Replaces the content with one row per message and field pair. Both arrays must have the same
     * length.
     */
    public MDialogs input(String[] message, Node[] field) {
        buildContent(message, field);
        return this;
    }

    /**
     * Replaces the whole button list, whereas addActions appends to it. Changing this list makes
     * the pane create button nodes through the overridden createButton.
     */
    public MDialogs actions(ButtonType... buttons) {
        dlg.getButtonTypes().setAll(buttons);
        return this;
    }

    public MDialogs addActions(ButtonType... buttons) {
        dlg.getButtonTypes().addAll(buttons);
        return this;
    }

    /**
     * Completes the open dialog with t by setting its result, which JavaFX treats as a request to
     * close. Before show(ObservableValue) or show(Callback) has run there is no dialog, hence the
     * exception.
     */
    public void close(ButtonType t) {
        if (closeAction == null)
            throw new UnsupportedOperationException();
        else
            closeAction.accept(t);
    }

    public BooleanProperty disableProperty() {
        return dlg.disableProperty();
    }

    public MDialogs okCancel() {
        dlg.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        return this;
    }

    /**
     * Shows a single CloseDelay button whose countdown length is stored under DELAY. Example:
     * close(5) keeps Close disabled for 5 seconds of hovering.
     */
    public MDialogs close(int okDelay) {
        dlg.getButtonTypes().setAll(CloseDelay);
        dlg.getProperties().put(DELAY, okDelay);
        return this;
    }

    /**
     * The OK role is played by CloseDelay, so showOkCancel will not treat this button as OK. Check
     * the result against CloseDelay instead.
     */
    public MDialogs okCancel(int okDelay) {
        dlg.getButtonTypes().setAll(CloseDelay, ButtonType.CANCEL);
        dlg.getProperties().put(DELAY, okDelay);
        return this;
    }

    public MDialogs yesNoCancel() {
        dlg.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
        return this;
    }

    public MDialogs yesNo() {
        dlg.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        return this;
    }

    /**
     * Show the dialog with a button set by {@link #actions(ButtonType...)}
     *
     * @return the button type selected
     * @see #show(Callback)
     */
    public Optional<ButtonType> show() {
        // The cast picks the ObservableValue overload over the Callback overload; null means no
        // external close trigger.
        return show((ObservableValue<Boolean>) null);
    }

    /**
     * Each call builds a new Dialog around the same pane. Style, owner and modality are all set
     * before showAndWait, because JavaFX accepts them only before the stage is shown.
     */
    public Optional<ButtonType> show(ObservableValue<Boolean> close) {
        Dialog<ButtonType> d = new Dialog<>();
        if (stageStyle != null)
            d.initStyle(stageStyle);
        setOwner(d, owner);
        if (title != null)
            d.setTitle(title);
        // Lets close(ButtonType) end this particular dialog from outside the button bar.
        closeAction = d::setResult;
        d.initModality(modality);
        d.setDialogPane(dlg);
        d.setResizable(true);
        // The identity converter makes the dialog's result the pressed ButtonType itself; closing
        // through the window frame yields an empty Optional.
        d.setResultConverter(b -> b);
        // When the observable turns true, the dialog closes as if OK had been pressed. False or
        // null values are ignored, and the listener is not removed afterwards.
        if (close != null)
            close.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                if (newValue != null && newValue) {
                    d.setResult(ButtonType.OK);
                    d.close();
                }
            });
        d.setOnShown(FxHacks.requestFocusOnShown(d));
        // A node can have only one parent, so this logs when the reused pane is still attached to
        // another dialog's scene.
        if (dlg.getParent() != null) {
            log.error("ERROR: parent is {}", dlg.getParent().getClass());
        }
        return d.showAndWait();
    }

    @SafeVarargs
    public final <T> Optional<T> showLinks(CommandLink<T>... links) {
        return showLinks(Arrays.asList(links));
    }

    /**
     * Each link ends the dialog with its own value. Buttons already in the pane's type list are
     * kept, and pressing one yields an empty Optional because no converter is set.
     */
    public <T> Optional<T> showLinks(Collection<CommandLink<T>> links) {
        Dialog<T> d = new Dialog<>();

        VBox content = new VBox(5);
        content.setFillWidth(true);
        // The lambda captures the loop variable l, so each link reports its own value rather than
        // the last link's value.
        for (CommandLink<T> l : links) {
            content.getChildren().add(l);
            l.setOnAction(e -> {
                d.setResult(l.getValue());
                d.close();
            });
        }
        dlg.setContent(content);

        if (stageStyle != null)
            d.initStyle(stageStyle);
        setOwner(d, owner);
        if (title != null)
            d.setTitle(title);
        d.setDialogPane(dlg);
        d.setResizable(true);
        d.setOnShown(FxHacks.requestFocusOnShown(d));
        if (dlg.getParent() != null) {
            log.error("ERROR: parent is {}", dlg.getParent().getClass());
        }
        return d.showAndWait();
    }

    /**
     * The converter turns the pressed button into T. A null result from it becomes an empty
     * Optional through showAndWait.
     */
    public <T> Optional<T> show(Callback<ButtonType, T> resultConverter) {
        Dialog<T> d = new Dialog<>();
        if (stageStyle != null)
            d.initStyle(stageStyle);
        setOwner(d, owner);
        d.setResultConverter(resultConverter);
        // Routes close(ButtonType) through the same converter, so the external close and the
        // buttons produce the same kind of result.
        closeAction = t -> d.setResult(resultConverter.call(t));
        d.setDialogPane(dlg);
        d.setOnShown(FxHacks.requestFocusOnShown(d));
        return d.showAndWait();
    }


    /**
     * @return true iff OK was selected.
     */
    public boolean showOkCancel() {
        okCancel();
        // A window-frame close gives an empty Optional, which orElse maps to CANCEL, so only an
        // actual OK press returns true.
        return show().orElse(ButtonType.CANCEL) == ButtonType.OK;
    }

    /**
     * Replaces the buttons with a single Close and ignores the result.
     */
    public void showClose() {
        dlg.getButtonTypes().setAll(ButtonType.CLOSE);
        show();
    }

    //+------------------------------------------------------+
    //| Convenience methods                                  |
    //+------------------------------------------------------+
    public <T> Optional<T> showChoices(String message, StringConverter<T> conv, T defaultChoice, Collection<T> choices) {
        // Gives the combo box a minimum width so that short item labels still leave it usable.
        double MIN_WIDTH = 150;
        ComboBox<T> comboBox = new ComboBox<>();
        if (conv != null)
            comboBox.setConverter(conv);
        comboBox.setMinWidth(MIN_WIDTH);
        // An ObservableList is installed as the backing list, so later changes to it appear in the
        // combo box. Other collections are copied once.
        if (choices instanceof ObservableList)
            comboBox.setItems((ObservableList<T>) choices);
        else
            comboBox.getItems().addAll(choices);
        // A null or absent default leaves nothing selected.
        comboBox.getSelectionModel().select(defaultChoice);
        ComboBoxes.setAutoCompleteBehaviour(comboBox, ComboBoxes.STARTS_WITH_NO_ALPHANUMERIC_ONLY);
        buildContent(message, comboBox);
        // OK with no selection gives an empty Optional, the same as Cancel.
        return showOkCancel() ? Optional.ofNullable(comboBox.getSelectionModel().getSelectedItem()) : Optional.empty();
    }

    public <T> Optional<T> showChoices(String message, Collection<T> choices) {
        return showChoices(message, null, null, choices);
    }

    public <T> Optional<T> showChoices(String message, T defaultChoice, Collection<T> choices) {
        return showChoices(message, null, defaultChoice, choices);
    }

    public boolean showYesNo() {
        yesNo();
        Optional<ButtonType> o = show();
        // Any button other than YES, or a frame close, counts as no.
        return o.isPresent() && o.get() == ButtonType.YES;
    }

    /**
     * Comparison is by identity, so passing Yes5 or Yes10 shows a delayed yes button and still
     * returns true when it is pressed.
     */
    public boolean showYesNo(ButtonType yesButton) {
        dlg.getButtonTypes().setAll(yesButton, ButtonType.NO);
        return show().orElse(ButtonType.NO) == yesButton;
    }

    //----------------------------------------
    private void buildContent(String message, Node field) {
        Node content = dlg.getContent();
        GridPane gp;
        int row;
        // Reusing an existing grid lets repeated input calls stack rows. For example, two input
        // calls give rows 0 and 1.
        if (content instanceof GridPane) {
            gp = (GridPane) content;
            row = nextRow(gp);
        } else {
            gp = new GridPane();
            gp.setHgap(10);
            gp.setVgap(10);
            dlg.setContent(gp);
            row = 0;
        }
        // The label is created even when message is null, but it is added to the grid only when a
        // message exists.
        Label label = new Label(message);
        // A TextArea is taller than one line, so the label and the field are top-aligned to keep
        // the label beside the first line.
        if (field instanceof TextArea) {
            label.setAlignment(Pos.TOP_LEFT);
            GridPane.setValignment(label, VPos.TOP);
            GridPane.setVgrow(label, Priority.NEVER);
            GridPane.setValignment(field, VPos.TOP);
        }
        // Without a message, the field spans both columns of its row.
        if (message == null)
            gp.add(field, 0, row, 2, 1);
        else {
            gp.add(label, 0, row);
            gp.add(field, 1, row);
        }
        GridPane.setHgrow(field, Priority.ALWAYS);
    }

    /**
     * Returns one past the highest row index used. Children without an index count as row 0.
     * Example: children at rows 0, 1 and 1 give 2, and an empty grid gives 0.
     */
    private static int nextRow(GridPane gp) {
        int row = 0;
        for (Node n : gp.getChildren()) {
            Integer r = GridPane.getRowIndex(n);
            row = Math.max(row, (r == null ? 0 : r) + 1);
        }
        return row;
    }

    private void buildLogin(String message, Node field, PasswordField passwordField) {
        Label errorMessage = new Label();
        errorMessage.setStyle("-fx-text-fill: red; -fx-font-weight: bold");
        errorMessage.setMaxWidth(Double.MAX_VALUE);
        AwesomeIcon icon = new AwesomeIcon(2, '\uf071');
        icon.setStyle("-fx-text-fill: red");
        GridPane.setFillWidth(errorMessage, true);
        // Implement a caps lock checker
        passwordField.setOnKeyTyped(e -> {
            String cc = e.getCharacter();
            final boolean shiftDown = e.isShiftDown();
            // Key events can carry no character or several, and those cases are treated as a
            // space, which is not a letter, so the warning clears.
            final char c = cc.length() == 1 ? cc.charAt(0) : ' ';
            // Caps Lock inverts the case that Shift would give. Traces: 'A' without Shift gives
            // true XOR false, so caps is on; 'a' with Shift gives false XOR true, so caps is on;
            // 'a' without Shift gives true XOR true, so it is off.
            boolean capsLock = Character.isLetter(c) && (!shiftDown ^ Character.isLowerCase(c));
            if (capsLock) {
                errorMessage.setText("Caps Lock");
                errorMessage.setGraphic(icon);
            } else {
                errorMessage.setText(null);
                errorMessage.setGraphic(null);
            }
        });
        GridPane content = new GridPane();
        content.setHgap(10);
        content.setVgap(10);
        content.add(new Label(message), 0, 0);
        content.add(field, 1, 0);
        content.add(new Label("Password"), 0, 1);
        content.add(passwordField, 1, 1);
        // The error label starts in column 1 of row 2. Integer.MAX_VALUE is GridPane.REMAINING, so
        // it spans every column to the right.
        content.add(errorMessage, 1, 2, Integer.MAX_VALUE, 1);
        GridPane.setHgrow(field, Priority.ALWAYS);
        dlg.setContent(content);
        // Focus goes to the user field rather than the password field when the dialog first
        // appears.
        FXUtils.requestFocusOnDisplayOnce(field);
    }

    private void buildContent(String[] message, Node[] field) {
        // Checked before anything is built, so a length mismatch leaves the existing content
        // untouched.
        if (message.length != field.length)
            throw new IllegalArgumentException("Messages and fields must be the same length");
        GridPane content = new GridPane();
        content.setHgap(10);
        content.setVgap(10);
        for (int i = 0; i < message.length; i++) {
            content.add(new Label(message[i]), 0, i);
            content.add(field[i], 1, i);
            GridPane.setHgrow(field[i], Priority.ALWAYS);
        }
        dlg.setContent(content);
    }

    public static Optional<LocalDate> showDatePicker(Object owner, String title, String masthead, String message) {
        DatePicker datePicker = FxHacks.fixDatePicker(new DatePicker());
        MDialogs d = create(owner, title).masthead(masthead).input(message, datePicker).okCancel();
        // Non-OK buttons map to null, and an OK press with no date picked is also null;
        // showAndWait turns either into an empty Optional.
        return d.show(t -> t == ButtonType.OK ? datePicker.getValue() : null);
    }

    public static Optional<LocalDate> showMonthPicker(Object owner, String title, String masthead, String message) {
        MonthPicker monthPicker = new MonthPicker();
        MDialogs d = create(owner, title).masthead(masthead).input(message, monthPicker).okCancel();
        return d.show(t -> t == ButtonType.OK ? monthPicker.getValue() : null);
    }

    public static Optional<LocalDate[]> showTwoDatesPicker(Object owner, String title, String masthead) {
        TwoDatesControl twoDates = new TwoDatesControl();
        MDialogs d = create(owner, title).masthead(masthead).content(twoDates).okCancel();
        // On OK, the array is returned even if either date is unset, so its elements may be null.
        return d.show(t -> t == ButtonType.OK ? new LocalDate[]{twoDates.getStartDate(), twoDates.getEndDate()} : null);
    }

    /**
     * Returns the field's value only after OK, and an empty Optional when that value is null.
     */
    public static Optional<BigDecimal> showCurrencyInput(Object owner, String title, String message, Currency currency) {
        CurrencyTextField field = new CurrencyTextField(new CurrencyConverter(currency, 11, 2));
        boolean c = create(owner, title).input(message, field).showOkCancel();
        return c ? Optional.ofNullable(field.getValue()) : Optional.empty();
    }

    /**
     * The formatter supplies both the text filtering and the parsed value that is returned on OK.
     */
    public static <T> Optional<T> showFormattedInput(Object owner, String title, String message, TextFormatter<T> formatter) {
        TextField field = new TextField();
        field.setTextFormatter(formatter);
        boolean c = create(owner, title).input(message, field).showOkCancel();
        return c ? Optional.ofNullable(formatter.getValue()) : Optional.empty();
    }

    /**
     * Display a dialog with Ok/Cancel buttons and a textfield.
     *
     * @param owner        the owner window, scene or node
     * @param title        the dialog title
     * @param message      the label shown next to the field
     * @param defaultValue shown as the prompt and returned if OK is pressed with an empty field.
     * @return the entered text, or empty if cancelled
     */
    public static Optional<String> showTextInput(Object owner, String title, String message, String defaultValue) {
        TextField field = new TextField();
        field.setPromptText(defaultValue);
        boolean c = create(owner, title).input(message, field).showOkCancel();
        if (c) {
            String value = field.getText();
            // Blank input falls back to the default. For example, defaultValue "report" with an
            // empty field gives Optional.of("report"); a null default then gives an empty
            // Optional.
            return Strings.isEmpty(value) ? Optional.ofNullable(defaultValue) : Optional.of(value);
        } else
            return Optional.empty();
    }

    public Optional<String> showInputDialog(String message, String prompt) {
        return showInputDialog(message, (AutoFill) null, prompt);
    }

    /**
     * Adds one row to the existing content, so it can follow earlier input calls. Empty text after
     * OK is reported as absent.
     */
    public Optional<String> showInputDialog(String message, String prompt, AutoFill<?> fill, TextFormatter<String> formatter) {
        TextField field = new TextField();
        if (formatter != null)
            field.setTextFormatter(formatter);
        field.setPromptText(prompt);
        // The AutoFill may be null, which is what the two shorter overloads pass.
        AutoFillController.createAndBind(field, fill, false);
        buildContent(message, field);
        if (!showOkCancel())
            return Optional.empty();
        String value = field.getText();
        // An empty string is reported as absent, so callers cannot tell a cleared field from
        // Cancel.
        if (value == null || value.length() == 0)
            return Optional.empty();
        return Optional.of(value);
    }

    public Optional<String> showInputDialog(String message, AutoFill<?> fill, String prompt) {
        return showInputDialog(message, prompt, fill, null);
    }

    /**
     * The formatter must not be null, because its converter is read after the dialog closes.
     */
    public <T> Optional<T> showInputDialog(String message, String prompt, TextFormatter<T> formatter) {
        TextField field = new TextField();
        field.setTextFormatter(formatter);
        buildContent(message, field);
        if (!showOkCancel())
            return Optional.empty();
        // With no value converter the formatter only filters text, so the raw string is returned
        // as T; empty text yields an empty Optional.
        if (formatter.getValueConverter() == null) {
            String value = field.getText();
            if (Strings.isEmpty(value))
                return Optional.empty();
            else
                return Optional.of((T) value);
        } else {
            final T value = formatter.getValue();
            if (value == null)
                return Optional.empty();
            else
                return Optional.of(value);
        }
    }

    /**
     * Adds no content itself. The caller must already have placed controls that write to
     * valueProperty, which is read once OK is pressed.
     */
    public <T> Optional<T> showInputDialog(ObjectProperty<T> valueProperty) {
        if (!showOkCancel())
            return Optional.empty();
        final T value = valueProperty.get();
        if (value == null)
            return Optional.empty();
        else
            return Optional.of(value);
    }

    public static boolean showConfirmDialog(Node owner, String title, String message, String confirm) {
        Optional<String> opt = create(owner, title).showInputDialog(message, (AutoFill) null, confirm);
        // Cancel or empty input becomes "", so true requires the typed text to match confirm
        // exactly, case-sensitive. The confirm text is also shown as the field's prompt.
        return opt.orElse("").equals(confirm);
    }

    /**
     * Resolves the owner window, then centres the dialog on it. The dialog must not be showing
     * yet, because initOwner is accepted only before display.
     */
    public static void setOwner(Dialog<?> d, Object n) {
        if (n != null) {
            // A Window gives its own bounds for centring.
            if (n instanceof Window) {
                final Window w = (Window) n;
                d.initOwner((Window) n);
                BoundingBox b = new BoundingBox(w.getX(), w.getY(), w.getWidth(), w.getHeight());
                System.out.println("setting bounds to " + b);
                FXUtils.centerStage(b, d);
            } else if (n instanceof Scene) {
                // A Scene not yet in a window still centres on its root node, but the dialog gets
                // no owner.
                final Window s = ((Scene) n).getWindow();
                if (s != null)
                    d.initOwner(s);
                FXUtils.centerStageOnNode(((Scene) n).getRoot(), d);
            } else if (n instanceof Node) {
                // A Node outside any scene or window still centres on itself, but the dialog gets
                // no owner.
                Scene scene = ((Node) n).getScene();
                if (scene != null) {
                    Window s = scene.getWindow();
                    if (s != null) {
                        d.initOwner(s);
                    }
                }
                FXUtils.centerStageOnNode(((Node) n), d);
            } else
                log.error("Cannot find owner window for type " + n.getClass());
        }
    }


    //+------------------------------------------------------+
    //| Inner classes                                        |
    //+------------------------------------------------------+
    static class CountDownLabel extends AnchorPane {
        /**
         * Fires once per second and runs only while the pointer is over the pane, because the
         * mouse handlers play and pause it.
         */
        final Timeline timeline = new Timeline();
        /**
         * Seconds left before the wrapped button is enabled; the button's text and disabled state
         * are bound to it.
         */
        final IntegerProperty countDown = new SimpleIntegerProperty();
        /**
         * Stays true while countDown is above 0; it drives the button's disabled state, text and
         * graphic.
         */
        final BooleanBinding timerRunning;

        public CountDownLabel(int countdown) {
            // Set the timelines actions
            countDown.set(countdown);
            timeline.getKeyFrames().add(
                    new KeyFrame(Duration.seconds(1), e -> {
                        countDown.set(countDown.get() - 1);
                    })
            );
            timeline.setOnFinished(e -> this.setDisable(false));
            // One cycle per second of delay, so countDown reaches exactly 0 when the timeline
            // finishes. Example: 3 takes the value through 2 and 1 to 0.
            timeline.setCycleCount(countdown);

            timerRunning = countDown.greaterThan(0);
            // Leaving pauses rather than stops, so re-entering resumes from the remaining count
            // instead of restarting.
            setOnMouseEntered((event) -> timeline.play());
            setOnMouseExited((event) -> timeline.pause());
        }

        /**
         * The button's text and graphic are read once here, so the bindings fall back to the
         * values at construction time.
         */
        public CountDownLabel(Button b, int countdown) {
            this(countdown);
            getChildren().add(b);
            FXUtils.setAnchorAll(b, 0);
            // Binding the button's disable property means code elsewhere cannot set it directly
            // while this label owns the button.
            b.disableProperty().bind(timerRunning);
            // Example: a Yes button with 3 seconds shows "Yes...3", then "Yes...2" and "Yes...1"
            // after each hovered second, and finally "Yes".
            b.textProperty().bind(
                    Bindings.when(timerRunning)
                    .then(Bindings.concat(b.getText(), "...", countDown))
                    .otherwise(b.getText())
            );
            // While the count runs, the button's graphic is swapped for a fixed icon; the original
            // graphic returns at zero.
            b.graphicProperty().bind(Bindings.when(timerRunning)
                    .then((Node) new AwesomeIcon('\uf023'))
                    .otherwise(b.getGraphic()));
        }

    }

}
