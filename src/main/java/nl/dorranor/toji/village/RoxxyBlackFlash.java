/*
 * A timed Black Flash strike for a SorcererHead NPC, with its state kept in the NPC's persistent
 * data under KEY. start checks its gates: enabled, alive, at least 5 bond hearts, a hostile target
 * within 24 blocks and in sight, no other Roxxy action, and the cooldown passed. It then records
 * the start time and target and sets a 240-tick cooldown. tick halts navigation, waits a 12-tick
 * wind-up, fixes a line up to 24 blocks toward the target, and draws three particle flashes 4
 * ticks apart, damaging only on the first. It clears the state at age 22, past age 80, or when
 * interrupted.
 */
package nl.dorranor.toji.village;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.abilities.dashattack.CombatTargets;

import org.joml.Vector3f;

public final class RoxxyBlackFlash {
    private static final String KEY = "RoxxyBlackFlash";
    private static final String READY = "RoxxyBlackFlashReady";
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(1.00F, 0.005F, 0.025F), 3.3F);
    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.008F, 0.002F, 0.015F), 4.1F);

    /**
     * A strike is in progress exactly while the KEY tag is present.
     */
    public static boolean active(SorcererHead npc) { return npc.getPersistentData().m_128441_(KEY); }

    public static boolean start(SorcererHead npc, LivingEntity target) {
        if (!npc.blackFlashEnabled() || !(npc.m_9236_() instanceof ServerLevel level) || npc.m_21525_()
                || !npc.m_6084_() || npc.selfHealing() || RoxxyBond.hearts(npc) < 5 || !npc.hostile(target)
                || npc.m_20280_(target) > 24 * 24 || !npc.m_142582_(target)
                || RoxxyInteraction.holding(npc) || RoxxyReturn.active(npc)
                || active(npc) || level.m_46467_() < npc.getPersistentData().m_128454_(READY)) return false;
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Start", level.m_46467_());
        tag.m_128362_("Target", target.m_20148_());
        npc.getPersistentData().m_128365_(KEY, tag);
        // The next start is refused until 240 ticks after this one. A READY value that was never
        // set reads as 0, so it does not block.
        npc.getPersistentData().m_128356_(READY, level.m_46467_() + 240);
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24960_(target, 180, 180);
        npc.pose(6, 24);
        npc.m_21011_(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /**
     * Stores a vector as three doubles under X, Y and Z suffixed keys. get reads an absent vector
     * as the origin.
     */
    private static void put(CompoundTag tag, String key, Vec3 vec) {
        tag.m_128347_(key + "X", vec.f_82479_); tag.m_128347_(key + "Y", vec.f_82480_); tag.m_128347_(key + "Z", vec.f_82481_);
    }

    private static Vec3 get(CompoundTag tag, String key) {
        return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"), tag.m_128459_(key + "Z"));
    }

    public static void tick(SorcererHead npc) {
        if (!active(npc) || !(npc.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag tag = npc.getPersistentData().m_128469_(KEY);
        long age = level.m_46467_() - tag.m_128454_("Start");
        // The 80-tick cap is a safety exit, since a normal run ends at age 22.
        if (age > 80 || !npc.m_6084_() || npc.selfHealing() || RoxxyReturn.active(npc)) {
            npc.getPersistentData().m_128473_(KEY); return;
        }
        npc.m_21573_().m_26573_();
        // During the 12-tick wind-up, navigation is only held still.
        if (age < 12) return;
        // The strike line is fixed once, on the first tick after the wind-up.
        if (!tag.m_128471_("Aimed")) {
            Entity found = level.m_8791_(tag.m_128342_("Target"));
            if (!(found instanceof LivingEntity target) || !npc.hostile(target)) { npc.getPersistentData().m_128473_(KEY); return; }
            Vec3 from = npc.m_146892_();
            // The end point lies 24 blocks from the eye toward the target's box centre. It is cut
            // short at the first collider block hit, and fluids are ignored.
            Vec3 to = from.m_82549_(target.m_20191_().m_82399_().m_82546_(from).m_82541_().m_82490_(24));
            BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
            if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
            put(tag, "From", from); put(tag, "To", to); tag.m_128379_("Aimed", true);
        }
        Vec3 from = get(tag, "From"), to = get(tag, "To"), axis = to.m_82546_(from).m_82541_();
        int flashes = tag.m_128451_("Flashes");
        // Flash n is due at age 12 + 4n, so ages 12, 16 and 20. Overdue flashes run together: a
        // first call at age 17 fires flashes 0 and 1.
        while (flashes < 3 && age >= 12 + flashes * 4) {
            for (int i = 0; i <= 64; i++) {
                Vec3 point = from.m_165921_(to, i / 64.0);
                // Each of the 65 points is shifted by a sine of its index and the flash number,
                // with amplitude 0.7. Red and black are shifted in opposite directions.
                double offset = Math.sin(i * 1.9 + flashes) * 0.7;
                level.m_8767_(RED, point.f_82479_ + offset, point.f_82480_, point.f_82481_ - offset,
                        5, 0.9, 0.9, 0.9, 0.01);
                level.m_8767_(BLACK, point.f_82479_ - offset, point.f_82480_ + 0.1, point.f_82481_ + offset,
                        5, 1.1, 1.1, 1.1, 0.01);
            }
            // The pitch rises with each flash: 0.65, 0.82 and 0.99.
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_215771_, SoundSource.NEUTRAL, 0.7f, 0.65f + flashes * 0.17f);
            // Only the first flash deals damage; each target is hit at most once.
            if (flashes == 0) {
                Set<UUID> struck = new HashSet<>();
                // Each candidate near the line is mapped to its root combat target. It is hit only
                // if its own box, inflated by 3.2, contains the start point or is crossed by the
                // from-to segment.
                for (Entity witness : level.m_45933_(npc, new AABB(from, to).m_82400_(3.2))) {
                    Entity found = CombatTargets.root(witness);
                    if (!(found instanceof LivingEntity victim) || !npc.hostile(victim)
                            || (!witness.m_20191_().m_82400_(3.2).m_82390_(from)
                                && witness.m_20191_().m_82400_(3.2).m_82371_(from, to).isEmpty())
                            || !struck.add(found.m_20148_())) continue;
                    // Damage is 60 times the NPC's attack multiplier, from a mob-attack source
                    // credited to the NPC.
                    victim.m_6469_(npc.m_269291_().m_269333_(npc), 60.0f * npc.attackMultiplier());
                }
            }
            flashes++; tag.m_128405_("Flashes", flashes);
            // Lingering smoke is added along the line once the third flash is drawn.
            if (flashes == 3) BlackFlashSmoke.add(level, from, to);
        }
        // The strike ends at age 22, two ticks after the last flash, and resets the pose. Before
        // then, the updated tag with the line and flash count is written back for the next tick.
        if (age >= 22) { npc.getPersistentData().m_128473_(KEY); npc.pose(0, 0); }
        else npc.getPersistentData().m_128365_(KEY, tag);
    }
    private RoxxyBlackFlash() {}
}
