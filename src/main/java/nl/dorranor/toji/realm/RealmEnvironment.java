/*
 * Shows each owner's chosen biome, weather, light glow and time inside their part of a realm.
 * biome rewrites every biome entry of a chunk that belongs to the owner to one registry biome, and
 * records the name per chunk so repeats are skipped. apply runs the rewrite around the owner's
 * center and every player in the level, sets level rain and thunder for personal dimensions, and
 * force-syncs players standing in the owner's area. Newly loaded realm chunks are rewritten in a
 * later server task. Each realm player is checked every 20 ticks: a state string stops unchanged
 * resends, and nearby chunks are rewritten. Weak maps hold chunks and players without keeping them
 * alive, and both are emptied at server stop.
 */
package nl.dorranor.toji.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.network.RealmEnvironmentPacket;
import nl.dorranor.toji.network.TojiNetwork;

/** Server-enforced weather, lighting, and decorative biome presentation for a Prison Realm. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class RealmEnvironment {
    public static final List<String> WEATHER = List.of("clear", "rain", "thunder", "snow");
    public static final List<String> TIMES = List.of("cycle", "dawn", "day", "sunset", "night", "midnight");
    public static final List<String> BIOMES = List.of("forest", "snowy_taiga", "cherry_grove", "flower_forest", "jungle", "meadow", "plains");
    public static final List<String> GLOWS = List.of("biome", "warm", "rose", "aurora", "twilight");

    /**
     * Last biome name written to each chunk; weak keys drop entries once a chunk object is no
     * longer reachable elsewhere.
     */
    private static final Map<LevelChunk, String> APPLIED = new WeakHashMap<>();
    /**
     * Last state string sent to each player; see sync.
     */
    private static final Map<ServerPlayer, String> SYNCED = new WeakHashMap<>();

    /**
     * Snow weather overrides the chosen biome: biome "meadow" with weather "snow" yields
     * "snowy_taiga".
     */
    public static String effectiveBiome(PrisonRealmData.Owner owner) {
        return owner.weather.equals("snow") ? "snowy_taiga" : owner.biome;
    }

    private static void biome(ServerLevel level, LevelChunk chunk, PrisonRealmData.Owner owner) { biome(level, chunk, owner, true); }

    private static void biome(ServerLevel level, LevelChunk chunk, PrisonRealmData.Owner owner, boolean notify) {
        // Only chunks whose position maps to this same owner instance are touched; the comparison
        // is by identity.
        if (PrisonRealmData.get(level.m_7654_())
                .ownerAt(level.m_46472_(), chunk.m_7697_().m_151390_(), chunk.m_7697_().m_151393_()) != owner) return;
        String name = effectiveBiome(owner);
        // Already showing this name, so nothing is rewritten or resent.
        if (name.equals(APPLIED.get(chunk))) return;
        ResourceLocation key = new ResourceLocation("minecraft", name);
        Optional<Holder.Reference<Biome>> holder = level.m_9598_().m_175515_(Registries.f_256952_).m_203636_(ResourceKey.m_135785_(Registries.f_256952_, key));
        // An unknown name changes nothing and records nothing, so later calls try again.
        if (holder.isEmpty()) return;
        // Every biome cell in the chunk gets the same holder, whatever its coordinates.
        chunk.m_183442_((x, y, z, sampler) -> holder.get(), level.m_7726_().m_214994_().m_224579_());
        chunk.m_8092_(true);
        APPLIED.put(chunk, name);
        // The chunk-load handler passes false; other callers send the new biomes to players
        // tracking the chunk.
        if (notify) {
            var packet = ClientboundChunksBiomesPacket.m_274415_(List.of(chunk));
            for (ServerPlayer player : level.m_7726_().f_8325_.m_183262_(chunk.m_7697_(), false))
                player.f_8906_.m_9829_(packet);
        }
    }

    public static void apply(MinecraftServer server, PrisonRealmData.Owner owner) {
        // Runs before the level lookup, so saved data is flagged even when the realm level is not
        // open.
        PrisonRealmData.get(server).m_77762_();
        ServerLevel level = server.m_129880_(owner.dimension());
        if (level == null) return;
        ArrayList<BlockPos> centers = new ArrayList<>();
        centers.add(owner.center());
        for (ServerPlayer player : level.m_6907_()) centers.add(player.m_20183_());
        // Squares cover one chunk beyond the player list's m_11312_ value: with radius 11 and
        // center block x 100 (chunk 6), chunks -5 to 17.
        int radius = server.m_6846_().m_11312_() + 1;
        for (BlockPos center : centers)
            for (int x = (center.m_123341_() >> 4) - radius; x <= (center.m_123341_() >> 4) + radius; x++)
                for (int z = (center.m_123343_() >> 4) - radius; z <= (center.m_123343_() >> 4) + radius; z++) {
                    LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                    // Chunks the lookup does not return are skipped.
                    if (chunk != null) biome(level, chunk, owner);
                }
        // The shared realm dimension's level weather is left alone; only personal dimensions take
        // the owner's setting.
        if (owner.personalDimension) {
            level.m_46734_(owner.weather.equals("clear") ? 0 : 1);
            level.m_46707_(owner.weather.equals("thunder") ? 1 : 0);
        }
        // Players standing in another owner's area are not synced; force bypasses the
        // unchanged-state check.
        for (ServerPlayer player : level.m_6907_())
            if (PrisonRealmData.get(server).ownerAt(level.m_46472_(), player.m_20185_(), player.m_20189_()) == owner)
                sync(player, owner, true);
    }

    private static void sync(ServerPlayer player, PrisonRealmData.Owner owner, boolean force) {
        // Key combines dimension id, glow, weather and time; moving to another dimension changes
        // it and causes a resend.
        String state = player.m_9236_().m_46472_().m_135782_() + "/" + owner.glow + "/" + owner.weather + "/" + owner.time;
        if (!force && state.equals(SYNCED.get(player))) return;
        SYNCED.put(player, state);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new RealmEnvironmentPacket(player.m_9236_().m_46472_().m_135782_(), owner.glow));
        // The day-time flag sent is true only for "cycle".
        player.f_8906_.m_9829_(new ClientboundSetTimePacket(player.m_9236_().m_46467_(), player.m_9236_().m_46468_(), owner.time.equals("cycle")));
        // Weather goes out as three game events: one chosen by whether it is clear, then levels
        // 1/0 for non-clear and 1/0 for thunder.
        player.f_8906_.m_9829_(new ClientboundGameEventPacket(owner.weather.equals("clear")
                ? ClientboundGameEventPacket.f_132155_ : ClientboundGameEventPacket.f_132154_, 0));
        player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_, owner.weather.equals("clear") ? 0 : 1));
        player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_, owner.weather.equals("thunder") ? 1 : 0));
    }

    @SubscribeEvent
    public static void chunks(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)
                || !RealmDimensions.isRealm(level.m_46472_())) return;
        // Deferred to a server task; when it runs, the owner is looked up again and the chunk is
        // written only if it is still the one held at that position.
        level.m_7654_().execute(() -> {
            PrisonRealmData.Owner owner = PrisonRealmData.get(level.m_7654_())
                    .ownerAt(level.m_46472_(), chunk.m_7697_().m_151390_(), chunk.m_7697_().m_151393_());
            if (owner != null && level.m_7726_().m_7131_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_) == chunk)
                biome(level, chunk, owner, false);
        });
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs on the end phase for server players, on every 20th tick of the player's tick count.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        // Leaving a realm clears the record, so the next entry resends everything.
        if (!PrisonRealm.inRealm(player)) { SYNCED.remove(player); return; }
        PrisonRealmData.Owner owner = PrisonRealmData.get(player.f_8924_)
                .ownerAt(player.m_9236_().m_46472_(), player.m_20185_(), player.m_20189_());
        if (owner != null) {
            sync(player, owner, false);
            // Rewrites a 5×5 square of chunks around the player's chunk.
            for (int x = -2; x <= 2; x++)
                for (int z = -2; z <= 2; z++) {
                    LevelChunk chunk = player.m_284548_().m_7726_().m_7131_(player.m_146902_().f_45578_ + x, player.m_146902_().f_45579_ + z);
                    if (chunk != null) biome(player.m_284548_(), chunk, owner);
                }
        }
    }

    /**
     * Empties both maps so nothing carries over once the server has stopped.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { APPLIED.clear(); SYNCED.clear(); }

    private RealmEnvironment() {}
}
