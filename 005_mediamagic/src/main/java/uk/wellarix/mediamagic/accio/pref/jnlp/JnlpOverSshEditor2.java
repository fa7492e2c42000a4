/*
 * Lets a user edit a JnlpOverSshLauncher2 configuration in an FXML form, including its table of
 * SSH port forwards. The FXML loader calls initialize after field injection, which sets up the
 * formatters, the data bindings, the table columns and the button handlers. bind links the name,
 * host, port, user, URL, arguments, execute command and forward list both ways to one
 * configuration, and unbind removes those same links, so the two methods must change together. The
 * add and delete handlers edit the forward list obtained from getData.
 */
package uk.wellarix.mediamagic.accio.pref.jnlp;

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

public class JnlpOverSshEditor2 extends ConfigurationEditor<JnlpOverSshLauncher2> implements Initializable {
    @FXML TextField nameField;
    @FXML TextField hostField;
    @FXML TextField portField;
    @FXML TextField userNameField;
    @FXML TextField urlField;
    @FXML TextField argsField;
    @FXML TextField executeField;
    @FXML TableView<PortForward> localPortsTable;
    @FXML TextField homePageField;
    @FXML TextField jnlpField;

    /**
     * Parses and formats the SSH port with the locale number format, so 2222 appears as "2,222"
     * where grouping is used. Its value property, not the field text, is what bind connects to the
     * configuration.
     */
    TextFormatter<Number> portFormatter = new TextFormatter<>(new NumberStringConverter());

    @FXML TextField localPort;
    @FXML TextField remoteHost;
    @FXML TextField remotePort;
    @FXML Button addButton;
    @FXML Button deleteButton;

    /**
     * The committed Integer values of the two entry fields. A value is null until a number is
     * entered, and setting it to null empties the field.
     */
    TextFormatter<Integer> localPortFormatter = new TextFormatter<>(new IntegerStringConverter());
    TextFormatter<Integer> remotePortFormatter = new TextFormatter<>(new IntegerStringConverter());


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Here localPort and remotePort are still the injected text fields. The local variables
        // with the same names are declared only further down.
        portField.setTextFormatter(portFormatter);
        localPort.setTextFormatter(localPortFormatter);
        remotePort.setTextFormatter(remotePortFormatter);

        addDataBindings();

        // From here on the names localPort, remoteHost and remotePort refer to these columns
        // rather than to the fields.
        TableColumn<PortForward, Number> localPort = new TableColumn<>("Local Port");
        // The port columns use text-field cells with the number converter. Remote host and
        // description use the default cell and are shown read-only.
        localPort.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        localPort.setCellValueFactory(c -> c.getValue().localPortProperty());

        TableColumn<PortForward, String> remoteHost = new TableColumn<>("Remote Host");
        remoteHost.setCellValueFactory(c -> c.getValue().hostProperty());

        TableColumn<PortForward, Number> remotePort = new TableColumn<>("Remote Port");
        remotePort.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        remotePort.setCellValueFactory(c -> c.getValue().remotePortProperty());

        TableColumn<PortForward,String> description = new TableColumn<>("Description");
        description.setCellValueFactory(c -> c.getValue().descriptionProperty());

        // Replaces any FXML-declared columns with these four, in this order.
        localPortsTable.getColumns().setAll(localPort, remoteHost, remotePort, description);

        addButton.setOnAction(e -> addLocalPort());
        deleteButton.setOnAction(e -> removeLocalPort());
    }

    /**
     * Validation order is local port, remote port, then a non-empty host, and the first failure
     * shows its message at the localPort field and returns. For local 9000, host "web", remote 80,
     * one PortForward(9000, "web", 80) is appended, and both port fields are cleared while the
     * host stays filled.
     */
    public void addLocalPort() {
        final Integer local = localPortFormatter.getValue();
        final Integer remote = remotePortFormatter.getValue();
        final String rHost = remoteHost.getText();

        if (local == null) {
            FXErrors.error(localPort, "Enter a local port number");
            return;
        }

        if (remote == null) {
            FXErrors.error(localPort, "Enter a remote port number");
            return;
        }

        if (rHost == null || rHost.isEmpty()) {
            FXErrors.error(localPort, "Enter a remote host");
            return;
        }

        PortForward pf = new PortForward(local, rHost, remote);
        getData().getLocalPortForward().add(pf);

        remotePortFormatter.setValue(null);
        localPortFormatter.setValue(null);
    }

    /**
     * Reports a selection error when no row is selected. Otherwise it clears the selection and
     * then removes that forward from the configuration's list.
     */
    public void removeLocalPort() {
        PortForward pf = localPortsTable.getSelectionModel().getSelectedItem();
        if (pf == null) {
            FXErrors.selectionError(localPortsTable);
        } else {
            localPortsTable.getSelectionModel().clearSelection();
            getData().getLocalPortForward().remove(pf);
        }
    }

    /**
     * The superclass binding runs first. Every field here is tied in both directions, so edits and
     * later changes to the configuration flow either way, and the port is tied through
     * portFormatter's numeric value.
     */
    @Override
    protected void bind(JnlpOverSshLauncher2 n) {
        super.bind(n);
        nameField.textProperty().bindBidirectional(n.nameProperty());
        hostField.textProperty().bindBidirectional(n.hostProperty());
        portFormatter.valueProperty().bindBidirectional(n.portProperty());
        userNameField.textProperty().bindBidirectional(n.usernameProperty());
        urlField.textProperty().bindBidirectional(n.urlProperty());
        urlField.setEditable(true);
        argsField.textProperty().bindBidirectional(n.argsProperty());
        argsField.setEditable(true);
        executeField.textProperty().bindBidirectional(n.executeProperty());
        // The table displays whatever list localPortForwardProperty holds.
        localPortsTable.itemsProperty().bindBidirectional(n.localPortForwardProperty());
    }

    /**
     * Undoes each binding made in bind. A binding left in place would keep the form linked to this
     * configuration after unbind.
     */
    @Override
    protected void unbind(JnlpOverSshLauncher2 o) {
        super.unbind(o);
        nameField.textProperty().unbindBidirectional(o.nameProperty());
        hostField.textProperty().unbindBidirectional(o.hostProperty());
        portFormatter.valueProperty().unbindBidirectional(o.portProperty());
        userNameField.textProperty().unbindBidirectional(o.usernameProperty());
        urlField.textProperty().unbindBidirectional(o.urlProperty());
        argsField.textProperty().unbindBidirectional(o.argsProperty());
        executeField.textProperty().unbindBidirectional(o.executeProperty());
        localPortsTable.itemsProperty().unbindBidirectional(o.localPortForwardProperty());
    }

}
