/*
 * Attaches a popup list of completions to one text input. After bind, the autocomplete shortcut
 * sets listVisible. Its listener sizes the list and calls updateList, which places the popup under
 * the control and asks the AutoFill to refill the shared completions list. While the popup is
 * visible, every text change refills it again. Enter, Tab or a double-click commits: the AutoFill
 * computes a text replacement, the popup closes, the text is replaced and onCommit runs. bind must
 * come before any update, and a controller can be bound to only one control at a time.
 */
package uk.wellarix.mediamagic.fx.binding;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.IndexRange;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;
import javafx.util.Pair;

import res.R;

import uk.wellarix.mediamagic.fx.Units;
import uk.wellarix.mediamagic.fx.action.ShortcutCombinations;

/**
 *
 * This class displays a popup control with commit items managed by {@link AutoFill} based on the users text in an input
 * text field control.
 *
 * <code>
 * <pre>
AutoFillController<String> acontroller = new AutoFillController<>();
List<String> states = new ArrayList<>(Arrays.asList(
		"California", "Florida", "Texas", "New York", "Pennslyvania",
		"Illinois", "Ohio", "Michigan", "North Carolina", "New Jersey",
		"Georgia", "Virginia", "Massachusetts", "Indiana", "Washington"));

acontroller.setDataFactory(new AutoFillBase.WordAutoComplete(states, Arrays.asList(
										 ",", " ")));
acontroller.bind(tf1);
 * </pre>
 * </code>
 *
 */
public class AutoFillController<T>
{
	static final PseudoClass autofillPseudoClass = PseudoClass.getPseudoClass("autofill");
	public BooleanProperty listVisible = new SimpleBooleanProperty();
	StringProperty textProperty = new SimpleStringProperty();
	/**
	 * The same list object is shown by the ListView and handed to the AutoFill to fill, so filling
	 * it updates the popup directly.
	 */
	ListProperty<T> completions = new SimpleListProperty<>(FXCollections.observableArrayList());;

	EventHandler<KeyEvent> keyActivationHandler = new EventHandler<KeyEvent>()
	{
		@Override
		public void handle(KeyEvent event)
		{
			// An event filter, so the shortcut is seen and consumed before the control's own
			// handlers.
			if (ShortcutCombinations.AUTO_COMPLETE.match(event))
			{
				listVisible.set(true);
				event.consume();
			}
		}
	};

	private ChangeListener<String> onTextChanged = new ChangeListener<String>()
	{
		@Override
		public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
		{
			if (listVisible.get())
				updateList();
		}
	};
	ChangeListener<Boolean> onActivated = new ChangeListener<Boolean>()
	{
		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
		{
			// On opening, the list is at least as wide as the control and prefers 30 ex if the
			// control is narrower.
			if (newValue.equals(oldValue))
				return;
			if (newValue)
			{
				listView.setMinWidth(inputControl.getWidth());
				listView.setPrefWidth(Math.max(inputControl.getWidth(), Units.ex(30)));
				updateList();
			}
			else
				popup.hide();
		}
	};

	/** The contents of this popup */
	Popup popup;

	ListView<T> listView;
	Node defaultListEmptyNode;
	/** the text input to connect to */
	TextInputControl inputControl;

	StackPane busyPane;
	private Runnable onCommit;

	public final Runnable getOnCommit()
	{
		return onCommit;
	}

	public final void setOnCommit(Runnable onCommit)
	{
		this.onCommit = onCommit;
	}

	public final ObjectProperty<AutoFill<T>> dataFractoryProperty()
	{
		return this.dataFactory;
	}

	public final AutoFill<T> getDataFactory()
	{
		return this.dataFactory.get();
	}

	public final void setDataFactory(final AutoFill<T> dataFactory)
	{
		this.dataFactory.set(dataFactory);
	}

	final ObjectProperty<AutoFill<T>> dataFactory = new SimpleObjectProperty<>();

	public AutoFillController(AutoFill<T> dataFactory)
	{
		this();
		setDataFactory(dataFactory);
	}

