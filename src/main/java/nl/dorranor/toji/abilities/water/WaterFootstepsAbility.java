/*
 * Spawns alternating footstep particles on the server while a player runs across water or
 * Blocks.f_152499_ under WaterRunningAbility. At the END phase of each player tick it checks the
 * block 0.08 below the feet and adds the distance moved to a Step record keyed by UUID. It emits
 * one particle for every 0.80 travelled. The tick, logout and dimension-change handlers share
 * STEPS, and each removal makes the next stride start fresh.
 */
package nl.dorranor.toji.abilities.water;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class WaterFootstepsAbility {
    /**
     * Holds an entry only while the player's footprint conditions hold; the entry is removed as
     * soon as they fail.
     */
    private static final Map<UUID, Step> STEPS = new HashMap<>();

    private static final class Step {
        /**
         * Position at the previous tick, or null before the first tick.
         */
        Vec3 previous;
        /**
         * Distance travelled since the last footprint, kept below 0.80 between ticks.
         */
        double distance;
        /**
         * Side of the last footprint, flipped for each new one.
         */
        boolean left;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        BlockPos below = BlockPos.m_274446_(p.m_20182_().m_82520_(0, -0.08, 0));
        // A failure here discards the record: an inactive ability, neither the water tag nor that
        // block beneath, or feet less than 0.85 above the block's base.
        if (!WaterRunningAbility.active(p)
                || (!p.m_9236_().m_6425_(below).m_205070_(FluidTags.f_13131_)
                && !p.m_9236_().m_8055_(below).m_60713_(Blocks.f_152499_))
                || p.m_20186_() < below.m_123342_() + 0.85) {
            STEPS.remove(p.m_20148_());
            return;
        }
        Step step = STEPS.computeIfAbsent(p.m_20148_(), id -> new Step());
        // The first tick has no previous position, so it counts as zero movement.
        Vec3 movement = step.previous == null ? Vec3.f_82478_ : p.m_20182_().m_82546_(step.previous);
        step.previous = p.m_20182_();
        // More than two blocks of horizontal movement in one tick resets the stride without footprints.
        if (movement.m_165925_() > 4) {
            step.distance = 0;
            return;
        }
        step.distance += movement.m_165924_();
        if (step.distance < 0.80) return;
        // The modulo keeps the overshoot: 0.95 travelled leaves 0.15 toward the next footprint
        // rather than restarting at zero.
        step.distance %= 0.80;
        step.left = !step.left;
        // The particle is pushed 0.12 sideways along the perpendicular (-z, x) of the movement, on
        // the side chosen by left.
        Vec3 direction = new Vec3(movement.f_82479_, 0, movement.f_82481_).m_82541_();
        double side = step.left ? 0.12 : -0.12;
        p.m_284548_().m_8767_(TojiContent.WATER_FOOTSTEP.get(),
                p.m_20185_() - direction.f_82481_ * side, below.m_123342_() + 1.025,
                p.m_20189_() + direction.f_82479_ * side, 1, 0, 0, 0, 0);
    }

    /**
     * Dropping the record here means a later tick never measures movement from a position in
     * another session or dimension.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { STEPS.remove(e.getEntity().m_20148_()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { STEPS.remove(e.getEntity().m_20148_()); }
}
