package uk.wellarix.mediamagic.fx.control;

import javafx.scene.control.TextField;

import uk.wellarix.mediamagic.fx.binding.AutoFill;
import uk.wellarix.mediamagic.fx.binding.AutoFillController;

/**
 * A replacement TextField which can auto complete using the values supplied by an {@link AutoFill}.
 *
 *
 */
public class AutoFillTextField<T> extends TextField {

    /**
     * Each constructor binds the controller to this field right after super, so suggestions work
     * whichever constructor is used.
     */
    AutoFillController<T> fillController = new AutoFillController<>();
    
    public AutoFillTextField() {
        super();
        fillController.bind(this);
    }

    public AutoFillTextField(String text) {
        super(text);
        fillController.bind(this);
    }

    /**
     * Replaces the source of suggestions for later completions.
     */
    public void setFill(AutoFill<T> fill){
        fillController.setDataFactory(fill);
    }
}
