/*
 * Keeps each survival power's ID, name keys and icon, filled once in the static block in
 * registration order. register accepts IDs 1 to 30 only, the same range OriginState's upgrade mask
 * gives a bit to. valid is what OriginState.switchPower checks, and UNCHOSEN (0) is never
 * registered, so a player can never be switched back to unchosen.
 */
package nl.dorranor.toji.origins;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

import nl.dorranor.toji.TojiContent;

/** Numeric IDs and display data for the survival powers. */
public final class PowerRegistry {
    /**
     * The icon is a Supplier, so the TojiContent item is looked up only when the icon is asked
     * for, not when this class loads.
     */
    public record Definition(byte id, String nameKey, String shortKey,
                             Supplier<Item> icon) {}

    /**
     * A LinkedHashMap keeps registration order, so values() lists BASE_HUMAN first and MEIDENLIFE
     * last.
     */
    private static final Map<Byte, Definition> POWERS = new LinkedHashMap<>();
    static {
        register(new Definition(OriginState.BASE_HUMAN, "origin.tojisurvival.base_human",
                "origin.tojisurvival.base_human", () -> TojiContent.HUMAN_EMBLEM.get()));
        register(new Definition(OriginState.HUMAN, "origin.tojisurvival.human", "origin.tojisurvival.human",
                () -> TojiContent.CROWN.get()));
        register(new Definition(OriginState.HEAVENLY, "origin.tojisurvival.heavenly",
                "origin.tojisurvival.heavenly.card", () -> TojiContent.HEAVENLY_EMBLEM.get()));
        register(new Definition(OriginState.GIRL, "origin.tojisurvival.girl", "origin.tojisurvival.girl",
                () -> TojiContent.GIRL_EMBLEM.get()));
        register(new Definition(OriginState.GOJO, "origin.tojisurvival.gojo", "origin.tojisurvival.gojo",
                () -> TojiContent.GOJO_EMBLEM.get()));
        register(new Definition(OriginState.MEIDENLIFE, "origin.tojisurvival.meidenlife", "origin.tojisurvival.meidenlife",
                () -> TojiContent.MEIDENLIFE_EMBLEM.get()));
    }

    public static synchronized void register(Definition power) {
        // Power N owns bit N-1 of the upgrade mask, so an ID above 30 would get no upgrade bit; a
        // repeated ID throws instead of replacing the earlier definition.
        if (power.id() < 1 || power.id() > 30 || POWERS.containsKey(power.id()))
            throw new IllegalArgumentException("Power ID must be unique and between 1 and 30");
        POWERS.put(power.id(), power);
    }

    public static boolean valid(byte id) { return POWERS.containsKey(id); }
    public static Definition get(byte id) { return POWERS.get(id); }
    public static List<Definition> values() { return List.copyOf(POWERS.values()); }
}
