package nl.dorranor.toji.raids;

import net.minecraft.world.entity.raid.Raid;

/**
 * Per-wave composition of a Society raid, replacing vanilla's counts for the five vanilla raider types
 * and adding a fixed number of casters per wave.
 */
public final class SocietyWaves {
    /**
     * Equals the number of rows in WAVES.
     */
    public static final int WAVE_COUNT = 4;

    // Pillagers, Vindicators, Witches, Evokers, Ravagers, casters.
    private static final int[][] WAVES = {
            {18, 9, 1, 1, 1, 2},
            {22, 11, 2, 1, 2, 2},
            {24, 12, 2, 2, 2, 2},
            {28, 16, 2, 2, 2, 2},
    };

    private static int[] wave(int wave) {
        // Wave numbers are clamped: 0 or below uses the first row and above 4 uses the last. For
        // example, wave 6 uses {28, 16, 2, 2, 2, 2}.
        return WAVES[Math.max(0, Math.min(WAVES.length - 1, wave - 1))];
    }

    public static int casters(int wave) {
        return wave(wave)[5];
    }

    /** Raider types other than the five vanilla ones keep vanilla's count. */
    public static int count(Raid.RaiderType type, int wave, int vanilla) {
        // Matched by enum name. Any other type falls through to -1 and keeps the vanilla count.
        int index = switch (type.name()) {
            case "PILLAGER" -> 0;
            case "VINDICATOR" -> 1;
            case "WITCH" -> 2;
            case "EVOKER" -> 3;
            case "RAVAGER" -> 4;
            default -> -1;
        };
        return index < 0 ? vanilla : wave(wave)[index];
    }

    /**
     * Must list the same five names as count.
     */
    public static boolean managed(Raid.RaiderType type) {
        return switch (type.name()) {
            case "PILLAGER", "VINDICATOR", "WITCH", "EVOKER", "RAVAGER" -> true;
            default -> false;
        };
    }

    private SocietyWaves() {
    }
}
