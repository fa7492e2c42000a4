/*
 * Provides a wizard page that finds AutoMagic applications either by a network scan or by probing
 * one typed address, each on its own daemon thread. Both paths hand their results back on the FX
 * thread to add. add filters duplicates, copies new entries into the shared draft preferences and
 * refreshes the wizard. The first visit starts a scan, and leaving the page signals the current
 * scan to stop through its AtomicBoolean flag. Next is allowed once at least one application has
 * been found.
 */
package uk.wellarix.mediamagic.accio.wizard;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.netscan.NetScan;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.pref.Configuration;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Finds an AutoMagic server on the local network, by scanning or by its address, and offers its applications as
 * profiles.
 */
public class LocalDiscoveryStep extends WizardStep {

    public static final Logger log = MLogger.log(LocalDiscoveryStep.class);

    private final SetupWizardPane wizard;
    private final ApplicationPreferences draft;
    /**
     * Holds every configuration found during this page's life. It only grows, and each entry is
     * added to the draft exactly once.
     */
    private final List<Configuration> found = new ArrayList<>();

    private final VBox content = new VBox(8);
    private final ListView<Configuration> list = new ListView<>();
    private final Label status = new Label();
    private final TextField address = new TextField();
    private final Button scanButton = new Button("Scan again");
    private final Button probeButton = new Button("Probe");

    /**
     * Stop flag of the current scan. It starts set, so onLeave before any scan has nothing to
     * stop. Each scan gets a fresh flag, so stopping an old scan never stops a newer one.
     */
    private AtomicBoolean stop = new AtomicBoolean(true);
    private boolean scanned = false;

    public LocalDiscoveryStep(SetupWizardPane wizard, ApplicationPreferences draft) {
        this.wizard = wizard;
        this.draft = draft;
        build();
    }

    private void build() {
        Label intro = new Label("Accio looks for AutoMagic servers on your local network. "
                + "If yours is not found, enter its address and press Probe.");
        intro.setWrapText(true);

        list.setPrefHeight(150);
        list.setPlaceholder(new Label("No applications found yet."));
        list.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(Configuration item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getName() + "\n" + Strings.coalesce(item.getId(), ""));
            }
        });

        status.setWrapText(true);

        address.setPromptText("http://server/");
        HBox.setHgrow(address, Priority.ALWAYS);
        scanButton.setOnAction(e -> scan());
        probeButton.setOnAction(e -> probe());
        HBox actions = new HBox(8, scanButton, address, probeButton);

        content.getChildren().addAll(intro, list, status, actions);
    }

    private void scan() {
        scanned = true;
        // Signals any running scan to stop before the flag is replaced. That scan then reports
        // "Scan stopped." when it ends, and its results are discarded.
        stop.set(true);
        AtomicBoolean myStop = new AtomicBoolean(false);
        stop = myStop;
        scanButton.setDisable(true);
        status.setText("Scanning the local network...");
        Thread t = new Thread(() -> {
            Optional<List<Configuration>> result;
            try {
                // Progress callbacks can still arrive after a stop. They are dropped so the status
                // never shows an address from a cancelled scan.
                result = NetScan.scanForServers(myStop, a -> Platform.runLater(() -> {
                    if (!myStop.get() && a != null) {
                        status.setText("Checking " + a);
                    }
                }));
            } catch (Exception e) {
                log.error("While scanning for servers", e);
                // A failed scan is reported the same way as a scan that found no server.
                result = Optional.empty();
            }
            Optional<List<Configuration>> r = result;
            Platform.runLater(() -> {
                scanButton.setDisable(false);
                // A stopped scan discards whatever it found, for example when the user leaves the
                // page or presses Scan again mid-scan.
                if (myStop.get()) {
                    status.setText("Scan stopped.");
                } else if (r.isEmpty()) {
                    status.setText("No AutoMagic server was found on the local network.");
                } else {
                    add(r.get());
                }
            });
        }, "Accio local discovery");
        t.setDaemon(true);
        t.start();
    }

    private void probe() {
        String text = Strings.trim(address.getText());
        if (Strings.isEmpty(text)) {
            return;
        }
        probeButton.setDisable(true);
        status.setText("Probing " + text);
        Thread t = new Thread(() -> {
            List<Configuration> result;
            String error = null;
            try {
                // Both an unparsable address and a network error land in the catch, and their
                // message is shown instead of the generic text.
                result = NetScan.probeServerAt(new URI(text));
            } catch (Exception e) {
                log.error("While probing {}", text, e);
                result = List.of();
                error = e.getMessage();
            }
            List<Configuration> r = result;
            String message = error == null ? "No AutoMagic applications were found at " + text : error;
            Platform.runLater(() -> {
                probeButton.setDisable(false);
                if (r.isEmpty()) {
                    status.setText(message);
                } else {
                    add(r);
                }
            });
        }, "Accio probe");
        t.setDaemon(true);
        t.start();
    }

    private void add(List<Configuration> configurations) {
        for (Configuration c : configurations) {
            // Two configurations count as the same when they have the same concrete class and
            // equal ids. Because found is updated inside the loop, repeats within one batch are
            // filtered too. For example, a scan and a later probe of the same server that both
            // return an application of one class with id X add it only once. Only found is
            // consulted, not entries that other steps put into the draft.
            boolean known = found.stream()
                    .anyMatch(p -> c.getClass() == p.getClass() && Strings.equals(p.getId(), c.getId()));
            if (!known) {
                found.add(c);
                draft.getConfigurations().add(c);
            }
        }
        // Shows everything found so far, so results from several scans and probes accumulate
        // rather than replace each other.
        list.getItems().setAll(found);
        status.setText(found.size() + " application(s) found.");
        wizard.refresh();
    }

    @Override
    public String getTitle() {
        return "Find your server";
    }

    @Override
    public Node getContent() {
        return content;
    }

    @Override
    public void onEnter() {
        if (!scanned) {
            scan();
        }
    }

    @Override
    public void onLeave() {
        // Only the scan is stopped. A probe in progress still finishes and adds its results
        // through add.
        stop.set(true);
    }

    @Override
    public boolean canContinue() {
        return !found.isEmpty();
    }

    @Override
    public List<Configuration> getDraftContributions() {
        // Returns a snapshot, so later additions to found do not change a list already handed out.
        return List.copyOf(found);
    }
}
