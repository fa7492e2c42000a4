package uk.wellarix.mediamagic.core.data.format;

/**
 * Enums that represent a tertiary/label/description value
 */
public interface DescribableEnum {
    
    /**
     * Returns the human-readable label shown for this constant.
     */
    public String describe();
    
}
