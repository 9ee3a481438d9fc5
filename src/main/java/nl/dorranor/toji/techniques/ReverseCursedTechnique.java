/*
 * Runs a server-side self-heal that players toggle on and off. input() checks the player and then
 * adds their UUID to a shared static set. For each player in that set, the player-tick handler
 * calls step() every HEAL_INTERVAL ticks. step() heals, adds exhaustion and spawns particles, or
 * it stops the heal once a condition fails. stop() removes the UUID and plays a sound only if it
 * was present, and logout and server shutdown drop entries. input and step call
 * TechniqueWheel.sync when the state changes; stop itself does not.
 */
package nl.dorranor.toji.techniques;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.progression.SpecialistLessons;
import nl.dorranor.toji.progression.SukunaProgress;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class ReverseCursedTechnique {
    /**
     * At 1 HP per step, healing 6 HP takes six steps (about 60 ticks) and adds 12 exhaustion.
     */
    public static final int HEAL_INTERVAL = 10;
    public static final int MIN_FOOD = 4;
    public static final float EXHAUSTION_PER_HP = 2.0f;
    /**
     * Held in memory only, so active heals never survive a restart.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();
    private static final DustParticleOptions WHITE =
        new DustParticleOptions(new Vector3f(0.92f, 1.0f, 0.96f), 1.1f);

    public static boolean active(ServerPlayer player) {
        return ACTIVE.contains(player.m_20148_());
    }

    /* Needs the reverse lesson and an origin that may learn it. */
    public static boolean usable(ServerPlayer player) {
        // Needs lesson 2. GOJO is refused even if canLearnReverse allows it, and HUMAN is refused
        // while on the Sukuna branch.
        byte power = OriginState.origin(player);
        boolean branch = SukunaProgress.active(player);
        return SpecialistLessons.learned(player, 2)
            && power != OriginState.GOJO
            && SpecialistLessons.canLearnReverse(power, branch)
            && (power != OriginState.HUMAN || !branch);
    }

    public static void input(ServerPlayer player, int action) {
        // Action 3 stops without syncing the wheel, action 0 toggles, and every other action is
        // ignored.
        if (action == 3) { stop(player); return; }
        if (action != 0) return;
        // A press while active turns the heal off before any usability check, so it can always be
        // switched off.
        if (active(player)) { stop(player); TechniqueWheel.sync(player); return; }
        if (!usable(player)) return;
        // Starting is refused at full health or with food below MIN_FOOD, and a message tells the
        // player why.
        if (player.m_21223_() >= player.m_21233_()) {
            player.m_5661_(
                Component.m_237113_("Reverse Cursed Technique: you are not hurt."),
                true
            );
            return;
        }
        if (player.m_36324_().m_38702_() < MIN_FOOD) {
            player.m_5661_(
                Component.m_237113_("Reverse Cursed Technique: too hungry to turn energy around."),
                true
            );
            return;
        }
        ACTIVE.add(player.m_20148_());
        player.m_9236_().m_6263_(
            null,
            player.m_20185_(),
            player.m_20186_(),
            player.m_20189_(),
            SoundEvents.f_11736_,
            SoundSource.PLAYERS,
            0.55f,
            1.6f
        );
        TechniqueWheel.sync(player);
    }

    public static void stop(ServerPlayer player) {
        // remove returns true only if the UUID was present, so repeated stops play the sound once.
        if (ACTIVE.remove(player.m_20148_())) {
            player.m_9236_().m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                SoundEvents.f_11738_,
                SoundSource.PLAYERS,
                0.45f,
                1.6f
            );
        }
    }

    public static boolean step(ServerPlayer player) {
        // The same conditions as input are checked again on every step, so the heal ends by itself
        // at full health, or once the added exhaustion drags food below MIN_FOOD.
        if (
            !player.m_6084_() || player.m_5833_() || !usable(player)
            || player.m_21223_() >= player.m_21233_()
            || player.m_36324_().m_38702_() < MIN_FOOD
        ) {
            stop(player);
            TechniqueWheel.sync(player);
            return false;
        }
        player.m_5634_(1.0f); /* 0.5 hearts every half second */
        player.m_36399_(EXHAUSTION_PER_HP);
        GuideFlags.grant(player, "reverse_healed");
        ServerLevel level = player.m_284548_();
        // The ring radius is half of m_20205_() plus 0.35.
        double radius = player.m_20205_() * 0.5 + 0.35;
        double height = player.m_20186_() + 0.45;
        for (int index = 0; index < 6; index++) {
            // Six points sit π/3 apart and turn 0.2 rad per tick; steps run only every 10 ticks,
            // so the ring jumps 2 rad between bursts, with a height wobble of sin(2·angle)·0.15.
            double angle = index * Math.PI / 3.0 + player.f_19797_ * 0.2;
            level.m_8767_(
                WHITE,
                player.m_20185_() + Math.cos(angle) * radius,
                height + Math.sin(angle * 2.0) * 0.15,
                player.m_20189_() + Math.sin(angle) * radius,
                1,
                0,
                0,
                0,
                0
            );
        }
        // One extra particle half a block up, with a spread of 0.3/0.2/0.3 and a speed of 0.01.
        level.m_8767_(
            ParticleTypes.f_123810_,
            player.m_20185_(),
            player.m_20186_() + 0.5,
            player.m_20189_(),
            1,
            0.3,
            0.2,
            0.3,
            0.01
        );
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of a ServerPlayer counts, so client ticks never heal; the modulo uses
        // the player's own tick count, so the first heal can come up to 9 ticks after activation.
        if (
            event.phase == TickEvent.Phase.END
            && event.player instanceof ServerPlayer player
            && active(player)
            && player.f_19797_ % HEAL_INTERVAL == 0
        ) step(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this a player who logs out active would still be in the set on their return.
        ACTIVE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        ACTIVE.clear();
    }

    private ReverseCursedTechnique() {}
}
