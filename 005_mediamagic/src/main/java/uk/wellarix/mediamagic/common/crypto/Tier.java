/*
 * Ranks license tiers by a numeric value paired with a display label, and maps stored numbers or
 * property strings back to a tier. Unrecognised input falls back to CORE.
 */
package uk.wellarix.mediamagic.common.crypto;

public enum Tier {
    NONE(0, "Add-on"),
    CORE(1, "Core"),
    PRO(2, "Pro"),
    ENTERPRISE(3, "Enterprise");

    public final int value;
    private final String label;

    Tier(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public String label(){
        return this.label;
    }

    public int value() {
        return this.value;
    }

    /**
     * Unknown numbers fall back to CORE; for example, 7 returns CORE.
     */
    public static Tier fromValue(int v) {
        for(Tier t : Tier.values()) {
            if(t.value == v) {
                return t;
            }
        }
        return CORE;
    }

    /**
     * Names match case-insensitively but without trimming, while numbers are trimmed before
     * parsing. For example, "pro" and " 2 " both give PRO, but " pro" fails both checks and gives
     * CORE.
     */
    public static Tier fromProperty(String s) {
        if(s==null || s.isBlank()) {
            return CORE;
        }
        switch (s.toUpperCase()) {
            case "NONE":
                return NONE;
            case "CORE":
                return CORE;
            case "PRO":
                return PRO;
            case "ENTERPRISE":
                return ENTERPRISE;
        }
        try {
            int v = Integer.parseInt(s.trim());
            return Tier.fromValue(v);
        } catch (NumberFormatException e) {
            return CORE;
        }
    }
}
