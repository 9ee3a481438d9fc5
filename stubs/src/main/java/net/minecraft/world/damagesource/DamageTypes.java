// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.damagesource;

import java.util.function.BiConsumer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Each type here keeps only its death-message id and exhaustion. The game's damage types also
 * carry a scaling with difficulty, an effect and a death-message kind, and this stub's records
 * drop all three.
 */
public final class DamageTypes {
    public static final ResourceKey<DamageType> f_268464_ = key("player");
    public static final ResourceKey<DamageType> f_286979_ = key("generic_kill");
    public static final ResourceKey<DamageType> f_268724_ = key("out_of_world");
    public static final ResourceKey<DamageType> f_268515_ = key("magic");
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall");
    public static final ResourceKey<DamageType> f_268576_ = key("fall");
    public static final ResourceKey<DamageType> f_268722_ = key("cramming");
    public static final ResourceKey<DamageType> f_268613_ = key("drown");
    public static final ResourceKey<DamageType> f_268468_ = key("cactus");
    public static final ResourceKey<DamageType> f_268631_ = key("freeze");
    public static final ResourceKey<DamageType> f_268546_ = key("sweet_berry_bush");
    public static final ResourceKey<DamageType> f_268434_ = key("fly_into_wall");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(id));
    }

    /** Hands the vanilla damage types (id, death-message id, exhaustion) to the registry being filled. */
    public static void bootstrap(BiConsumer<ResourceKey<DamageType>, DamageType> register) {
        register.accept(key("player"), new DamageType("player", 0.1F));
        register.accept(key("mob_attack"), new DamageType("mob", 0.1F));
        register.accept(key("mob_projectile"), new DamageType("mob", 0.1F));
        register.accept(key("magic"), new DamageType("magic", 0.0F));
        register.accept(key("indirect_magic"), new DamageType("indirectMagic", 0.0F));
        register.accept(key("wither"), new DamageType("wither", 0.0F));
        register.accept(key("generic"), new DamageType("generic", 0.0F));
        register.accept(key("generic_kill"), new DamageType("genericKill", 0.0F));
        register.accept(key("sonic_boom"), new DamageType("sonic_boom", 0.0F));
        register.accept(key("trident"), new DamageType("trident", 0.1F));
        register.accept(key("thrown"), new DamageType("thrown", 0.1F));
        register.accept(key("arrow"), new DamageType("arrow", 0.1F));
        register.accept(key("out_of_world"), new DamageType("outOfWorld", 0.0F));
        register.accept(key("in_wall"), new DamageType("inWall", 0.0F));
        // In the game, fall also takes a fall-variant death message, and fire types such as
        // in_fire, on_fire and lava carry a burning effect; neither is kept in these records.
        register.accept(key("fall"), new DamageType("fall", 0.0F));
        register.accept(key("cramming"), new DamageType("cramming", 0.0F));
        register.accept(key("drown"), new DamageType("drown", 0.0F));
        register.accept(key("cactus"), new DamageType("cactus", 0.1F));
        register.accept(key("freeze"), new DamageType("freeze", 0.0F));
        register.accept(key("sweet_berry_bush"), new DamageType("sweetBerryBush", 0.1F));
        register.accept(key("fly_into_wall"), new DamageType("flyIntoWall", 0.0F));
        register.accept(key("in_fire"), new DamageType("inFire", 0.1F));
        register.accept(key("on_fire"), new DamageType("onFire", 0.0F));
        register.accept(key("lava"), new DamageType("lava", 0.1F));
        register.accept(key("hot_floor"), new DamageType("hotFloor", 0.1F));
        register.accept(key("starve"), new DamageType("starve", 0.0F));
        register.accept(key("explosion"), new DamageType("explosion", 0.1F));
        register.accept(key("player_explosion"), new DamageType("explosion.player", 0.1F));
        register.accept(key("lightning_bolt"), new DamageType("lightningBolt", 0.1F));
        register.accept(key("dragon_breath"), new DamageType("dragonBreath", 0.0F));
        register.accept(key("falling_block"), new DamageType("fallingBlock", 0.1F));
    }
}
