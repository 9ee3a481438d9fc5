// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registries) {
        this.damageTypes = registries.m_175515_(Registries.f_268580_);
    }

    /** A source of the type with the given id, looked up in the damage-type registry. */
    public DamageSource source(String id, Entity direct, Entity causing) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(id));
        return new DamageSource(damageTypes.m_246971_(key), direct, causing);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(damageTypes.m_246971_(key), direct, causing);
    }

    /**
     * Magic, wither and the kill source come from a new lookup and a new object on each call here.
     * The game's class hands out one cached source per type, so two calls are never the same
     * object in this stub.
     */
    public DamageSource magic() {
        return source("magic", null, null);
    }

    public DamageSource wither() {
        return source("wither", null, null);
    }

    public DamageSource m_287172_() {
        return source("generic_kill", null, null);
    }

    public DamageSource m_269075_(Player attacker) {
        return source("player", attacker, attacker);
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return source("mob_attack", attacker, attacker);
    }

    public DamageSource m_269285_(Entity attacker) {
        return source("sonic_boom", attacker, attacker);
    }

    public DamageSource m_269104_(Entity direct, Entity causing) {
        return source("indirect_magic", direct, causing);
    }

    public DamageSource m_269525_(Entity trident, Entity thrower) {
        return source("trident", trident, thrower);
    }

    public DamageSource m_269390_(Entity projectile, Entity thrower) {
        return source("thrown", projectile, thrower);
    }

    public DamageSource m_269299_(Entity projectile, Entity shooter) {
        return source("mob_projectile", projectile, shooter);
    }
}
