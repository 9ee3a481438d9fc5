/*
 * Spawns a brief flash sprite that stays still and fades out over three ticks. The nested provider
 * builds it and reads its rotation angle from the first speed argument. GrappleSlashParticle fills
 * that argument with the slash's direction when the slash lands.
 */
package nl.dorranor.toji.abilities.grapple.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A short, fading flash of light at the end point of a hit.
 */
public final class GrappleFlashParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    private GrappleFlashParticle(ClientLevel level, double x, double y, double z, double angle, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // Collision off and zero velocity keep the flash pinned at its spawn point for its 3-tick
        // life.
        this.f_107219_ = false;
        this.f_107217_ = 0.0D;
        this.f_107216_ = 0.0D;
        this.f_107215_ = 0.0D;
        this.f_107225_ = 3;
        this.f_107663_ = 0.24F;
        this.f_107230_ = 0.88F;
        this.f_107227_ = 1.0F;
        this.f_107228_ = 0.94F;
        this.f_107229_ = 0.82F;
        // Current and previous roll both get the angle, so the sprite does not interpolate a spin
        // on its first frame.
        this.f_107231_ = this.f_107204_ = (float) angle;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        m_108339_(sprites);
        // Alpha falls linearly from 0.88 to zero over the lifetime: with 3 ticks, age 1 gives 0.88
        // × 2/3 ≈ 0.59 and age 2 about 0.29, and max keeps it from going negative.
        f_107230_ = 0.88F * Math.max(0.0F, 1.0F - (float) this.f_107224_ / this.f_107225_);
    }

    @Override
    public int m_6355_(float partialTicks) {
        return 0xF000F0;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double angle,
                double unusedYSpeed,
                double unusedZSpeed
        ) {
            return new GrappleFlashParticle(level, x, y, z, angle, sprites);
        }
    }
}
