/*
 * Builds up a movement-speed bonus while a qualifying player keeps sprinting and applies it as a
 * MULTIPLY_TOTAL attribute modifier with a fixed UUID, sized as progress (0 to 1) times speedCap.
 * The end-phase tick raises progress by 1/RAMP_TICKS per moving sprint tick, drops it after a
 * short stall or when sprinting stops, and clears all of it when the player cannot run.
 * feedPropulsion lets a propulsion burst lift progress straight to the level its velocity implies
 * and holds it for a 40-tick grace. The same tick also toggles a separate 20% MULTIPLY_TOTAL speed
 * modifier for players on the Heavenly branch.
 */
package nl.dorranor.toji.abilities.sprint;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.SukunaProgress;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SprintAbility {
    private static final UUID ID = UUID.fromString("501c9fbb-3c3d-41a6-a3fd-3cf77bfd171d");
    /**
     * Per-player ramp state; entries are removed on logout, clone, dimension change and whenever
     * the player cannot run, which restarts the ramp.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static final class State {
        /**
         * Progress runs from 0 to 1, boostGrace counts down from 40 after a propulsion boost, and
         * idleTicks counts sprint ticks without movement.
         */
        double progress;
        Vec3 last;
        int idleTicks;
        int boostGrace;
    }

    /**
     * Returns the applied bonus as a fraction of the cap; with a modifier of 0.25 and a cap of 0.5
     * it gives 0.5, and it gives 0 when no modifier is present or MAX_SPEED is not positive.
     */
    public static double momentum(Player player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
        AttributeModifier modifier = attr == null ? null : attr.m_22111_(ID);
        return modifier == null || TojiConfig.MAX_SPEED.get() <= 0 ? 0
                : Math.min(1.0, modifier.m_22218_() / speedCap(player));
    }

    private static boolean king(Player player) {
        return SukunaProgress.branch(player, OriginState.HUMAN);
    }

    public static boolean runs(Player player) {
        return OriginState.isHeavenly(player) || king(player);
    }

    /**
     * With MAX_SPEED 0.5 and the upgrade the cap is 1.5 × 1.1 − 1 = 0.65, and the horse effect
     * adds 0.2 to make 0.85.
     */
    private static double speedCap(Player player) {
        return ((1.0 + TojiConfig.MAX_SPEED.get())
                * (OriginState.heavenlyUpgraded(player) ? 1.1 : 1.0)) - 1.0
                + (player.m_21023_(TojiContent.I_FEEL_HORSE.get()) ? 0.2 : 0.0);
    }

    private static final UUID CURSED_SPEED = UUID.fromString("e1d72256-dff0-44c8-8d6e-8abbc78ecf89");

    /**
     * Adds the modifier once and removes it as soon as the branch no longer applies, so the 20%
     * bonus never stacks.
     */
    private static void cursedSpeed(ServerPlayer player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        boolean on = SukunaProgress.branch(player, OriginState.HEAVENLY);
        if (on && attr.m_22111_(CURSED_SPEED) == null) {
            attr.m_22118_(new AttributeModifier(CURSED_SPEED, "Cursed Toji movement", 0.20,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else if (!on) {
            attr.m_22120_(CURSED_SPEED);
        }
    }

    private static void apply(ServerPlayer player, double progress) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        double amount = speedCap(player) * progress;
        AttributeModifier old = attr.m_22111_(ID);
        // Skipping near-equal amounts avoids removing and re-adding the modifier on every tick
        // once progress has settled.
        if (old != null && Math.abs(old.m_22218_() - amount) < 1.0E-5) return;
        attr.m_22120_(ID);
        if (amount > 0.0) {
            attr.m_22118_(new AttributeModifier(ID, "Toji sprint momentum", amount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Converts a propulsion velocity into sprint progress, so a boost can instantly grant momentum
     * instead of waiting for the ramp.
     */
    public static void feedPropulsion(ServerPlayer player, Vec3 velocity) {
        if (!OriginState.isHeavenly(player)) return;
        State state = STATES.computeIfAbsent(player.m_20148_(), id -> new State());
        AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
        double unboosted = attr == null ? 0.1 : attr.m_22135_();
        // Strip the current momentum boost to get the plain movement speed.
        if (attr != null && attr.m_22111_(ID) != null) {
            unboosted /= 1.0 + attr.m_22111_(ID).m_22218_();
        }
        // A non-sprinting player's speed is scaled by 1.3 so the comparison below always uses a
        // sprint baseline.
        if (!player.m_20142_()) unboosted *= 1.3;
        double normalSprint = Math.max(0.01, unboosted * 2.1585);
        // For example, a base speed of 0.1 without sprinting gives 0.13 × 2.1585 ≈ 0.281; a
        // horizontal velocity of 1.0 then gives extra ≈ 2.56, and a cap of 0.5 clamps progress to
        // 1.
        double extra = Math.max(0.0, velocity.m_165924_() / normalSprint - 1.0);
        double progress = TojiConfig.MAX_SPEED.get() > 0.0
                ? Math.min(1.0, extra / speedCap(player)) : 0.0;
        // Progress only ever rises here, so a weak boost never lowers momentum already built.
        state.progress = Math.max(state.progress, progress);
        state.boostGrace = 40;
        state.idleTicks = 0;
        // The boost is applied at once only while sprinting; otherwise the tick applies it if
        // sprinting starts within the grace period.
        if (player.m_20142_()) apply(player, state.progress);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        cursedSpeed(player);
        // Dead, riding, gliding or flying players, or those who do not qualify, lose both the
        // state and the modifier.
        if (!runs(player) || !player.m_6084_() || player.m_20159_() || player.m_21255_()
                || player.m_150110_().f_35935_) {
            STATES.remove(player.m_20148_());
            apply(player, 0.0);
            return;
        }
        State state = STATES.computeIfAbsent(player.m_20148_(), id -> new State());
        Vec3 previous = state.last;
        state.last = player.m_20182_();
        // Movement is a horizontal squared displacement over 0.0001, meaning more than 0.01 blocks
        // per tick; the first tick after a reset never counts as moving.
        boolean moving = previous != null && player.m_20182_().m_82546_(previous).m_165925_() > 0.0001;
        if (state.boostGrace > 0) state.boostGrace--;
        if (player.m_20142_()) {
            if (moving) {
                // With RAMP_TICKS 40, progress rises 0.025 per moving tick and reaches full after
                // 40 ticks.
                state.progress = Math.min(1.0, state.progress + 1.0 / TojiConfig.RAMP_TICKS.get());
                state.idleTicks = 0;
            } else if (state.boostGrace == 0 && ++state.idleTicks > 3) {
                state.progress = 0.0;
            }
            apply(player, state.progress);
        } else {
            // Progress survives a pause in sprinting only during the grace, but no bonus is
            // applied while not sprinting.
            if (state.boostGrace == 0) state.progress = 0.0;
            apply(player, 0.0);
        }
    }

    /**
     * Clears the ramp and removes the momentum modifier immediately for callers that need the
     * player back at normal speed.
     */
    public static void reset(ServerPlayer player) {
        STATES.remove(player.m_20148_());
        apply(player, 0.0);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }
}
