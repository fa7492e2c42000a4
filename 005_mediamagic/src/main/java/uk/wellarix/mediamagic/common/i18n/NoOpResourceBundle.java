package uk.wellarix.mediamagic.common.i18n;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * A resource bundle that translates nothing: every key is its own text.
 */
public class NoOpResourceBundle extends ResourceBundle {

    private static final NoOpResourceBundle INSTANCE = new NoOpResourceBundle();

    public static NoOpResourceBundle get() {
        return INSTANCE;
    }

    @Override
    protected Object handleGetObject(String key) {
        // Every lookup returns a non-null value, so getString never reports a missing resource for
        // a non-null key.
        return key;
    }

    @Override
    public Enumeration<String> getKeys() {
        // There are no keys here, so keySet and containsKey report nothing even though every
        // lookup succeeds.
        return Collections.emptyEnumeration();
    }
}
