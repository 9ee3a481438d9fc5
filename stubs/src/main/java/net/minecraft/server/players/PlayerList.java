// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.players;

import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players logged in to the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    /** view-distance=10, as in a default server.properties. */
    private final int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayer: null when no such player is logged in. */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    /** getPlayerByName: the logged-in player of that name, ignoring case, or null. */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) {
            if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public ServerPlayer getPlayer(UUID id) {
        return m_11259_(id);
    }

    /** placeNewPlayer: logs the player in, with a connection, into its level; then Forge's login event. */
    public void placeNewPlayer(ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        ServerLevel level = player.m_284548_();
        CompoundTag saved = load(player);
        if (saved != null) {
            player.m_20258_(saved);
            ResourceLocation dimension = ResourceLocation.m_135820_(saved.m_128461_("Dimension"));
            ServerLevel in = dimension == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
            if (in != null) level = in;
        }
        level.addNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The time packet: the game and day time of the player's level, sent at login, after a change of dimension and every second. */
    public void sendTime(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        player.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetTimePacket(level.m_46467_(), level.m_46468_(),
                level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46140_)));
    }

    /** remove: logs the player out, after Forge's logout event. */
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.m_284548_().removeEntity(player);
        players.remove(player);
        player.disconnect();
    }

    /**
     * respawn: a new player with the old one's id and connection takes its place, at its respawn
     * point or else at the spawn of the overworld.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.m_284548_().removeEntity(old);
        ServerLevel level = old.m_8961_() == null ? null : server.m_129880_(old.m_8963_());
        BlockPos at = level == null ? server.m_129783_().m_220360_() : old.m_8961_();
        if (level == null) level = server.m_129783_();
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.m_20084_(old.m_20148_());
        fresh.restoreFrom(old, keepEverything);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
        if (old.f_8906_ != null) old.f_8906_.attach(fresh);
        fresh.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        players.add(fresh);
        level.addNewPlayer(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }

    /** The folder of the players' saved data: playerdata/<uuid>.dat. */
    private Path playerData(ServerPlayer player) {
        return server.m_129843_(LevelResource.f_78182_).resolve("playerdata").resolve(player.m_20149_() + ".dat");
    }

    /** load: the player's saved data, or null for a player new to this world. */
    private CompoundTag load(ServerPlayer player) {
        return NbtIo.read(playerData(player));
    }

    /** save: writes the player's data. */
    protected void save(ServerPlayer player) {
        NbtIo.write(player.m_20240_(new CompoundTag()), playerData(player));
    }

    /** saveAll: writes every logged-in player's data. */
    public void m_11302_() {
        players.forEach(this::save);
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements progress = advancements.computeIfAbsent(player.m_20148_(), id -> new PlayerAdvancements());
        progress.setPlayer(player);
        return progress;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    public List<ServerPlayer> getPlayers() {
        return m_11314_();
    }

    /** getViewDistance, in chunks */
    public int m_11312_() {
        return viewDistance;
    }
}
