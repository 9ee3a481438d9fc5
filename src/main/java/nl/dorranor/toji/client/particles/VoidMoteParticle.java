/*
 * Small mote that drifts slowly upward and whose f_107230_ follows a rise-then-fall envelope. The
 * constructor picks a random f_107663_, f_107225_ and per-particle peak, and starts f_107230_ at
 * 0. Each m_5989_ call after super.m_5989_ rebuilds f_107230_ from the ratio of f_107224_ to
 * f_107225_, scaled by peak.
 */
package nl.dorranor.toji.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public final class VoidMoteParticle extends TextureSheetParticle {

    /**
     * Set once in the constructor, so each mote keeps its own ceiling for f_107230_ while m_5989_
     * only scales it.
     */
    private final float peak;

    private VoidMoteParticle(
            ClientLevel level, double x, double y, double z,
            SpriteSet sprites) {
        super(level, x, y, z);
        // the provider's velocity arguments are ignored; motes only drift slowly upward
        this.m_108335_(sprites);
        this.f_107219_ = false;
        this.f_107215_ = 0.0;
        this.f_107216_ = 0.003;
        this.f_107217_ = 0.0;
        this.f_107663_ = 0.09F + this.f_107223_.m_188501_() * 0.05F;
        this.f_107225_ = 20 + this.f_107223_.m_188503_(16);
        this.peak = 0.8F + this.f_107223_.m_188501_() * 0.2F;
        // Starts at 0, and m_5989_ raises it from the first call.
        this.f_107230_ = 0.0F;
        this.f_107227_ = 1.0F;
        this.f_107228_ = 1.0F;
        this.f_107229_ = 1.0F;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        float life = (float) this.f_107224_ / this.f_107225_;
        // Product of two ramps: life*5 reaches 1 at life 0.2, and (1-life)*4 falls below 1 after
        // life 0.75. For example, with f_107225_ at 30, f_107224_ 3 gives life 0.1 and half the
        // peak, while f_107224_ 27 gives life 0.9 and 0.4 of the peak.
        this.f_107230_ = this.peak * Math.min(1.0F, life * 5.0F) * Math.min(1.0F, (1.0F - life) * 4.0F);
    }

    @Override
    public int m_6355_(float partialTick) {
        return 0xF000F0;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

        @Override
        public Particle m_6966_(
                SimpleParticleType type, ClientLevel level,
                double x, double y, double z,
                double vx, double vy, double vz) {
            return new VoidMoteParticle(level, x, y, z, sprites);
        }
    }
}
