/*
 * Client particle that keeps the sonic boom particle's behaviour and sprites but passes its own
 * three values to m_107253_ when built; Provider makes one particle per spawn from a sprite set
 * and a fixed red flag, ignoring the velocity arguments.
 */
package nl.dorranor.toji.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SonicBoomParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

public final class EvilSonicBoomParticle extends SonicBoomParticle {
    private EvilSonicBoomParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, boolean red) {
        super(level, x, y, z, 0.0, sprites);
        if (red) {
            // The red and non-red variants differ only in the first value, 0.9 against 0.025.
            m_107253_(0.9F, 0.015F, 0.025F);
        } else {
            m_107253_(0.025F, 0.015F, 0.025F);
        }
    }

    public record Provider(SpriteSet sprites, boolean red) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xa, double ya, double za) {
            return new EvilSonicBoomParticle(level, x, y, z, sprites, red);
        }
    }
}
