/*
 * Panel that accepts files dragged onto it and hands each dropped list to the consumer given at
 * construction. On drag-over it offers a link transfer only when the dragboard carries files. On
 * drop it passes the files on and reports whether the drop completed. Callers can change the grey
 * prompt through the text property.
 */
package uk.wellarix.mediamagic.fx.control;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/** Component that is all about drop and receiving files */
public class DropFileReceiver extends VBox {
    
    /**
     * Called once per successful drop with the dragboard's file list. It is not null-checked, so a
     * null consumer fails at the first drop.
     */
    private Consumer<List<File>> fileConsumer;
    
    /**
     * Holds the label's own text property, so setText changes the prompt shown on screen.
     */
    final StringProperty text;
    
    public final StringProperty textProperty() {
        return text;
    }

    public final String getText() {
        return textProperty().get();
    }

    public final void setText(String text) {
        textProperty().set(text);
    }
    
    public DropFileReceiver(Consumer<List<File>> fileConsumer) {
        this.fileConsumer = fileConsumer;

        setOnDragOver(event -> onDragOver(event));

        setOnDragDropped(event -> onDragDropped(event));
        
        setAlignment(Pos.CENTER);
        setBorder(new Border(new BorderStroke(Color.GRAY, BorderStrokeStyle.SOLID, new CornerRadii(4.0), new BorderWidths(1) ) ));
        setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY) ));
        
        Label label = new Label();
        label.setStyle("-fx-font-size: 150%; -fx-text-fill: GRAY");
        // Assigned only after the label exists, since the final field takes the label's property.
        text = label.textProperty();
        text.set("Drag file here...");
        setPrefHeight(250);
        
        getChildren().add(label);
    }

    /**
     * Only LINK is offered, so a drag source that cannot link gets no drop. Drags without files
     * are consumed without accepting any mode, so they cannot be dropped here.
     */
    public void onDragOver(DragEvent e) {
        Dragboard db = e.getDragboard();
        if (db.hasFiles()) {
            e.acceptTransferModes(TransferMode.LINK);
        } else {
            e.consume();
        }
    }

    /**
     * Drops without files report setDropCompleted(false) and never reach the consumer.
     */
    public void onDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
            success = true;
            fileConsumer.accept(db.getFiles());
        }
        event.setDropCompleted(success);
        event.consume();
    }
}
