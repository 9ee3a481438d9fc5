// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    /**
     * No attribute here is marked syncable, because m_22084_ is never called. Minecraft marks
     * several, such as max health and movement speed.
     */
    public static final Attribute f_22276_ = new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0);
    public static final Attribute f_22277_ = new RangedAttribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Attribute f_22278_ = new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Attribute f_22279_ = new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Attribute f_22281_ = new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Attribute f_22282_ = new RangedAttribute("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0);
    public static final Attribute f_22283_ = new RangedAttribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0);
    public static final Attribute f_22284_ = new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0);
    public static final Attribute f_22285_ = new RangedAttribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0);
    public static final Attribute f_22286_ = new RangedAttribute("attribute.name.generic.luck", 0.0, -1024.0, 1024.0);
    public static final Attribute f_22288_ = new RangedAttribute("attribute.name.horse.jump_strength", 0.7, 0.0, 2.0);
    public static final Attribute ATTACK_DAMAGE = f_22281_;
    public static final Attribute ARMOR_TOUGHNESS = f_22285_;
}
