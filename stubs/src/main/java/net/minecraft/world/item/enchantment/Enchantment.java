// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private static final Map<String, Enchantment> BY_ID = new LinkedHashMap<>();

    public final EnchantmentCategory f_44672_;
    private final Rarity rarity;
    private final EquipmentSlot[] slots;
    private final int maxLevel;
    private String id;

    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this(rarity, category, slots, 1);
    }

    Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots, int maxLevel) {
        this.rarity = rarity;
        this.f_44672_ = category;
        this.slots = slots;
        this.maxLevel = maxLevel;
    }

    /** Gives the enchantment its id ("ns:path"), under which stacks store it. */
    public static <T extends Enchantment> T register(String id, T enchantment) {
        ((Enchantment) enchantment).id = id;
        BY_ID.put(id, enchantment);
        return enchantment;
    }

    public static Enchantment byId(String id) {
        Enchantments.bootstrap();
        return BY_ID.get(id);
    }

    public String id() {
        return id;
    }

    public Rarity m_44699_() {
        return rarity;
    }

    public int m_6586_() {
        return maxLevel;
    }

    public boolean m_6081_(ItemStack stack) {
        return f_44672_.m_7454_(stack.m_41720_());
    }

    protected boolean m_5975_(Enchantment other) {
        return this != other && !Enchantments.EXCLUSIVE.contains(java.util.Set.of(this, other));
    }

    public final boolean m_44695_(Enchantment other) {
        return m_5975_(other) && other.m_5975_(this);
    }

    public boolean m_6589_() {
        return false;
    }

    public String m_44704_() {
        return "enchantment." + (id == null ? "unregistered" : id.replace(':', '.'));
    }

    /** The name with its level in roman numerals, e.g. "Protection IV". */
    public Component m_44700_(int level) {
        MutableComponent name = Component.m_237115_(m_44704_());
        if (level != 1 || m_6586_() != 1) name.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
        return name;
    }

    public EquipmentSlot[] slots() {
        return slots;
    }

    /** Extra melee damage at this level. */
    public float m_7335_(int level, MobType type) {
        return 0.0F;
    }

    public void m_7677_(LivingEntity attacker, Entity target, int level) {
    }

    public void m_7675_(LivingEntity victim, Entity attacker, int level) {
    }

    public enum Rarity {
        COMMON,
        UNCOMMON,
        RARE,
        VERY_RARE
    }
}
