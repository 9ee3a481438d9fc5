/*
 * Builds damage sources for Sukuna's attacks from four fixed damage-type keys under the
 * tojisurvival namespace. The key only names the type; source resolves it against the level's
 * registry each time it is called.
 */
package nl.dorranor.toji.boss;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * Sukuna's damage sources, backed by data-driven damage types.
 */
public final class SukunaDamage {
    private SukunaDamage() {}

    private static ResourceKey<DamageType> key(String id) {
        // The key's location is tojisurvival:<id> in the damage type registry.
        return ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("tojisurvival", id));
    }

    public static final ResourceKey<DamageType> STRIKE = key("sukuna_boss_strike");
    public static final ResourceKey<DamageType> SLASH = key("sukuna_boss_slash");
    public static final ResourceKey<DamageType> FUGA = key("sukuna_boss_fuga");
    public static final ResourceKey<DamageType> SHRINE = key("sukuna_boss_shrine");

    public static DamageSource source(ServerLevel level, ResourceKey<DamageType> type,
                                      Entity direct, Entity cause) {
        // The type must be present in the level's loaded damage type registry when this is called;
        // direct is the entity that hit and cause is the one responsible.
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(type), direct, cause);
    }
}
