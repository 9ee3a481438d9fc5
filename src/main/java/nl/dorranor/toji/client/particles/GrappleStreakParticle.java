/*
 * Short streak that, unlike the other providers here, keeps the velocity handed to its Provider as
 * its initial f_107215_, f_107216_ and f_107217_. The constructor fixes f_107225_ at 5 and sets
 * the colour triplet to 0.93, 0.97 and 1.0. Each m_5989_ call after super.m_5989_ lowers f_107230_
 * linearly from 0.85 toward 0.
 */
package nl.dorranor.toji.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public final class GrappleStreakParticle extends TextureSheetParticle {

    private GrappleStreakParticle(
            ClientLevel world, double x, double y, double z, double vx, double vy, double vz,
            SpriteSet sprites) {
        super(world, x, y, z);
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.m_108335_(sprites);
        this.f_107219_ = false;
        this.f_172258_ = 0.45f;
        this.f_107225_ = 5;
        this.f_107663_ = 0.1f;
        this.f_107230_ = 0.85f;
        this.f_107227_ = 0.93f;
        this.f_107228_ = 0.97f;
        this.f_107229_ = 1.0f;
        this.f_107204_ = 0f;
        this.f_107231_ = 0f;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // The float cast makes the division fractional, so with f_107225_ at 5, f_107224_ 1 gives
        // 0.68 and 4 gives 0.17; Math.max stops the value going negative if f_107224_ passes
        // f_107225_.
        this.f_107230_ = Math.max(0f, 0.85f * (1f - (float) this.f_107224_ / this.f_107225_));
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

        @Override
        public Particle m_6966_(
                SimpleParticleType type, ClientLevel world,
                double x, double y, double z, double vx, double vy, double vz) {
            // All three speeds are passed through, unlike the other providers in this package.
            return new GrappleStreakParticle(world, x, y, z, vx, vy, vz, sprites);
        }
    }
}
