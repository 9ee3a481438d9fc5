/*
 * Draws one NPC face as a flat quad, cut from a texture laid out as a 3 by 3 grid of faces. The id
 * picks the cell; the height, given in sixteenths, sets the quad's height above the local origin.
 * The quad is 0.5 wide and sits at z = −0.255 with its normal pointing toward −z.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class NpcFace {
    private static final ResourceLocation FACES = new ResourceLocation("tojisurvival",
            "textures/entity/npc_faces_158.png");

    public static void draw(PoseStack pose, MultiBufferSource buffers, int light, int id, float height) {
        // floorMod keeps negative ids in 0–8, e.g. −1 becomes slot 8, the bottom-right cell.
        int slot = Math.floorMod(id, 9);
        // Column is slot % 3 and row is slot / 3; slot 5 gives u = 2/3, v = 1/3, each cell being a
        // third of the texture.
        float u = (slot % 3) / 3.0F;
        float v = (slot / 3) / 3.0F;
        float size = 1.0F / 3.0F;
        float z = -0.255F;
        VertexConsumer c = buffers.m_6299_(RenderType.m_110458_(FACES));
        PoseStack.Pose p = pose.m_85850_();
        // The top edge at height/16 uses the cell's top v and the bottom edge at y = 0 uses v +
        // size, so the face is not upside down.
        point(c, p, -0.25F, height / 16.0F, z, u, v, light);
        point(c, p, -0.25F, 0.0F, z, u, v + size, light);
        point(c, p, 0.25F, 0.0F, z, u + size, v + size, light);
        point(c, p, 0.25F, height / 16.0F, z, u + size, v, light);
    }

    private static void point(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                              float u, float v, int light) {
        consumer.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, -1.0F).m_5752_();
    }

    private NpcFace() {
    }
}
