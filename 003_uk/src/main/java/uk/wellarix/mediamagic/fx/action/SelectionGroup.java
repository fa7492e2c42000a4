/*
 * Shows a choice among enum values either as a row of pill-styled toggle buttons or as radio menu
 * items, kept in step with an ObjectProperty. Each option is a command added by add, and its id is
 * stored as the control's user data and compared with the property value. asNode and asMenuItems
 * each build a fresh ToggleGroup and link it to the property both ways through BindUtils. A
 * property change selects the matching control, and a user selection writes back to the property.
 */
package uk.wellarix.mediamagic.fx.action;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

import uk.wellarix.mediamagic.fx.binding.BindUtils;
import uk.wellarix.mediamagic.fx.control.RequestFocuseDisabled;

public class SelectionGroup<T extends Enum<T>, P extends AC<?, ?>> extends ACGroup<String, P, SelectionGroup<T, P>> {
	private final ObjectProperty<T> valueProperty;

	public SelectionGroup(P parent, String name, ObjectProperty<T> value) {
		super(name, parent);
		this.valueProperty = value;
	}

	public SelectionGroup<T, P> add(String name, T value) {
		AC<?,?> command = AC.id(value).text(name);
		command.setRegisterFlowCommand(false);
		return add(command);
	}

	private List<ToggleButton> asToggleButtons() {
		List<ToggleButton> bs = new ArrayList<>();
		for (AC<?, ?> c : getCommands()) {
			ToggleButton b = RequestFocuseDisabled.toggleButton();
			c.applyToLabeled(b);
			b.setUserData(c.id);
			bs.add(AC.config(b));
		}
		return bs;
	}

	private List<RadioMenuItem> asRadioMenuItems(Node anchor) {
		List<RadioMenuItem> bs = new ArrayList<>();
		for (AC<?, ?> c : getCommands()) {
			RadioMenuItem b = new RadioMenuItem();

			b.setUserData(c.id);
			bs.add(c.applyToMenuItem(b , anchor));
		}
		return bs;
	}

	@Override
	public Node asNode() {
		ToggleGroup group = new ToggleGroup();
		List<ToggleButton> buttons = asToggleButtons();
		// With one button nothing is grouped or preselected; with three the style classes run
		// left-pill, center-pill, right-pill.
		if (buttons.size() > 1) {
			Node first = buttons.get(0);
			Node last = buttons.get(buttons.size() - 1);
			for (ToggleButton b : buttons) {
				b.setToggleGroup(group);
				b.setSelected(b.getUserData().equals(valueProperty.get()));
				if (b != first && b != last) b.getStyleClass().add("center-pill");
			}
			first.getStyleClass().add("left-pill");
			last.getStyleClass().add("right-pill");
		}
		group.selectedToggleProperty().addListener(BindUtils.nonRecursive((ChangeListener<Toggle>)( observable,  oldValue,  newValue)->{
			//Don't allow null selections
			Toggle o = oldValue;
			Toggle n = newValue;
			// Clicking the selected toggle clears the selection; reselecting the old toggle keeps
			// one option chosen.
			if(n==null && o!=null) {
				group.selectToggle(o);
			}
		}));
		BindUtils.addNonRecursive(o ->{
			// The callback runs for either observable, and the identity test tells a property
			// change from a selection change. A null value throws; a value with no matching toggle
			// changes nothing.
			if(o == valueProperty) {
				T n= valueProperty.get();
				if(n==null) throw new NullPointerException("Cannot set value this property to null");
				for (Toggle t : group.getToggles()) {
					if(n.equals(t.getUserData())) {
						group.selectToggle(t);
						return;
					}
				}
			}else {
				// Only a non-null selection is written back to the property.
				Toggle t = group.getSelectedToggle();
				if(t!=null)
				valueProperty.set((T) t.getUserData());
			}

		}, valueProperty, group.selectedToggleProperty());
		HBox hbox = new HBox();
		hbox.getChildren().setAll(buttons);
		return hbox;
	}

	@Override
	public List<MenuItem> asMenuItems(Node anchor) {
		ToggleGroup group = new ToggleGroup();
		List<RadioMenuItem> buttons = asRadioMenuItems(anchor);
		// Same grouping as asNode, without the pill style classes.
		if (buttons.size() > 1) {
			for (RadioMenuItem b : buttons) {
				b.setToggleGroup(group);
				b.setSelected(b.getUserData().equals(valueProperty.get()));
			}
		}
		group.selectedToggleProperty().addListener(BindUtils.nonRecursive((ChangeListener<Toggle>)( observable,  oldValue,  newValue)->{
			//Don't allow null selections
			Toggle o = oldValue;
			Toggle n = newValue;
			if(n==null && o!=null) {
				group.selectToggle(o);
			}
		}));
		BindUtils.addNonRecursive(o ->{
			if(o == valueProperty) {
				T n= valueProperty.get();
				if(n==null) throw new NullPointerException("Cannot set value this property to null");
				for (Toggle t : group.getToggles()) {
					if(n.equals(t.getUserData())) {
						group.selectToggle(t);
						return;
					}
				}
			}else{
				valueProperty.set((T) group.getSelectedToggle().getUserData());

			}

		}, valueProperty, group.selectedToggleProperty());

		// Copied into a new list to widen the element type to MenuItem.
		return new ArrayList<>(buttons);
	}
}
