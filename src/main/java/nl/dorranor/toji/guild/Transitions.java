/*
 * Schedules follow-up server actions for a cutscene that is sent to one player over the mod's
 * network channel. play records up to two actions with due times on the overworld game clock: one
 * for the moment the screen is dark and one just after the cutscene ends. The end-of-tick handler
 * takes every due entry out of one shared static queue and runs it, logging any failure, and the
 * queue is emptied when the server stops.
 */
package nl.dorranor.toji.guild;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.network.GuildCutscenePacket;
import nl.dorranor.toji.network.TojiNetwork;

/** Server-side scheduler behind the quest cutscenes: sends the cutscene to the
    player, runs one step while the screen is dark and another once it has ended. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class Transitions {
    /**
     * One queued action and the overworld game time at or after which it runs.
     */
    private record Pending(long at, Runnable action) {}

    /**
     * Shared by every call to play and by the tick handler, and cleared on server stop so queued
     * actions never carry over to the next server start.
     */
    private static final List<Pending> QUEUE = new ArrayList<>();

    private Transitions() {
    }

    public static void play(ServerPlayer player, String title, String subtitle,
                            int durationTicks, Runnable whileDark, Runnable after) {
        // The packet goes only to this player; its length in ticks is also used to time the after
        // step below.
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GuildCutscenePacket(title, subtitle, durationTicks));
        // Times are taken from the overworld clock, not the player's own level, so they match the
        // clock read in tick.
        long now = player.f_8924_.m_129783_().m_46467_();
        if (whileDark != null) {
            // The dark step runs 18 ticks after the call, e.g. at game time 1018 for a call at
            // 1000.
            QUEUE.add(new Pending(now + 18, whileDark));
        }
        if (after != null) {
            // The after step waits the full duration plus 2 ticks, e.g. 1062 for a 60-tick
            // cutscene started at 1000; a null step is just not queued.
            QUEUE.add(new Pending(now + durationTicks + 2, after));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Works once per tick, in the END phase, and returns early when nothing is queued.
        if (event.phase != TickEvent.Phase.END || QUEUE.isEmpty()) {
            return;
        }
        long now = event.getServer().m_129783_().m_46467_();
        // Due actions are removed first and run afterwards, so an action that calls play and adds
        // to QUEUE does not modify the list while it is being walked.
        List<Runnable> due = new ArrayList<>();
        Iterator<Pending> it = QUEUE.iterator();
        while (it.hasNext()) {
            Pending q = it.next();
            // Uses >= so an entry whose time has already passed still runs on the next check; due
            // entries run in the order they were queued.
            if (now >= q.at) {
                it.remove();
                due.add(q.action);
            }
        }
        for (Runnable action : due) {
            try {
                action.run();
            } catch (RuntimeException ex) {
                // a failing step must not break the server tick
                LogUtils.getLogger()
                        .warn("Quest transition step failed", ex);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops every pending action at shutdown; none of them run.
        QUEUE.clear();
    }
}
