/*
 * Manages a per-player pool of propulsion charges for Heavenly players and spends one each time
 * activate either launches the player along their look direction or hands off to a ground stomp.
 * Charge state lives in an in-memory map keyed by player UUID, is mirrored into the player's
 * persistent data and is pushed to the client through sync whenever it changes. The end-phase
 * player tick refills one charge every RECHARGE_TICKS while below the cap. Login, logout, respawn
 * and dimension events reset, save or resend that state, and activate calls the grapple, stomp,
 * dash, sprint and superbomb abilities in a fixed order before it sets the velocity.
 */
package nl.dorranor.toji.abilities.propulsion;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.abilities.dashattack.DashCombatAbility;
import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;
import nl.dorranor.toji.abilities.groundstomp.GroundStompAbility;
import nl.dorranor.toji.abilities.sprint.SprintAbility;
import nl.dorranor.toji.abilities.superbomb.SuperbombAbility;
import nl.dorranor.toji.compat.AlexMobsCompat;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class PropulsionAbility {
    /**
     * Server-side cache created lazily by state(); entries are dropped on login and logout and
     * replaced on respawn, so persistent data is the copy that survives.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static final class State {
        int charges = TojiConfig.MAX_CHARGES.get();
        int recharge = 0;
        // Far in the past so the first use is never on cooldown.
        long lastUse = Long.MIN_VALUE / 2;
    }

    /**
     * The cap grows by DRAGON_CHARGES once the upgrade is held; for example 3 base plus 2 gives 5.
     */
    public static int maxCharges(ServerPlayer player) {
        return TojiConfig.MAX_CHARGES.get()
                + (OriginState.heavenlyUpgraded(player) ? TojiConfig.DRAGON_CHARGES.get() : 0);
    }

    public static int charges(ServerPlayer player) {
        return state(player).charges;
    }

    /**
     * Grants the extra charges at the moment of upgrading instead of waiting for recharge; with
     * max 5, 2 bonus charges and 1 current, the result is min(5, 3) = 3.
     */
    public static void refreshUpgrade(ServerPlayer player) {
        State state = state(player);
        state.charges = Math.min(maxCharges(player), state.charges + TojiConfig.DRAGON_CHARGES.get());
        sync(player, state);
    }

    /**
     * On first access the state is seeded from persistent data if a saved count exists, otherwise
     * it starts full.
     */
    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> {
            State state = new State();
            state.charges = maxCharges(player);
            CompoundTag data = player.getPersistentData();
            if (data.m_128441_("TojiCharges")) {
                // Saved values are clamped so a changed config cannot load an out-of-range state;
                // with max 5 and RECHARGE_TICKS 200, a stored 7 and 300 become 5 and 199, so the
                // next tick can still complete the recharge cycle.
                state.charges = Math.max(0, Math.min(maxCharges(player), data.m_128451_("TojiCharges")));
                state.recharge = Math.max(0, Math.min(TojiConfig.RECHARGE_TICKS.get() - 1, data.m_128451_("TojiRecharge")));
            }
            return state;
        });
    }

    /**
     * Writes both counters so a fresh state() after login restores the exact charge and recharge
     * progress.
     */
    private static void persist(ServerPlayer player, State state) {
        player.getPersistentData().m_128405_("TojiCharges", state.charges);
        player.getPersistentData().m_128405_("TojiRecharge", state.recharge);
    }

    /**
     * Entry point for a propulsion request; the yaw and pitch come from the caller and are
     * validated rather than trusted.
     */
    public static void activate(ServerPlayer player, float yaw, float pitch) {
        // Rejects non-Heavenly, dead, spectating, sleeping or non-creative flying players and
        // non-finite angles; riding is only allowed when AlexMobsCompat.constrictor returns a
        // value.
        if (!OriginState.isHeavenly(player) || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || !player.m_6084_() || player.m_5833_()
                || (player.m_20159_() && AlexMobsCompat.constrictor(player) == null)
                || player.m_5803_()
                || (player.m_150110_().f_35935_ && !player.m_7500_())) return;
        State state = state(player);
        long now = player.m_9236_().m_46467_();
        // A stomp already in progress blocks a new activation without spending a charge or showing
        // a message.
        if (GroundStompAbility.pending(player)) return;
        // Cooldown is measured in game ticks; because lastUse starts at half of Long.MIN_VALUE,
        // this subtraction cannot overflow on the first use.
        if (now - state.lastUse < TojiConfig.IMPULSE_COOLDOWN.get()) return;
        if (state.charges <= 0) {
            player.m_5661_(Component.m_237115_("message.tojisurvival.no_charges"), true);
            return;
        }
        pitch = Math.max(-90F, Math.min(90F, pitch));
        yaw = yaw % 360F;
        // Latched is read before release so the stomp decision below reflects whether the player
        // was grappling when they pressed the key.
        boolean escaped = AlexMobsCompat.escape(player);
        boolean latched = BossGrappleAbility.active(player);
        BossGrappleAbility.release(player, false);
        // A stomp is only chosen when the player did not just escape or leave a grapple; it spends
        // a charge and returns, so no launch velocity is applied.
        if (!latched && !escaped && GroundStompAbility.canTrigger(player, pitch)) {
            DashCombatAbility.cancel(player);
            GroundStompAbility.begin(player);
            state.charges--;
            state.lastUse = now;
            sync(player, state);
            return;
        }
        // Any pending stomp is cancelled so it cannot fire after the dash starts.
        GroundStompAbility.cancel(player);

        pitch = Math.max(-90F, Math.min(90F, pitch));
        yaw = yaw % 360F;

        // Speed is IMPULSE_SPEED scaled by 1.1 when upgraded and 1.4 while gliding; for example
        // 2.0 becomes 2.2, then 3.08 if also gliding.
        Vec3 velocity = Vec3.m_82498_(pitch, yaw)
                .m_82490_(TojiConfig.IMPULSE_SPEED.get() * (OriginState.heavenlyUpgraded(player) ? 1.1 : 1.0)
                        * (player.m_21255_() ? 1.4 : 1.0));
        // While gliding the impulse is added to the current motion instead of replacing it,
        // keeping existing momentum.
        if (player.m_21255_()) velocity = player.m_20184_().m_82549_(velocity);
        // Give a small lift so a flat boost on the ground isn't eaten by friction.
        if (!player.m_21255_() && player.m_20096_() && Math.abs(velocity.f_82480_) < 0.05) {
            velocity = new Vec3(velocity.f_82479_, 0.12, velocity.f_82481_);
        }

        // Sprint momentum and superbomb arming both read this final velocity and pitch, so they
        // must run after the lift adjustment and before the motion is set.
        SprintAbility.feedPropulsion(player, velocity);
        boolean bomb = SuperbombAbility.tryArm(player, pitch, player.m_21255_());
        DashCombatAbility.begin(player, pitch);
        if (bomb) DashCombatAbility.noDive(player);
        // Setting the motion server-side alone would not move the client player, so the entity is
        // flagged and an explicit motion packet is sent.
        player.m_20256_(velocity);
        player.f_19812_ = true;
        player.f_19864_ = true;
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        // Pitch varies randomly between 0.95 and 1.07 so repeated boosts do not sound identical.
        AbilitySounds.play(player, AbilitySounds.PROPULSION, 0.32F,
                0.95F + player.m_217043_().m_188501_() * 0.12F);

        state.charges--;
        state.lastUse = now;
        sync(player, state);
    }

    public static void sync(ServerPlayer player) {
        sync(player, state(player));
    }

    /**
     * Every sync also persists, so the saved data never lags the value the client was shown.
     */
    private static void sync(ServerPlayer player, State state) {
        persist(player, state);
        // Non-Heavenly players are sent zero charges and zero max, while recharge progress is
        // still sent.
        TojiNetwork.syncCharges(player, OriginState.isHeavenly(player) ? state.charges : 0,
                OriginState.isHeavenly(player) ? maxCharges(player) : 0,
                state.recharge, TojiConfig.RECHARGE_TICKS.get());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!OriginState.isHeavenly(player)) return;
        State state = state(player);
        int max = maxCharges(player);
        state.charges = Math.min(state.charges, max);
        // Recharge only advances below the cap; at the cap it is held at zero so the next spent
        // charge starts a full cycle.
        if (state.charges < max) {
            state.recharge++;
            if (state.recharge >= TojiConfig.RECHARGE_TICKS.get()) {
                state.charges++;
                state.recharge = 0;
                sync(player, state);
            } else if (state.recharge % 10 == 0) {
                sync(player, state);
            }
        } else {
            state.recharge = 0;
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            STATES.remove(player.m_20148_());
            sync(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            State state = STATES.remove(player.m_20148_());
            if (state != null) persist(player, state);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            State state = new State();
            state.charges = maxCharges(player);
            STATES.put(player.m_20148_(), state);
            sync(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Resends the current charges to the client after a dimension change.
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }
}