	public AutoFillController()
	{
		listView = new ListView<T>();
		listView.getStyleClass().add("autofill-popup");
		listView.setItems(completions);

		listView.setPrefHeight(Units.ex(10));
		// The cell factory is rebuilt whenever the data factory changes, so cells always use the
		// current AutoFill's converter.
		listView.cellFactoryProperty().bind(Bindings.createObjectBinding(() -> listView -> new TextFieldListCell(getDataFactory().getStringConverter()), dataFactory));

		listView.setOnKeyReleased((event) -> {
			KeyCode keyCode = event.getCode();
			if (keyCode == KeyCode.ENTER || keyCode == KeyCode.TAB)
			{
				commitSelection(listView.getSelectionModel().getSelectedItem());
				event.consume();

			}
			else if (keyCode == KeyCode.ESCAPE)
			{
				popup.hide();
				event.consume();

			}
		});
		listView.setOnMouseClicked((event) -> {
			if (event.getClickCount() > 1)
			{
				commitSelection(listView.getSelectionModel().getSelectedItem());
			}
		});

		ProgressIndicator progressIndicator = new ProgressIndicator();
		progressIndicator.setMaxSize(30, 30);
		busyPane = new StackPane(new Pane(), progressIndicator);
		// The busy overlay sits above the list until the AutoFill sets this visibility flag to
		// false.
		busyPane.setVisible(true);

		popup = new Popup();
		popup.setAutoHide(true);
		popup.setAutoFix(true);
		popup.setOpacity(.8);
		popup.setHideOnEscape(true);
		// Auto-hide, Escape and other closes reset listVisible to false, so the next shortcut
		// press is a real false-to-true change that fires onActivated.
		popup.setOnHidden(evt -> listVisible.set(false));

		popup.getScene().getRoot().setStyle(R.mainStyle.getStyle());

		popup.getContent().add(new StackPane(listView, busyPane));
		popup.getScene().getStylesheets().addAll(R.getStyleSheets());
	}

	public void bind(TextInputControl input)
	{
		if (input == null)
			throw new NullPointerException("Input cannot be null");
		// Only one control per controller; unbind first to move to another control.
		if (this.inputControl != null)
			throw new IllegalStateException("Control already bound");
		this.inputControl = input;
		this.inputControl.pseudoClassStateChanged(autofillPseudoClass, true);

		listVisible.addListener(onActivated);
		textProperty.addListener(onTextChanged);

		// The listener is added before the bidirectional bind, so the initial sync copies the
		// control's text in; nothing happens yet because the list is not visible.
		textProperty.bindBidirectional(inputControl.textProperty());
		inputControl.addEventFilter(KeyEvent.KEY_RELEASED, keyActivationHandler);

	}

	/**
	 * Requires a prior bind; it uses inputControl before clearing it.
	 */
	public void unbind()
	{
		this.inputControl.pseudoClassStateChanged(autofillPseudoClass, false);

		textProperty.removeListener(onTextChanged);
		listVisible.removeListener(onActivated);
		textProperty.unbindBidirectional(inputControl.textProperty());
		inputControl.removeEventFilter(KeyEvent.KEY_RELEASED, keyActivationHandler);
		this.inputControl = null;

	}

	public void updateList()
	{
		if (getDataFactory() == null)
			return;
		if (!popup.isShowing())
		{
			// work out position of control in screen coordinates
			Scene scene = inputControl.getScene();

			// Screen position is window origin plus scene offset plus node offset, placed one
			// control-height lower. Example: window (100,50), scene (0,30), node (20,40), height
			// 25 gives x=120 and y=145.
			Point2D windowCoord = new Point2D(scene.getWindow().getX(), scene.getWindow().getY());
			Point2D sceneCoord = new Point2D(scene.getX(), scene.getY());
			Point2D nodeCoord = inputControl.localToScene(0.0, 0.0);
			Bounds p = inputControl.getBoundsInParent();
			double x = Math.round(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX());
			double y = Math.round(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY()) + p.getHeight();

			popup.show(inputControl, x, y);
		}

		// The busy pane's visibility is passed as the busy property, so the AutoFill hides the
		// spinner once it has finished.
		getDataFactory().updateData(textProperty.get(), completions, busyPane.visibleProperty());

	}

	public void commitSelection(T userSelection)
	{
		if (getDataFactory() == null)
		{
			listVisible.set(false);
			return;
		}

		Pair<IndexRange, String> p = getDataFactory().getReplacement(textProperty.get(), userSelection);
		// The popup is closed before the text is replaced. Otherwise replaceText would fire
		// onTextChanged while the list is visible and reopen it.
		listVisible.set(false);
		if (p != null)
		{
			inputControl.replaceText(p.getKey(), p.getValue());
		}

		if (getOnCommit() != null)
			getOnCommit().run();
	}

	public static TextField createTextField(AutoFill<?> fill, boolean installCommands)
	{

		TextField t = new TextField();
		createAndBind(t, fill, installCommands);

		return t;
	}

	public static <T> AutoFillController<T> createAndBind(TextInputControl control, AutoFill<T> fill, boolean installCommands)
	{
		AutoFillController<T> ac = new AutoFillController<T>(fill);
		ac.bind(control);
		// The controller is stored in the control's properties under the class name so the static
		// unbind can find it later.
		control.getProperties().put(AutoFillController.class.getName(), ac);

		if (installCommands)
		{
			fill.installCommands(control);
		}

		return ac;
	}

	public static void unbind(TextInputControl control)
	{
		AutoFillController<?> ac = (AutoFillController<?>) control.getProperties().get(AutoFillController.class.getName());
		// should check has been bound?
		ac.unbind();
		ac.getDataFactory().uninstallCommands(control);
	}

}
