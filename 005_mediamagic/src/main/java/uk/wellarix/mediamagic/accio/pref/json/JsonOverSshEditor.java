/*
 * Drives the FXML form for a JsonOverSshLauncher: the name, host, SSH port, user, URL and homepage
 * fields are bound two-way to the configuration, and a table shows its local port forwards.
 * initialize installs number formatters, binds the data, builds the four table columns in code and
 * wires the add and delete buttons. addLocalPort validates the add row (local port, remote host,
 * remote port) before appending a PortForward to the edited configuration's list, and
 * removeLocalPort deletes the selected row. bind and unbind attach and detach the same set of
 * properties.
 */
package uk.wellarix.mediamagic.accio.pref.json;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.IntegerStringConverter;
import javafx.util.converter.NumberStringConverter;

import uk.wellarix.mediamagic.accio.FXErrors;
import uk.wellarix.mediamagic.accio.pref.ConfigurationEditor;
import uk.wellarix.mediamagic.accio.pref.ssh.PortForward;

public class JsonOverSshEditor extends ConfigurationEditor<JsonOverSshLauncher> implements Initializable {

	@FXML
	TextField nameField;

	@FXML
	TextField hostField;

	@FXML
	TextField portField;

	@FXML
	TextField userNameField;

	@FXML
	TextField urlField;
	
	@FXML
	TableView<PortForward> localPortsTable;

	@FXML
	TextField homePageField;
	
	
	/**
	 * The SSH port field goes through this formatter, so its Number value, rather than the raw
	 * text, is what gets bound to the configuration's port property.
	 */
	TextFormatter<Number> portFormatter = new TextFormatter<Number>(new NumberStringConverter());
	
	
	@FXML
	TextField localPort;

	@FXML
	TextField remoteHost;
	
	@FXML
	TextField remotePort;

	@FXML
	Button addButton;

	@FXML
	Button deleteButton;
	
	
	/**
	 * These two formatters hold the add row's ports as Integer values; addLocalPort reads them and
	 * treats null as not entered.
	 */
	TextFormatter<Integer> localPortFormatter = new TextFormatter<Integer>(new IntegerStringConverter());
	TextFormatter<Integer> remotePortFormatter = new TextFormatter<Integer>(new IntegerStringConverter());
	
	
	
	public void initialize(URL location, ResourceBundle resources) {
		// The formatters are installed first, so when addDataBindings calls bind, the port value
		// bound to portFormatter already shows in its field.
		portField.setTextFormatter(portFormatter);
		localPort.setTextFormatter(localPortFormatter);
		remotePort.setTextFormatter(remotePortFormatter);
		
		addDataBindings();
		
		
		// From here on, these column locals shadow the text fields of the same names; the fields
		// were already used above.
		TableColumn<PortForward, Number> localPort = new TableColumn<PortForward, Number>("Local Port");
		// Only the two port columns get text-field cells with a number converter; the host and
		// description columns use default cells.
		localPort.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
		localPort.setCellValueFactory((c) -> { return c.getValue().localPortProperty(); });
		
		TableColumn<PortForward, String> remoteHost = new TableColumn<PortForward, String>("Remote Host");
		remoteHost.setCellValueFactory((c) -> { return c.getValue().hostProperty(); });
		
		TableColumn<PortForward, Number> remotePort = new TableColumn<PortForward, Number>("Remote Port");
		remotePort.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
		remotePort.setCellValueFactory((c) -> { return c.getValue().remotePortProperty(); });
		
		TableColumn<PortForward, String> description = new TableColumn<PortForward, String>("Description");
		description.setCellValueFactory((c) -> { return c.getValue().descriptionProperty(); });
		
		// setAll replaces any columns declared in the FXML with these four, in this order.
		localPortsTable.getColumns().setAll(localPort, remoteHost, remotePort, description);
		
		
		addButton.setOnAction( (e) -> addLocalPort() );
		deleteButton.setOnAction( (e) -> removeLocalPort() );
	}
	
	public void addLocalPort() {
		Integer local = localPortFormatter.getValue();
		Integer remote = remotePortFormatter.getValue();
		String rHost = remoteHost.getText();
		
		// Checks run in the order local port, remote port, host. Only the first missing value is
		// reported, and nothing is added.
		if( local == null ) {
			FXErrors.error(localPort, "Enter a local port number");
			return;
		}
		if( remote == null ) {
			FXErrors.error(remotePort, "Enter a remote port number");
			return;
		}
		if( rHost == null || rHost.isEmpty() ) {
			FXErrors.error(remoteHost, "Enter a remote host");
			return;
		}
		
		PortForward pf = new PortForward(local, rHost, remote);
		// The new forward goes into the edited configuration's list, which the table shows through
		// the items binding set up in bind.
		getData().getLocalPortForward().add(pf);
		// After a successful add, both port inputs are cleared but the remote host text stays,
		// ready for another forward to the same host.
		remotePortFormatter.setValue(null);
		localPortFormatter.setValue(null);
	}
	
	
	public void removeLocalPort() {
		PortForward pf = localPortsTable.getSelectionModel().getSelectedItem();
		// With no row selected, a selection error is shown and the list is left as it is.
		if( pf == null ) {
			FXErrors.selectionError(localPortsTable);
			return;
		}
		localPortsTable.getSelectionModel().clearSelection();
		
		getData().getLocalPortForward().remove(pf);
	}
	
	
	@Override
	protected void bind(JsonOverSshLauncher n) {
		super.bind(n);
		this.nameField.textProperty().bindBidirectional(n.nameProperty());
		this.hostField.textProperty().bindBidirectional(n.hostProperty());
		this.portFormatter.valueProperty().bindBidirectional(n.portProperty());
		this.userNameField.textProperty().bindBidirectional(n.usernameProperty());
		this.urlField.textProperty().bindBidirectional(n.urlProperty());
		// The URL field is made editable on every bind; unbind does not change it back.
		this.urlField.setEditable(true);
		this.homePageField.textProperty().bindBidirectional(n.homepageProperty());
		
		// The table's items are bound two-way to the configuration's forward-list property, so the
		// table and the configuration hold the same list.
		this.localPortsTable.itemsProperty().bindBidirectional(n.localPortForwardProperty());
	}

	
	@Override
	protected void unbind(JsonOverSshLauncher o) {
		super.unbind(o);
		
		this.nameField.textProperty().unbindBidirectional(o.nameProperty());
		this.hostField.textProperty().unbindBidirectional(o.hostProperty());
		this.portFormatter.valueProperty().unbindBidirectional(o.portProperty());		
		this.userNameField.textProperty().unbindBidirectional(o.usernameProperty());
		this.urlField.textProperty().unbindBidirectional(o.urlProperty());
		this.homePageField.textProperty().unbindBidirectional(o.homepageProperty());
		
		this.localPortsTable.itemsProperty().unbindBidirectional(o.localPortForwardProperty());
	}
}
