/*
 * Reuses the inherited sonic boom particle and only recolours it. The Provider drops the type and
 * speeds, and the constructor passes 0.0 as the superclass's extra argument before setting the
 * colour triplet to 1.0, 0.38 and 0.68.
 */
package nl.dorranor.toji.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SonicBoomParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

// Vanilla sonic boom ring, tinted hot pink.
public final class PinkSonicBoomParticle extends SonicBoomParticle {

    private PinkSonicBoomParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z, 0.0, sprites);
        // Runs after super so this triplet replaces any colour the superclass constructor applied.
        this.m_107253_(1.0F, 0.38F, 0.68F);
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

        @Override
        public Particle m_6966_(
                SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double xSpeed, double ySpeed, double zSpeed) {
            return new PinkSonicBoomParticle(level, x, y, z, sprites);
        }
    }
}
