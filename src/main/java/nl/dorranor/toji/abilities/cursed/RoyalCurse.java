/*
 * Grants a human-branch player flight fed by cursed energy, and runs a held reverse technique that
 * heals, keeping per-player state in a UUID-keyed map. Key input arrives through input, which
 * starts, refreshes or stops the reverse technique. The end-of-tick handler re-checks every
 * condition each tick, sets or withdraws the flight flags, charges energy and heals. Logout,
 * dimension change, respawn cloning and server shutdown remove entries through stop, which also
 * withdraws any flight flag this class granted. channeling and enabled let other code read the
 * state without changing it.
 */
package nl.dorranor.toji.abilities.cursed;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.combat.CeTechniques;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.progression.SpecialistLessons;
import nl.dorranor.toji.progression.SukunaProgress;

import org.joml.Vector3f;

/** Royal Curse flight and reverse technique, paid for with cursed energy. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class RoyalCurse {
    /**
     * Per-player flags: flight and reverse say which technique is on, granted records that this
     * class itself turned the flight permission on so revoke only clears flags it set, and ping
     * holds the game time of the latest reverse input.
     */
    private static final class State {
        boolean flight;
        boolean granted;
        boolean reverse;
        long ping;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * True while the reverse technique runs, or while flight is on and the player's flying flag is
     * set; a player with no entry reads false.
     */
    public static boolean channeling(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        return state != null && (state.reverse || state.flight && player.m_150110_().f_35935_);
    }

    /**
     * Technique 0 reads the flight flag and any other number reads the reverse flag, so an unknown
     * technique id behaves like reverse.
     */
    public static boolean enabled(ServerPlayer player, int technique) {
        State state = STATES.get(player.m_20148_());
        return state != null && (technique == 0 ? state.flight : state.reverse);
    }

    /**
     * Shared gate for both techniques: reverse (1) also needs lesson 2 learned, and each needs the
     * human branch, a living player that passes the four state checks, no combat stun, and
     * permission for the matching king_flight or king_reverse technique id.
     */
    private static boolean allowed(ServerPlayer player, int technique) {
        return (technique != 1 || SpecialistLessons.learned(player, 2)) && SukunaProgress.branch(player, OriginState.HUMAN)
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_5803_()
                && !player.m_20159_()
                && !CombatStun.active(player)
                && CeTechniques.permitted(player, new ResourceLocation("tojisurvival", technique == 0 ? "king_flight" : "king_reverse"));
    }

    /**
     * Phases 1 and 3 end the reverse technique, 2 refreshes its ping, and 0 starts it only if
     * allowed passes; flight input is ignored because tick manages flight, and other phase numbers
     * do nothing.
     */
    public static void input(ServerPlayer player, int technique, int phase) {
        State state = STATES.get(player.m_20148_());
        if (phase == 1 || phase == 3) {
            if (state != null && technique == 1) {
                state.reverse = false;
            }
            return;
        }
        // Phase 2 refreshes the keep-alive ping of a running reverse technique.
        if (phase == 2) {
            if (state != null && technique == 1) {
                state.ping = player.f_8924_.m_129783_().m_46467_();
            }
            return;
        }
        if (technique == 1 && phase == 0 && allowed(player, technique)) {
            // Creating the entry here lets reverse start before the first tick has made one, and
            // setting ping at once makes the 15-tick timeout count from the press.
            state = STATES.computeIfAbsent(player.m_20148_(), unused -> new State());
            state.reverse = true;
            state.ping = player.f_8924_.m_129783_().m_46467_();
        }
    }

    /**
     * Clears both flight flags and pushes the change only when this class granted them and neither
     * player check exempts the player; granted is reset either way so a later tick can grant
     * again.
     */
    private static void revoke(ServerPlayer player, State state) {
        if (state.granted && !player.m_7500_() && !player.m_5833_()) {
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
        state.granted = false;
    }

    /**
     * Removing the entry before revoking means a stopped player has no state until the next tick
     * recreates it.
     */
    private static void stop(ServerPlayer player) {
        State state = STATES.remove(player.m_20148_());
        if (state != null) {
            revoke(player, state);
        }
    }

    /**
     * Acts once per server player tick, at END only; a player off the human branch or not alive
     * loses all state at once.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!SukunaProgress.branch(player, OriginState.HUMAN) || !player.m_6084_()) {
            stop(player);
            return;
        }

        // Flight is switched back on each tick, so a player who fell below the energy floor
        // regains it as soon as the checks below pass again.
        State state = STATES.computeIfAbsent(player.m_20148_(), unused -> new State());
        state.flight = true;
        if (state.flight) {
            // Players passing the first player check skip the 0.05 energy floor; everyone else
            // must hold at least 0.05 to keep the permission.
            if (!allowed(player, 0) || !player.m_7500_() && CursedAbility.energy(player) < 0.05F) {
                state.flight = false;
                revoke(player, state);
            } else {
                // The permission is set only when not already present, so a player who already had
                // it keeps granted false and revoke leaves their flags alone.
                if (!player.m_150110_().f_35936_) {
                    state.granted = true;
                    player.m_150110_().f_35936_ = true;
                    player.m_6885_();
                }
                // Energy is charged only while actually flying: 0.05 per tick, about 1.0 per
                // second at 20 ticks a second; a failed spendCe drops flight that same tick.
                if (player.m_150110_().f_35935_ && !CursedAbility.spendCe(player, 0.05F)) {
                    state.flight = false;
                    revoke(player, state);
                }
            }
        }

        if (state.reverse) {
            // Reverse technique ends when input pings stop for more than 15 ticks.
            if (!allowed(player, 1) || player.f_8924_.m_129783_().m_46467_() - state.ping > 15L) {
                state.reverse = false;
                return;
            }
            // Below full health each tick costs 1.0 energy for 1.0 health; at full health the
            // technique stays on but neither heals nor charges. Example: 15 of 20 health refills
            // over 5 ticks for 5.0 energy.
            if (player.m_21223_() < player.m_21233_()) {
                if (!CursedAbility.spendCe(player, 1.0F)) {
                    state.reverse = false;
                    return;
                }
                player.m_5634_(1.0F);
                GuideFlags.grant(player, "reverse_healed");
                // Particles spawn only on even tick counts, halving their rate.
                if (player.f_19797_ % 2 == 0) {
                    player.m_284548_().m_8767_(new DustParticleOptions(
                            new Vector3f(0.24F, 0.003F, 0.012F), 1.1F), player.m_20185_(), player.m_20186_() + 0.55D, player.m_20189_(), 5, 0.45D, 0.35D, 0.45D, 0.01D);
                }
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player);
        }
    }

    /**
     * Uses the original entity so the old player's flags are withdrawn; the new player gets a
     * fresh entry on its next tick.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer player) {
            stop(player);
        }
    }

    /**
     * Revokes for every online player before clearing, so leftover entries for absent players are
     * dropped without a revoke.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        event.getServer().m_6846_().m_11314_().forEach(RoyalCurse::stop);
        STATES.clear();
    }

    private RoyalCurse() {}
}
