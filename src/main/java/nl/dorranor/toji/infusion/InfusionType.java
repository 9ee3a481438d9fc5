package nl.dorranor.toji.infusion;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The eight infusion bosses. The order is data: {@link #index()} is derived
 * from it and used in packets and the table's socket state.
 *
 * <p>Per boss three lang entries are used ({@code .boss}, {@code .passive},
 * {@code .text}).
 */
public enum InfusionType {
    /**
     * Reordering or inserting shifts index(), which packets and the table's socket state both use.
     * Adding a ninth type also needs the SOCKET range widened past 8.
     */
    ENDER_GUARDIAN("ender_guardian", 0xB77BFF, 0x9842FF),
    NETHERITE_MONSTROSITY("netherite_monstrosity", 0xF3B23A, 0xE1A61D),
    IGNIS("ignis", 0xFFD740, 0xFF9A1F),
    THE_HARBINGER("the_harbinger", 0xFF5A5A, 0xE83B3B),
    THE_LEVIATHAN("the_leviathan", 0xAD78FF, 0x6500FF),
    ANCIENT_REMNANT("ancient_remnant", 0xF0A040, 0xDC780A),
    MALEDICTUS("maledictus", 0x5CE6C6, 0x20B595),
    SCYLLA("scylla", 0x7FE3F0, 0x63C2C9);

    /** Boss id path, also used in the lang keys. */
    public final String key;
    /** Text color. */
    public final int textColor;
    /** Dust particle color, used by the infusion table. */
    public final int particleColor;

    InfusionType(String key, int textColor, int particleColor) {
        this.key = key;
        this.textColor = textColor;
        this.particleColor = particleColor;
    }

    /** Stable 1-based id for packets and the table socket; 0 means "none". */
    public int index() {
        // ENDER_GUARDIAN is 1 and SCYLLA is 8.
        return ordinal() + 1;
    }

    public ResourceLocation boss() {
        return new ResourceLocation("cataclysm", key);
    }

    /** The material item of this type. */
    public Item item() {
        return Infusions.MATERIALS.get(this).get();
    }

    public Component bossName() {
        return Component.m_237115_("infusion.tojisurvival." + key + ".boss");
    }

    public Component passiveName() {
        return Component.m_237115_("infusion.tojisurvival." + key + ".passive");
    }

    public Component passiveText() {
        return Component.m_237115_("infusion.tojisurvival." + key + ".text");
    }

    /** 1-based lookup; 0 and out-of-range yield null. */
    public static InfusionType byIndex(int index) {
        // This is the inverse of index(). Both 0 and 9 return null.
        return index < 1 || index > values().length ? null : values()[index - 1];
    }

    /**
     * The id is compared with the full string form of boss(), namespace included. An unknown id
     * gives null.
     */
    public static InfusionType byBoss(String id) {
        for (InfusionType t : values())
            if (t.boss().toString().equals(id)) return t;
        return null;
    }

    /** The type of an infusion material item, or null for any other item. */
    public static InfusionType byItem(ItemStack stack) {
        // An empty stack never has a type, whatever its item.
        if (stack.m_41619_()) return null;
        return stack.m_41720_() instanceof InfusionMaterialItem material ? material.type : null;
    }
}
