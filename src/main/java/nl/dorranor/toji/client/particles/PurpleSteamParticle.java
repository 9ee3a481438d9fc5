/*
 * Builds and animates a rising steam plume whose tick, light and render code matches
 * BlackFlashSmokeParticle line for line. Only the starting f_107663_ of 0.55, the white 1.0
 * triplet and the base of 100 for f_107225_ differ from that class. The Provider drops the type
 * and speeds, so all motion comes from the constructor and from the clamp in m_5989_.
 */
package nl.dorranor.toji.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public final class PurpleSteamParticle extends TextureSheetParticle {

    private final SpriteSet sprites;

    private PurpleSteamParticle(
            ClientLevel level, double x, double y, double z,
            SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;

        this.f_107663_ = 0.55F;
        this.m_107253_(1.0F, 1.0F, 1.0F);
        // With a base of 100, f_107225_ minus f_107224_ stays above 25 for at least the first 75
        // calls, so the formula in m_5989_ keeps f_107230_ at 0.9 for most of the life.
        this.f_107225_ = 100 + this.f_107223_.m_188503_(40);
        this.f_107230_ = 0.9F;
        this.f_107219_ = false;
        this.f_107215_ = (this.f_107223_.m_188500_() - 0.5) * 0.007;
        this.f_107216_ = 0.027;
        this.f_107217_ = (this.f_107223_.m_188500_() - 0.5) * 0.007;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.m_108339_(sprites);
        // Linear drop over the final 25 steps; for example, with 5 left the factor is 5/25 = 0.2,
        // which gives 0.18.
        this.f_107230_ = 0.9F * Math.min(1.0F, (this.f_107225_ - this.f_107224_) / 25.0F);
        // From 0.55, 100 calls add 0.15 and bring f_107663_ to 0.70.
        this.f_107663_ += 0.0015F;
        // keep the plume rising even as friction slows it down
        this.f_107216_ = Math.max(0.024, this.f_107216_);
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
                double xSpeed, double ySpeed, double zSpeed) {
            // The speed arguments are dropped; the constructor sets its own drift.
            return new PurpleSteamParticle(level, x, y, z, sprites);
        }
    }
}
