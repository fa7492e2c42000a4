/*
 * Control that holds a percent-full value as a DoubleProperty starting at 0.0 and creates a
 * vertical skin by default. Setting the value does no range check, so any double is stored as
 * given.
 */
package uk.wellarix.mediamagic.fx.control;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;

public class FillGuage extends Control {

    /** percent full */
    private DoubleProperty percentFull = new SimpleDoubleProperty(0.0);

    /**
     * Callers can bind or listen to this property to follow changes to the value.
     */
    public final DoubleProperty percentFullProperty() {
        return this.percentFull;
    }
    
    public final double getPercentFull() {
        return this.percentFullProperty().get();
    }
    
    public final void setPercentFull(double percentFull) {
        this.percentFullProperty().set(percentFull);
    }
    
    /*
          ========================= Skins
    */
    
    @Override protected Skin<?> createDefaultSkin() {
        return new FillGaugeVertical(this);
    }

    /**
     * A non-static inner class, so each skin also holds a reference to its enclosing gauge.
     */
    private class FillGaugeVertical extends SkinBase<FillGuage> {

        public FillGaugeVertical(FillGuage control) {
            super(control);
        }

    }
}
