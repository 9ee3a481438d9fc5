package nl.dorranor.toji.abilities.cursed;

/**
 * Dismantle cut size: depth, half length and half width from the charge, the max variant and,
 * for the length, the distance travelled.
 */
public final class DismantleProfile {
    /** Travel distance over which a normal cut reaches its full length bonus. */
    private static final int BASE_RANGE = 60;
    /** Depth of the max variant. */
    private static final int PERFORATION_LAYERS = 15;

    /**
     * Charge is clamped to 0..1, so charge 0.5 gives round(3.0) = 3 layers. The max variant always
     * gives 15.
     */
    public static int depth(float charge, boolean max) {
        return max ? PERFORATION_LAYERS
                : Math.round(2F + 2F * Math.max(0F, Math.min(1F, charge))); // 2 to 4 layers
    }

    /**
     * The base runs from 4 to 12 (9 for max) and grows by up to 25% with travel, reaching the full
     * bonus at 60 (360 for max). Charge 0.5 after 30: 8 * 1.125 = 9.
     */
    public static double halfLength(float charge, boolean max, double travelled) {
        double base = max ? 9 : 4F + 8F * Math.max(0F, Math.min(1F, charge));
        return base * (1 + 0.25 * Math.max(0, Math.min(1, travelled / (max ? BASE_RANGE * 6 : BASE_RANGE))));
    }

    /**
     * Runs from 0.25 at no charge to 0.85 at full charge. The max variant is always 1.
     */
    public static double halfWidth(float charge, boolean max) {
        return max ? 1 : 0.25 + 0.6 * Math.max(0F, Math.min(1F, charge));
    }

    private DismantleProfile() {
    }
}
