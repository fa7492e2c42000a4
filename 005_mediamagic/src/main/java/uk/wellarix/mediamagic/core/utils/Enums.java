package uk.wellarix.mediamagic.core.utils;

import java.util.Optional;

/**
 * Type safe/Nullsafe maps to enums.
 */
public class Enums {
    /**
     * Negate a selection:
     * <ul>
     * <li>Include_only - The selected object(s) are to be used.</li>
     * <li>Exclude - The selected object(s) are not to be used.</li>
     * </ul>
     */
    public enum NegateType{ Include_only,Exclude};
    /**
     * Filter a stream:
     * <ul>
     * <li>AND - Use all of the filter steps.</li>
     * <li>OR - Use the sum of the filter step results.</li>
     * </ul>
     */
    public enum CompoundOperator{ AND, OR }
    /**
     * Filter a stream:
     * <ul>
     * <li>UNION - Select all items from multiple sources.</li>
     * <li>INTERSECTION - Select only items present in all the sources.</li>
     * </ul>
     */
    public enum StockGroupsOperator{UNION, INTERSECTION}

    /**
     * Returns empty rather than throwing for a null name or for one that matches no constant. The
     * match is case-sensitive.
     */
    static public <E extends Enum<E>,T> Optional<E> valueOf(Class<E> e, String name) {
        try {
            E val = Enum.valueOf(e, name);
            return Optional.of(val);
        } catch (IllegalArgumentException | NullPointerException exc) {
            return Optional.empty();
        }
    }
}
