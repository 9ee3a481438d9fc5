/*
 * Casts a straight shout beam from the player's eye. activate checks the player's state and
 * cooldown, shortens the beam at the first unloaded block, and stamps the next ready time. A
 * non-evil player looking up at pitch -80 or above charms nearby mobs through GirlShoutControl
 * instead of damaging. Otherwise it damages distinct living roots that the beam crosses and taunts
 * each one it damages. It then draws beam particles, plays the sound and calls GirlTeleport.sync.
 */
package nl.dorranor.toji.abilities.girl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.progression.SukunaProgress;

import org.joml.Vector3f;

public final class GirlShout {
    public static final int COOLDOWN = 100;
    public static final double RANGE = 30;
    public static final float DAMAGE = 15;

    /**
     * Remaining ticks, clamped to 0..COOLDOWN; a ready time of 1000 at game time 960 gives 40, and
     * 0 once that time has passed. It is always 0 for players on the evil branch for whom m_7500_
     * holds.
     */
    public static int cooldown(Player p) {
        if (p.m_7500_() && SukunaProgress.branch(p, OriginState.GIRL)) {
            return 0;
        }
        return (int) Math.max(0, Math.min(COOLDOWN,
                p.getPersistentData().m_128454_("GirlShoutReady") - p.m_9236_().m_46467_()));
    }

    public static boolean activate(ServerPlayer p, float yaw, float pitch) {
        // Non-finite angles and pitch beyond ±90 are refused before the cooldown is touched.
        if (CombatStun.active(p) || !GirlAbility.active(p) || !p.m_6084_() || p.m_5833_() || p.m_5803_() || p.m_20159_() || !Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90 || cooldown(p) > 0) {
            return false;
        }
        Vec3 eye = p.m_146892_();
        Vec3 look = Vec3.m_82498_(pitch, Mth.m_14177_(yaw));
        // The beam stops before the first block position that is not loaded.
        double length = RANGE;
        // If step 4 is unloaded, length becomes 3; if step 1 is unloaded, length is 0 and the
        // shout fails without spending the cooldown.
        for (int i = 1; i <= RANGE; i++) {
            if (!p.m_284548_().m_46805_(BlockPos.m_274446_(eye.m_82549_(look.m_82490_(i))))) {
                length = i - 1;
                break;
            }
        }
        if (length < 1) {
            return false;
        }
        Vec3 end = eye.m_82549_(look.m_82490_(length));
        p.getPersistentData().m_128356_("GirlShoutReady", p.m_9236_().m_46467_() + COOLDOWN);
        boolean evil = SukunaProgress.branch(p, OriginState.GIRL);
        boolean charm = !evil && pitch <= -80;
        if (charm) {
            GirlShoutControl.charmNearby(p);
        }
        Set<UUID> hit = new HashSet<>();
        int examined = 0;
        // Scans the eye-to-end box grown by 0.65, stopping after 512 entities or 64 hits.
        for (Entity entity : p.m_284548_().m_45933_(p, new AABB(eye, end).m_82400_(0.65))) {
            if (++examined > 512 || hit.size() >= 64) { break; }
            Entity root = CombatTargets.root(entity);
            // Hits are counted per root UUID, so several parts of one root are damaged once; the
            // UUID is recorded before damage, so a failed damage call is not retried.
            if (!charm && root instanceof LivingEntity mob && PowerOptions.canHit(p, mob,
                    PowerOptions.Option.SHOUT)
                    && entity.m_20191_().m_82400_(0.65) .m_82371_(eye, end).isPresent()
                    && hit.add(root.m_20148_())
                    && mob.m_6469_(p.m_269291_().m_269285_(p), DAMAGE)) {
                // Runs only when the damage call returned true.
                mob.f_19864_ = true;
                GirlShoutControl.taunt(p, mob);
            }
        }
        // Evil beams alternate by the whole part of the step: 1.5 uses black and 2.5 uses red.
        for (double i = 1.5; i <= length; i += 1) {
            Vec3 at = eye.m_82549_(look.m_82490_(i));
            if (evil) {
                p.m_284548_().m_8767_((int) i % 2 == 0 ? TojiContent.EVIL_SHOUT_RED.get()
                        : TojiContent.EVIL_SHOUT_BLACK.get(), at.f_82479_, at.f_82480_,
                        at.f_82481_, 1, 0, 0, 0, 0);
            } else p.m_284548_().m_8767_(TojiContent.GIRL_SHOUT.get(), at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
        }
        Vec3 glitter = eye.m_82549_(look.m_82490_(1.5));
        p.m_284548_().m_8767_(ParticleTypes.f_123810_, glitter.f_82479_, glitter.f_82480_, glitter.f_82481_, 24, 0.4, 0.45, 0.4, 0.08);
        // Pink dust normally, dark red on the evil branch.
        p.m_284548_().m_8767_(new DustParticleOptions(evil ? new Vector3f(0.8f, 0.02f, 0.04f) : new Vector3f(1, 0.35f, 0.65f), 0.8f), glitter.f_82479_, glitter.f_82480_, glitter.f_82481_, 20, 0.5, 0.5, 0.5, 0.03);
        AbilitySounds.play(p, AbilitySounds.GIRL_SHOUT, 0.85f, 1);
        GirlTeleport.sync(p);
        return true;
    }
}
