/*
 * Builds and animates a dark rising smoke puff. The Provider ignores the particle type and the
 * three speeds, and passes only the position and its stored SpriteSet to the constructor. The
 * constructor seeds f_107225_, a fixed upward f_107216_ and small random sideways values. Each
 * m_5989_ call runs super.m_5989_ first, then re-picks the sprite, grows f_107663_, recomputes
 * f_107230_ from how far f_107224_ is from f_107225_, and clamps f_107216_ from below.
 */
package nl.dorranor.toji.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

// Billowing puff of dark smoke. Each puff grows slowly while rising and fades out
// over the last ticks of its life.
public final class BlackFlashSmokeParticle extends TextureSheetParticle {

    /**
     * Kept so that m_5989_ can hand the same SpriteSet to m_108339_ on every call, not only once
     * in the constructor.
     */
    private final SpriteSet sprites;

    private BlackFlashSmokeParticle(
            ClientLevel level, double x, double y, double z,
            SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;

        this.f_107663_ = 0.85F;
        this.m_107253_(0.035F, 0.025F, 0.045F);
        this.f_107225_ = 65 + this.f_107223_.m_188503_(35);
        this.f_107230_ = 0.9F;
        this.f_107219_ = false;
        // Subtracting 0.5 centres the random term before the 0.007 scale, and f_107217_ below uses
        // the same formula, so both sideways components share one small spread.
        this.f_107215_ = (this.f_107223_.m_188500_() - 0.5) * 0.007;
        this.f_107216_ = 0.027;
        this.f_107217_ = (this.f_107223_.m_188500_() - 0.5) * 0.007;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.m_108339_(sprites);
        // f_107230_ stays at 0.9 while f_107225_ minus f_107224_ is 25 or more, then drops
        // linearly; for example, with 10 left the factor is 10/25 = 0.4, which gives 0.36.
        this.f_107230_ = 0.9F * Math.min(1.0F, (this.f_107225_ - this.f_107224_) / 25.0F);
        // Grows by the same step on every call, so 80 calls raise f_107663_ from 0.85 to 0.97.
        this.f_107663_ += 0.0015F;
        // keep the plume rising even as friction slows it down
        this.f_107216_ = Math.max(0.024, this.f_107216_);
    }

    @Override
    public int m_6355_(float partialTick) {
        // Returns one packed constant whatever partialTick is; the same value appears in the other
        // particles here.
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
            return new BlackFlashSmokeParticle(level, x, y, z, sprites);
        }
    }
}
