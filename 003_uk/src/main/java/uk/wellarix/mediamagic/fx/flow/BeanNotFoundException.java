package uk.wellarix.mediamagic.fx.flow;

/**
 * No bean of the requested name and type could be found or created.
 */
public class BeanNotFoundException extends Exception {
    /**
     * Kept at 1 so the serialized form stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public BeanNotFoundException(String message) {
        super(message);
    }
}
