// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobType;

/** The vanilla enchantments the mod names, with their ids, rarity, category and top level. */
public final class Enchantments {
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final EquipmentSlot[] HEAD = {EquipmentSlot.HEAD};
    private static final EquipmentSlot[] FEET = {EquipmentSlot.FEET};
    private static final EquipmentSlot[] HAND = {EquipmentSlot.MAINHAND};
    private static final EquipmentSlot[] ANY = EquipmentSlot.values();

    public static final Enchantment f_44965_ = of("protection", Enchantment.Rarity.COMMON, EnchantmentCategory.ARMOR, ARMOR, 4);
    public static final Enchantment f_44967_ = of("feather_falling", Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR_FEET, FEET, 4);
    public static final Enchantment f_44970_ = of("respiration", Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_HEAD, HEAD, 3);
    public static final Enchantment f_44973_ = of("depth_strider", Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_FEET, FEET, 3);
    public static final Enchantment f_44977_ = Enchantment.register("minecraft:sharpness",
            new Enchantment(Enchantment.Rarity.COMMON, EnchantmentCategory.WEAPON, HAND, 5) {
                @Override
                public float m_7335_(int level, MobType type) {
                    return 1.0F + Math.max(0, level - 1) * 0.5F;
                }
            });
    public static final Enchantment f_44982_ = of("looting", Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, HAND, 3);
    public static final Enchantment f_44983_ = of("sweeping", Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, HAND, 3);
    public static final Enchantment f_44984_ = of("efficiency", Enchantment.Rarity.COMMON, EnchantmentCategory.DIGGER, HAND, 5);
    public static final Enchantment f_44985_ = of("silk_touch", Enchantment.Rarity.VERY_RARE, EnchantmentCategory.DIGGER, HAND, 1);
    /**
     * Unbreaking is listed here for every equipment slot; the game registers it for the main hand
     * only.
     */
    public static final Enchantment f_44986_ = of("unbreaking", Enchantment.Rarity.UNCOMMON, EnchantmentCategory.BREAKABLE, ANY, 3);
    public static final Enchantment f_44987_ = of("fortune", Enchantment.Rarity.RARE, EnchantmentCategory.DIGGER, HAND, 3);
    public static final Enchantment f_44988_ = of("power", Enchantment.Rarity.COMMON, EnchantmentCategory.BOW, HAND, 5);
    public static final Enchantment f_44952_ = of("infinity", Enchantment.Rarity.VERY_RARE, EnchantmentCategory.BOW, HAND, 1);
    public static final Enchantment f_44955_ = of("loyalty", Enchantment.Rarity.UNCOMMON, EnchantmentCategory.TRIDENT, HAND, 3);
    public static final Enchantment f_44959_ = of("multishot", Enchantment.Rarity.RARE, EnchantmentCategory.CROSSBOW, HAND, 1);
    public static final Enchantment f_44960_ = of("quick_charge", Enchantment.Rarity.UNCOMMON, EnchantmentCategory.CROSSBOW, HAND, 3);
    public static final Enchantment f_44961_ = of("piercing", Enchantment.Rarity.COMMON, EnchantmentCategory.CROSSBOW, HAND, 4);
    public static final Enchantment f_44962_ = of("mending", Enchantment.Rarity.RARE, EnchantmentCategory.BREAKABLE, ANY, 1);

    /** Pairs that cannot be on one item together. */
    static final Set<Set<Enchantment>> EXCLUSIVE = Set.of(
            Set.of(f_44985_, f_44987_),
            Set.of(f_44952_, f_44962_),
            Set.of(f_44959_, f_44961_));

    private Enchantments() {
    }

    /** Loading this class registers the enchantments above. */
    static void bootstrap() {
    }

    private static Enchantment of(String name, Enchantment.Rarity rarity, EnchantmentCategory category,
                                  EquipmentSlot[] slots, int maxLevel) {
        return Enchantment.register("minecraft:" + name, new Enchantment(rarity, category, slots, maxLevel));
    }
}
