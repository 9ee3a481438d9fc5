/*
 * Builds one shared render type for the fireball smoke: quads in the same vertex format the
 * constructor uses, a 256 * 1024 buffer size, a fixed white texture, and a chain of state shards
 * inherited from RenderType. The class extends RenderType so that its static initializer can reach
 * those inherited shard fields.
 */
package nl.dorranor.toji.visuals.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Holder for the render type used by Fuga's smoke. */
public final class FugaMaterials extends RenderType {

    /** Render type for the smoke surfaces around the Fuga fireball, textured with a plain white texture. */
    public static final RenderType SMOKE = m_173215_("tojisurvival_fuga_smoke", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 256 * 1024, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(FugaMaterials.f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(
                            new ResourceLocation("tojisurvival", "textures/visuals/solid_white.png"), false, false))
                    .m_110685_(FugaMaterials.f_110139_)
                    .m_110661_(FugaMaterials.f_110110_)
                    .m_110671_(FugaMaterials.f_110152_)
                    .m_110677_(FugaMaterials.f_110154_)
                    .m_110663_(FugaMaterials.f_110113_)
                    .m_110687_(FugaMaterials.f_110115_)
                    .m_110691_(false));

    /**
     * The constructor is private and nothing here calls it, so no instance is made. The super call
     * exists only because a subclass must invoke a RenderType constructor, and its empty setup and
     * teardown callbacks never run.
     */
    private FugaMaterials() {
        super("tojisurvival_fuga_materials", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }
}
