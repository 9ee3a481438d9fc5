// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.particle;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A camera-facing quad of one sprite. */
public class TextureSheetParticle extends Particle {
    /**
     * Fixed at 0.1 here, while the game sets each particle's quad size at random between 0.1 and
     * 0.2.
     */
    protected float f_107663_ = 0.1f;
    protected TextureAtlasSprite f_108321_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    protected void m_108337_(TextureAtlasSprite sprite) {
        this.f_108321_ = sprite;
    }

    public void m_108335_(SpriteSet sprites) {
        // Always takes the first frame here, while the game picks a frame at random.
        m_108337_(sprites.m_5819_(0, 1));
    }

    public void m_108339_(SpriteSet sprites) {
        if (m_107276_()) {
            m_108337_(sprites.m_5819_(f_107224_, f_107225_));
        }
    }

    public float m_5902_(float partialTick) {
        return f_107663_;
    }

    protected float m_5970_() {
        return f_108321_ == null ? 0f : f_108321_.m_118409_();
    }

    protected float m_5952_() {
        return f_108321_ == null ? 1f : f_108321_.m_118410_();
    }

    protected float m_5951_() {
        return f_108321_ == null ? 0f : f_108321_.m_118411_();
    }

    protected float m_5950_() {
        return f_108321_ == null ? 1f : f_108321_.m_118412_();
    }

    @Override
    public void m_5744_(VertexConsumer out, Camera camera, float partialTick) {
        double x = f_107209_ + (f_107212_ - f_107209_) * partialTick - camera.m_90583_().f_82479_;
        double y = f_107210_ + (f_107213_ - f_107210_) * partialTick - camera.m_90583_().f_82480_;
        double z = f_107211_ + (f_107214_ - f_107211_) * partialTick - camera.m_90583_().f_82481_;
        float s = m_5902_(partialTick);
        float[][] corners = {{-s, -s}, {-s, s}, {s, s}, {s, -s}};
        float[][] uv = {{m_5952_(), m_5950_()}, {m_5952_(), m_5951_()}, {m_5970_(), m_5951_()}, {m_5970_(), m_5950_()}};
        for (int i = 0; i < 4; i++) {
            Vector3f corner = new Vector3f(corners[i][0], corners[i][1], 0).rotateZ(f_107231_)
                    .rotate(camera.rotation());
            out.m_5483_(x + corner.x(), y + corner.y(), z + corner.z()).m_7421_(uv[i][0], uv[i][1])
                    .m_85950_(f_107227_, f_107228_, f_107229_, f_107230_).m_85969_(m_6355_(partialTick));
            out.m_5752_();
        }
    }
}
