// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** Tags of the game that the mod checks, each named by its field unless the caller names it. */
public class DamageTypeTags {
    public static final TagKey<DamageType> f_268415_ = create("f_268415_");
    public static final TagKey<DamageType> f_268731_ = create("f_268731_");
    public static final TagKey<DamageType> BYPASSES_ARMOR = create("bypasses_armor");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<DamageType> BYPASSES_RESISTANCE = create("bypasses_resistance");
    public static final TagKey<DamageType> IS_FALL = create("is_fall");
    public static final TagKey<DamageType> f_268549_ = IS_FALL;
    public static final TagKey<DamageType> f_268738_ = BYPASSES_INVULNERABILITY;

    public static TagKey<DamageType> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_268580_, id);
    }

    private static TagKey<DamageType> create(String name) {
        return create(new ResourceLocation("minecraft", name));
    }
}
