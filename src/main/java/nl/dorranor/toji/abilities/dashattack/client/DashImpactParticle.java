/*
 * Shows a wound sprite where a dash hit an entity and keeps it pinned there. show() checks the
 * packet, spawns the particle at the entity's position plus an offset, and then stores the target
 * and offset on the new particle. Each tick moves the particle back to that point and fades its
 * alpha over 22 ticks. The provider gets the packet's angle through the first speed argument and
 * uses it as the particle's roll.
 */
package nl.dorranor.toji.abilities.dashattack.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.network.DashWoundPacket;

public final class DashImpactParticle extends TextureSheetParticle {
    private Entity target;
    private Vec3 local;

    public static void show(DashWoundPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // Packets naming an unknown entity, or carrying non-finite numbers, are dropped before any
        // particle is made.
        Entity target = mc.f_91073_.m_6815_(p.entity());
        if (target == null
                || !Double.isFinite(p.x()) || !Double.isFinite(p.y())
                || !Double.isFinite(p.z()) || !Float.isFinite(p.angle())) return;
        Vec3 offset = new Vec3(p.x(), p.y(), p.z());
        // 4096 is 64 squared, so offsets longer than 64 blocks are rejected.
        if (offset.m_82556_() > 4096) return;
        Vec3 at = target.m_20182_().m_82549_(offset);
        Particle particle = mc.f_91061_.m_107370_(
                TojiContent.DASH_IMPACT.get(), at.f_82479_, at.f_82480_, at.f_82481_, p.angle(), 0, 0
        );
        // Keep the wound attached to the entity it was spawned on.
        if (particle instanceof DashImpactParticle wound) {
            wound.target = target;
            wound.local = offset;
        }
    }

    public boolean attached() {
        return target != null;
    }

    private DashImpactParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double angle,
            SpriteSet sprites
    ) {
        super(level, x, y, z);
        m_108335_(sprites);
        // With no physics and zero velocity, only tick's position update moves the particle.
        f_107219_ = false;
        f_107215_ = 0;
        f_107216_ = 0;
        f_107217_ = 0;
        f_107225_ = 22;
        f_107663_ = .38f;
        f_107227_ = f_107228_ = f_107229_ = f_107230_ = 1;
        f_107204_ = f_107231_ = (float)angle;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (target != null) {
            // A removed target ends the wound at once, instead of leaving it floating where the
            // target was.
            if (target.m_213877_()) {
                m_107274_();
                return;
            }

            Vec3 at = target.m_20182_().m_82549_(local);
            m_107264_(at.f_82479_, at.f_82480_, at.f_82481_);
        }

        // Alpha falls linearly with age. At age 11 of 22, alpha is 0.5.
        f_107230_ = Math.max(0, 1 - f_107224_ / (float)f_107225_);
    }

    @Override
    public int m_6355_(float partial) {
        // A fixed light value makes the wound look the same whatever the surrounding light.
        return 15728880;
    }

    @Override
    public ParticleRenderType m_7556_() {
        // The translucent sheet lets the alpha fade show.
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
                double unused,
                double unused2
        ) {
            return new DashImpactParticle(level, x, y, z, angle, sprites);
        }
    }
}
