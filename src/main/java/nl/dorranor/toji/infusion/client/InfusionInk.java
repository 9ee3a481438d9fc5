/*
 * Holds FX, a quad render type whose state binds a solid white texture, so vertex colours alone
 * set what is drawn. The class extends RenderType to reach its protected factory and state shards,
 * and its private constructor keeps other classes from making instances.
 */
package nl.dorranor.toji.infusion.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class InfusionInk extends RenderType
{
    /**
     * The buffer size 1 << 18 is 262144 bytes.
     */
    public static final RenderType FX = m_173215_("tojisurvival_infusion_fx", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 1 << 18, false, false,
            CompositeState.m_110628_().m_173292_(f_173073_).m_173290_(new TextureStateShard(new ResourceLocation("tojisurvival", "textures/visuals/solid_white.png"), false, false))
                    .m_110685_(f_110139_).m_110661_(f_110110_).m_110677_(f_110154_).m_110687_(f_110115_)
                    .m_110691_(false));

    private InfusionInk()
    {
        super("tojisurvival_infusion_ink", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }
}
