package nl.dorranor.toji.rpg;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-scoped settings for the RPG features. The protections default to on (the world respects
 * claims and the Society).
 */
public final class RpgConfig {
    /**
     * SPEC is built once, at the end of the static block, after every value is defined. A value
     * defined after the build would not belong to it.
     */
    public static final ForgeConfigSpec SPEC;

    /** Let techniques that break blocks respect FTB Chunks claims unless the caster is allied. */
    public static final ForgeConfigSpec.BooleanValue RESPECT_CLAIMS;
    /** Protect the Jujutsu Society against technique terrain. */
    public static final ForgeConfigSpec.BooleanValue PROTECT_SOCIETY;

    /** Show a boss title card when a fight starts. */
    public static final ForgeConfigSpec.BooleanValue BOSS_TITLE_CARDS;

    /** Raise the temporary dojo arena for duels. */
    public static final ForgeConfigSpec.BooleanValue DUEL_ARENA;
    /** Radius of the marked duel ring when the dojo cannot be raised there. */
    public static final ForgeConfigSpec.IntValue DUEL_RING_RADIUS;
    /** Timed-round length in seconds. */
    public static final ForgeConfigSpec.IntValue DUEL_ROUND_SECONDS;

    /** Evolutions needed before a player may choose a title. */
    public static final ForgeConfigSpec.IntValue TITLE_EVOLUTIONS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Every push needs a matching pop. Keys are stored under the protection, duels and titles
        // sections of the file.
        b.push("protection");
        RESPECT_CLAIMS = b.comment("RPG-092: techniques that break blocks (Cleave/Dismantle, Fuga, Purple, "
                        + "Red/Blue terrain) and domain terrain leave FTB Chunks claims intact unless the "
                        + "caster is a member or ally of the claiming team.")
                .define("respectFtbChunksClaims", true);
        PROTECT_SOCIETY = b.comment("RPG-092: the Jujutsu Society is protected automatically against "
                        + "technique terrain and domain terrain (creative players are exempt).")
                .define("protectSociety", true);
        b.pop();
        b.push("duels");
        DUEL_ARENA = b.comment("RPG-088: raise the temporary dojo arena for a duel when the ground allows "
                        + "it. Otherwise a marked ring is used.")
                .define("raiseDojoArena", true);
        DUEL_RING_RADIUS = b.comment("Radius of the marked ring when no dojo arena can rise.")
                .defineInRange("ringRadius", 20, 8, 48);
        DUEL_ROUND_SECONDS = b.comment("A round that lasts longer than this goes to the player with the "
                        + "higher health fraction.")
                .defineInRange("roundSeconds", 3 * 60, 30, 15 * 60);
        b.pop();
        b.push("titles");
        BOSS_TITLE_CARDS = b.comment("RPG-083: show the name and epithet of a boss when a fight starts.")
                .define("bossTitleCards", true);
        TITLE_EVOLUTIONS = b.comment("Number of evolutions (boss upgrades plus cursed branches) a player "
                        + "needs before choosing a personal title.")
                .defineInRange("evolutionsForTitle", 2, 0, 12);
        b.pop();
        SPEC = b.build();
    }

    private RpgConfig() {
    }

    /**
     * Reading a value can throw, for example before the server config has loaded. The caller's
     * fallback is then returned; num does the same for ints.
     */
    public static boolean on(ForgeConfigSpec.BooleanValue value, boolean fallback) {
        try {
            return value.get();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static int num(ForgeConfigSpec.IntValue value, int fallback) {
        try {
            return value.get();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
