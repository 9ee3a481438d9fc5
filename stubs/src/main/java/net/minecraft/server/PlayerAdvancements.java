// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.server.level.ServerPlayer;

/** One player's progress on every advancement. */
public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;

    /** getOrStartProgress */
    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, AdvancementProgress::new);
    }

    /** The player this progress belongs to (a new one after a respawn). */
    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    /** award: completes one criterion; false if it was unknown or already complete. The client is told. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress progress = m_135996_(advancement);
        if (!progress.grantProgress(criterion)) return false;
        if (player != null) player.f_8906_.m_9829_(new ClientboundUpdateAdvancementsPacket(advancement.getId(), criterion, progress.m_8193_()));
        return true;
    }
}
