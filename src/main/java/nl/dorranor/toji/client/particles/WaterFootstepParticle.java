/*
 * Draws a flat water ripple. m_5744_ writes its own four vertices at a single height instead of
 * the inherited quad, sizing them from m_5902_ and colouring them from f_107227_ through
 * f_107230_. The particle never moves and has an f_107225_ of 20. Each m_5989_ call lowers
 * f_107230_ linearly, and m_5902_ widens the half-size from 0.36 to 0.49, using partialTicks so
 * growth is smooth between calls.
 */
package nl.dorranor.toji.client.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

// A single faint water ripple that lies flat on the surface, widening slightly and
// fading out over its lifetime.
public final class WaterFootstepParticle extends TextureSheetParticle {

    private WaterFootstepParticle(
            ClientLevel world, double x, double y, double z,
            SpriteSet sprites) {
        super(world, x, y, z);
        this.m_108335_(sprites);
        this.f_107219_ = false;
        this.f_107225_ = 20;
        this.f_107663_ = 0.36F;
        this.f_107227_ = 0.85F;
        this.f_107228_ = 0.88F;
        this.f_107229_ = 0.98F;
        this.f_107230_ = 0.85f;
        // The chained assignment zeroes all three, and the Provider drops its speeds, so the
        // ripple stays where it was spawned.
        this.f_107216_ = this.f_107215_ = this.f_107217_ = 0;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // With f_107225_ at 20, f_107224_ 10 gives 0.85 * 0.5 = 0.425, and at 20 it reaches 0.
        this.f_107230_ = Math.max(0f, 0.85f * (1f - (float) this.f_107224_ / this.f_107225_));
    }

    /**
     * Example: with f_107224_ at 10 and partialTicks at 0.5, min(1, 10.5/20) = 0.525, giving about
     * 0.428; Math.min caps the result at 0.49 once f_107224_ plus partialTicks reaches 20.
     */
    @Override
    public float m_5902_(float partialTicks) {
        // very slight expand as it ages, so the ripple relaxes outward rather than just
        // fading in place
        return 0.36f + 0.13f * Math.min(1f, (this.f_107224_ + partialTicks) / this.f_107225_);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public void m_5744_(VertexConsumer vertices, Camera camera, float partialTick) {
        Vec3 camPos = camera.m_90583_();

        // Subtracting camPos makes each vertex camera-relative; the same Mth.m_14139_ call is
        // applied to each axis's pair of stored coordinates.
        float px = (float) (Mth.m_14139_(partialTick, this.f_107209_, this.f_107212_) - camPos.f_82479_);
        float py = (float) (Mth.m_14139_(partialTick, this.f_107210_, this.f_107213_) - camPos.f_82480_);
        float pz = (float) (Mth.m_14139_(partialTick, this.f_107211_, this.f_107214_) - camPos.f_82481_);

        // s is a half-width: the corners sit at plus or minus s, so the quad spans 2s, from 0.72
        // to 0.98 units across over the particle's life.
        float s = this.m_5902_(partialTick);

        // Flat quad in XZ, so this lies on the water surface rather than billboarding
        // to the camera
        int light = 0xF000F0;
        // The corners go around the square in one order, and each pairs one of m_5952_ or m_5970_
        // with one of m_5951_ or m_5950_; reordering either the corners or the pairs can twist or
        // mirror the texture.
        vertex(vertices, px - s, py, pz - s, this.m_5952_(), this.m_5951_(), light);
        vertex(vertices, px - s, py, pz + s, this.m_5970_(), this.m_5951_(), light);
        vertex(vertices, px + s, py, pz + s, this.m_5970_(), this.m_5950_(), light);
        vertex(vertices, px + s, py, pz - s, this.m_5952_(), this.m_5950_(), light);
    }

    /**
     * Emits one vertex through a fixed chain: position, the two texture coordinates, the current
     * f_107227_ through f_107230_ values, and light, with m_5752_ last. The colour is read at draw
     * time, so the drop that m_5989_ makes to f_107230_ shows up on the next frame.
     */
    private void vertex(VertexConsumer v, float x, float y, float z, float u, float vt, int light) {
        v.m_5483_(x, y, z)
                .m_7421_(u, vt)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_)
                .m_85969_(light)
                .m_5752_();
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

        @Override
        public Particle m_6966_(
                SimpleParticleType type, ClientLevel world,
                double x, double y, double z, double vx, double vy, double vz) {
            // The speed arguments are dropped, so the ripple has no motion.
            return new WaterFootstepParticle(world, x, y, z, sprites);
        }
    }
}
