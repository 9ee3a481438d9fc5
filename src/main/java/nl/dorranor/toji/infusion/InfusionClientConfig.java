package nl.dorranor.toji.infusion;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Client config for the infusion visuals.
 *
 * <p>Two independent options:
 * <ul>
 *   <li>{@code infusionFx} — the visual intensity of a hit.</li>
 *   <li>{@code stackPips} — the small icons above targets showing Heat/Abyss/etc. This is
 *       information rather than spectacle, so it has its own switch.</li>
 * </ul>
 *
 * <p>These only decide what the client renders.
 */
public final class InfusionClientConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.EnumValue<Mode> MODE;
    public static final ForgeConfigSpec.BooleanValue PIPS;

    /** Runtime override; never written to disk. */
    public static volatile Mode forced;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.comment("Toji Survival 1.105: infused weapon visuals (FUT-001). Purely cosmetic, client side only.")
                .push("infusions");
        MODE = builder.comment(
                        "infusionFx: FULL = slash with the boss signature layer, impact, spear trail and weapon aura;",
                        "REDUCED = no signature layer, fewer segments and a calmer aura; OFF = none of these.")
                .defineEnum("infusionFx", Mode.FULL);
        PIPS = builder.comment(
                        "Stack pips (Heat, Abyss, Static, Erosion) above targets. Separate from infusionFx, because they are information.")
                .define("stackPips", true);
        builder.pop();
        SPEC = builder.build();
    }

    public enum Mode { FULL, REDUCED, OFF }

    private InfusionClientConfig() {}

    public static void register() {
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.CLIENT, SPEC, "tojisurvival-infusions-client.toml");
    }

    public static Mode mode() {
        // Read once into a local so that a concurrent set() cannot clear it between the null check
        // and the return.
        Mode value = forced;
        if (value != null) {
            return value;
        }
        try {
            // Falls back to FULL both before the spec loads and if reading it throws.
            return SPEC.isLoaded() ? MODE.get() : Mode.FULL;
        } catch (IllegalStateException notYet) {
            // Config not loaded yet — default to full visuals.
            return Mode.FULL;
        }
    }

    public static boolean pips() {
        try {
            // Pips stay on until the config has loaded.
            return !SPEC.isLoaded() || PIPS.get();
        } catch (IllegalStateException notYet) {
            return true;
        }
    }

    /** Switches modes immediately. Clears the override first, then writes through. */
    public static void set(Mode mode) {
        // The override is always cleared. Before the spec loads, the new mode is not stored, so
        // mode() returns FULL until then.
        forced = null;
        if (!SPEC.isLoaded()) {
            return;
        }
        MODE.set(mode);
        SPEC.save();
    }
}
