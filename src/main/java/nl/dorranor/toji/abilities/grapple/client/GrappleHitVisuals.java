/*
 * Turns one hit packet into client visuals: a hand swing for the hitting player, then, if the
 * point is finite, PummelVisuals handling. Non-pummel hits also launch six straight slash
 * particles from around the player's upper body to the hit point. Packets for players not loaded
 * in the current level are ignored.
 */
package nl.dorranor.toji.abilities.grapple.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.network.GrappleHitVisualPacket;

/**
 * Turns received hit packets into client particles and hand-swing cues.
 */
public final class GrappleHitVisuals {
    public static void show(GrappleHitVisualPacket hit) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        Entity player = level.m_6815_(hit.playerId());
        if (player == null) {
            return;
        }

        // The swing is recorded before the coordinate check, so a packet with a non-finite point
        // still animates the hand.
        GrappleHandAnimation.hit(
                hit.playerId(),
                hit.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND
        );
        if (!Double.isFinite(hit.x()) || !Double.isFinite(hit.y()) || !Double.isFinite(hit.z())) {
            return;
        }
        PummelVisuals.hit(hit);
        if (hit.pummel()) {
            return;
        }

        // Direction runs from the player's eye to the hit point. Crossing it with world up gives a
        // horizontal side axis, which shrinks toward zero when the hit lies straight above or
        // below, hence the fixed X fallback.
        Vec3 direction = new Vec3(hit.x(), hit.y(), hit.z())
                .m_82546_(player.m_146892_())
                .m_82541_();
        Vec3 side = direction.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        if (side.m_82556_() < 0.01D) {
            side = new Vec3(1, 0, 0);
        }

        // Integer i / 2 stacks the strands in rows at 1.45, 1.67 and 1.89 above the feet. Even
        // strands sit 0.56 to one side and odd ones to the other, each pulled 0.15 back against
        // the direction.
        for (int i = 0; i < 6; i++) {
            Vec3 start = player.m_20182_()
                    .m_82520_(0, 1.45 + (i / 2) * 0.22, 0)
                    .m_82549_(side.m_82490_(i % 2 == 0 ? 0.56 : -0.56))
                    .m_82546_(direction.m_82490_(0.15));
            // Endpoints alternate slightly to either side of the hit point.
            Vec3 end = new Vec3(hit.x(), hit.y(), hit.z())
                    .m_82549_(side.m_82490_(i % 2 == 0 ? 0.08 : -0.08));
            Vec3 delta = end.m_82546_(start);
            // The start-to-end offset goes in the speed slots because the slash provider reads
            // them as the end offset. The instanceof check also skips a null or differently typed
            // result.
            Particle particle = Minecraft.m_91087_().f_91061_.m_107370_(
                    (ParticleOptions) TojiContent.GRAPPLE_SLASH.get(),
                    start.f_82479_,
                    start.f_82480_,
                    start.f_82481_,
                    delta.f_82479_,
                    delta.f_82480_,
                    delta.f_82481_
            );
            if (particle instanceof GrappleSlashParticle slash) {
                slash.strike(i);
            }
        }
    }
}
