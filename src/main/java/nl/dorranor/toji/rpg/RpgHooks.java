package nl.dorranor.toji.rpg;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.domain.DomainLayout;
import nl.dorranor.toji.domain.DomainTuning;
import nl.dorranor.toji.duel.Duels;

/**
 * Small hooks that let techniques, domains and projectiles ask the claim
 * and duel systems for permission.
 */
public final class RpgHooks {
    private RpgHooks() {
    }

    /**
     * Whether a technique effect must not touch {@code pos}, as decided by
     * {@link ClaimGuard#terrainBlocked}. A null player is never blocked.
     */
    public static boolean techniqueBlocked(@Nullable ServerPlayer owner, BlockPos pos) {
        // Without an owner the check short-circuits, so ClaimGuard is never asked; otherwise it is
        // judged in the owner's own level.
        return owner != null && ClaimGuard.terrainBlocked(owner, owner.m_284548_(), pos);
    }

    /**
     * Why a domain must not expand: the current duel forbids domains, or the
     * domain's area would reach into a guarded place; else {@code null}.
     */
    @Nullable
    public static String domainRejection(@Nullable ServerPlayer owner, double radius) {
        // With no owner there is no one to refuse, so no rejection is given.
        if (owner == null) {
            return null;
        }

        // The duel rule is checked before any sizing, so a forbidding duel always wins over the
        // area check.
        if (Duels.forbidsDomain(owner)) {
            return "Domains are forbidden in this duel.";
        }

        int physical;

        // If the domain cannot be sized, no rejection is returned and this method does not throw.
        try {
            physical = DomainLayout.physicalRadius(DomainTuning.radius(radius));
        } catch (RuntimeException ignored) {
            return null;
        }

        // The guarded area is one block wider than the physical radius, so the domain's edge ring
        // counts too. For example, a physical radius of 10 checks 11 around the owner's block.
        String where = ClaimGuard.areaReason(owner, owner.m_284548_(), owner.m_20183_(), physical + 1);
        return where == null ? null : "Your domain would reach into " + where + ". Move away first.";
    }

    /** Shows a refusal on the action bar. */
    public static void refuse(ServerPlayer owner, String reason) {
        owner.m_5661_(Component.m_237113_(reason), true);
    }

    /** A duel's PvP decision, or {@code null} when the duel system has none. */
    @Nullable
    public static Boolean pvp(Player attacker, Player target) {
        return nl.dorranor.toji.duel.Duels.pvpOverride(attacker, target);
    }

    /**
     * Whether a projectile flying {@code from} -> {@code to} enters a place
     * its owner may not touch, sampled along the segment every 8 blocks.
     */
    public static boolean mimicBlocked(Projectile projectile, @Nullable LivingEntity owner, Vec3 from, Vec3 to, double radius) {
        // Only server levels are checked; on a client level nothing is blocked.
        if (!(projectile.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        // Owners that are not server players are passed as null.
        ServerPlayer player = owner instanceof ServerPlayer sp ? sp : null;
        double length = from.m_82554_(to);
        // Sampling at least once avoids dividing by zero on a zero-length segment. For example,
        // length 20 gives ceil(2.5) = 3 steps and 4 samples at 0, 1/3, 2/3 and 1, both ends
        // included.
        int steps = Math.max(1, (int) Math.ceil(length / 8.0));
        // Rounded up plus one block. For example, radius 2.3 pads by 4.
        int pad = (int) Math.ceil(radius) + 1;

        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.m_165921_(to, (double) i / steps);

            if (ClaimGuard.areaReason(player, level, BlockPos.m_274446_(at), pad) != null) {
                return true;
            }
        }

        return false;
    }
}
