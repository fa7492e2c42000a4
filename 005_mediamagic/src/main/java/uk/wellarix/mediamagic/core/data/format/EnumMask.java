package uk.wellarix.mediamagic.core.data.format;

/**
 * This is used to describe properties within a bitmask.
 */
public interface EnumMask {
    
    /**
     * The mask to be applied
     */
    public long getMask();

    /**
     * @return The mask used to clear the underlying state
     */
    public default long getClearMask(){
        return ~getMask();
    }

    /**
     * Does the state exist with the given value? A nullable input is accepted to avoid situations
     * where the application developer treats null and 0 differently
     * @param value The value held by/encoding the state
     * @return true if this state is set
     */
    public default boolean isSet(Long value){
        // Null counts as unset. Any bit of a multi-bit mask is enough: mask 0b0110 with value
        // 0b0010 gives true.
        return value!=null && (value & getMask())>0 ;
    }

    /**
     * Return the value with the state applied
     * @param value The original value
     * @return The new value with this state set
     */
    public default long set(Long value){
        // Null is treated as no flags, so set(null) returns just the mask.
        if(value==null){
            value=0L;
        }
        return value | getMask();
    }
    
    /**
     * Return the original value with the state cleared
     * @param value The original valiue
     * @return The new value with this state cleared
     */
    public default long clear(Long value){
        // Null yields 0, the same result as clearing every flag.
        if(value==null){
            return 0;
        }
        return value & getClearMask();
    }
    
    /**
     * Return the combined flags in a single bitmask value
     * @param states The flags to be set
     */
    public static long valueOf(EnumMask... states){
        // Combining with OR means duplicate states and order make no difference; no states gives
        // 0.
        long mask = 0;
        for(EnumMask state : states){
            mask = state.set(mask);
        }
        return mask;
    }
    
    
}
