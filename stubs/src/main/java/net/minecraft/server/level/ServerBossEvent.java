// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

/** A boss bar with the players who see it. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(Mth.m_14002_(), name, color, overlay);
    }

    /** addPlayer */
    public void m_6543_(ServerPlayer player) {
        if (players.add(player) && player.f_8906_ != null) player.f_8906_.bossBars().add(this);
    }

    /** removePlayer */
    public void m_6539_(ServerPlayer player) {
        if (players.remove(player) && player.f_8906_ != null) player.f_8906_.bossBars().remove(this);
    }

    /** removeAllPlayers */
    public void m_7706_() {
        for (ServerPlayer player : List.copyOf(players)) m_6539_(player);
    }

    /** getPlayers */
    public Collection<ServerPlayer> m_8324_() {
        return Collections.unmodifiableSet(players);
    }
}
