// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** The game's own particle types that the mod shows, each registered under its field name. */
public class ParticleTypes {
    /**
     * Every type here is built with overrideLimiter false and with no codec or deserializer; in
     * the game particle types carry a codec, and a few set the limiter override to true.
     */
    public static final ParticleType<BlockParticleOption> f_123794_ = register("f_123794_", new ParticleType<>(false));
    public static final ParticleType<ItemParticleOption> f_123752_ = register("f_123752_", new ParticleType<>(false));
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false));
    public static final SimpleParticleType f_123811_ = register("f_123811_", new SimpleParticleType(false));
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("SOUL_FIRE_FLAME", new SimpleParticleType(false));
    public static final SimpleParticleType f_123744_ = register("f_123744_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123745_ = register("f_123745_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123746_ = register("f_123746_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123747_ = register("f_123747_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123748_ = register("f_123748_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123749_ = register("f_123749_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123750_ = register("f_123750_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123755_ = register("f_123755_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123756_ = register("f_123756_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123758_ = register("f_123758_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123759_ = register("f_123759_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123760_ = register("f_123760_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123762_ = register("f_123762_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123765_ = register("f_123765_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123766_ = register("f_123766_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123767_ = register("f_123767_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123769_ = register("f_123769_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123771_ = register("f_123771_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123772_ = register("f_123772_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123777_ = register("f_123777_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123778_ = register("f_123778_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123784_ = register("f_123784_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123789_ = register("f_123789_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123790_ = register("f_123790_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123792_ = register("f_123792_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123795_ = register("f_123795_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123796_ = register("f_123796_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123797_ = register("f_123797_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123808_ = register("f_123808_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123809_ = register("f_123809_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123810_ = register("f_123810_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123812_ = register("f_123812_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123813_ = register("f_123813_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123815_ = register("f_123815_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175828_ = register("f_175828_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175829_ = register("f_175829_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175830_ = register("f_175830_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175834_ = register("f_175834_", new SimpleParticleType(false));
    public static final SimpleParticleType f_235898_ = register("f_235898_", new SimpleParticleType(false));
    public static final SimpleParticleType f_235902_ = register("f_235902_", new SimpleParticleType(false));
    public static final SimpleParticleType f_276452_ = register("f_276452_", new SimpleParticleType(false));

    /**
     * Each type is stored in the shared particle-type registry under its field name in lower case
     * with namespace minecraft, so DUST and SOUL_FIRE_FLAME get the game's ids dust and
     * soul_fire_flame, while the other fields get ids spelled like the field names, which are not
     * the game's ids.
     */
    private static <T extends ParticleType<?>> T register(String name, T type) {
        Registry.of(Registries.PARTICLE_TYPE).register(new ResourceLocation("minecraft", name.toLowerCase(java.util.Locale.ROOT)), type);
        return type;
    }
}
