package nl.dorranor.toji.effects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.network.CameraShakePacket;
import nl.dorranor.toji.network.TojiNetwork;

/** Technique presentation: screen shake for the caster and a blast sound played server-side so
 *  nearby players hear it. */
public final class TechniqueEffects {

    /** Full-power fire: shake plus a blast sound 2.4 blocks ahead of the eyes. */
    public static void fire(ServerPlayer p, boolean full) {
        // Without full power there is neither a shake nor a sound.
        if (full) {
            shake(p, 0.7f, 10);
            // Eye position plus the look vector scaled by 2.4 gives a point 2.4 blocks in front of
            // the caster's eyes.
            explosion(p, p.m_146892_().m_82549_(p.m_20154_().m_82490_(2.4)), 0.8f);
        }
    }

    /** Full-power purple: a stronger, longer shake with the same blast sound. */
    public static void purpleFire(ServerPlayer p, boolean full) {
        if (full) {
            shake(p, 1.05f, 12);
            explosion(p, p.m_146892_().m_82549_(p.m_20154_().m_82490_(2.4)), 0.8f);
        }
    }

    public static void explosion(ServerPlayer p, Vec3 point, float volume) {
        // A null player means the sound goes to every nearby listener, including the caster.
        p.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                AbilitySounds.TECHNIQUE_BLAST.get(), SoundSource.PLAYERS, volume, 1.0f);
    }

    public static void shake(ServerPlayer p, float strength, int ticks) {
        // The shake packet goes to this player only. Other players get only the sound.
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new CameraShakePacket(strength, ticks));
    }
}
