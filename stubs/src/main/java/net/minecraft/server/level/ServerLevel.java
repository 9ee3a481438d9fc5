// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raids;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * A level of the server: its chunk source and tickets, its saved data, and time and weather kept
 * in its level data (the overworld's own data, or a view of it for other levels).
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final ServerLevelData serverLevelData;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final List<SentParticles> sentParticles = new ArrayList<>();
    private final StructureManager structureManager = new StructureManager(this);
    private final boolean advancesTime;
    private Raids raids;
    private int emptyTime;

    /** One sendParticles call, kept so a run can show it. */
    public record SentParticles(ParticleOptions type, double x, double y, double z, int count) {}

    /** One playSound call, kept so a run can show it. */
    public record PlayedSound(SoundEvent sound, double x, double y, double z, Player except) {}

    private final List<PlayedSound> playedSounds = new ArrayList<>();

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage,
                       ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem,
                       ChunkProgressListener progress, boolean debug, long seed, List<?> customSpawners,
                       boolean tickTime, Object randomSequences) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.serverLevelData = levelData;
        this.advancesTime = tickTime;
        this.gameRules = levelData.m_5470_();
        if (server.m_206579_() != null) this.registryAccess = server.m_206579_();
        this.chunkSource = new ServerChunkCache(this, stem.f_63976_(), seed);
        this.biome = stem.f_63976_().m_62218_().m_203407_(0, 0, 0, null); // the flat level's one biome
        // A flat generator that lists its layers (a world made with them) gives the level that ground.
        if (stem.f_63976_() instanceof net.minecraft.world.level.levelgen.FlatLevelSource flat && !flat.m_64191_().m_70401_().isEmpty()) {
            this.layers = flat.m_64191_().m_70401_();
            this.spawnPos = new BlockPos(0, groundTop() + 1, 0);
        }
        this.dataStorage = new DimensionDataStorage(dataFolder(storage.getLevelPath(LevelResource.f_78182_), dimension));
        this.folder = dataFolder(storage.getLevelPath(LevelResource.f_78182_), dimension).getParent();
        syncTime();
        readSaved();
    }

    /** The level's folder: its region/ (chunks) and entities/ files, one per chunk. */
    private final Path folder;
    /** Entities read from disk, which join the level when it is next ready (as they come in after their chunks). */
    private final List<CompoundTag> savedEntities = new ArrayList<>();
    /** Chunks read from disk whose load event is still to come. */
    private final List<ChunkPos> restoredChunks = new ArrayList<>();

    /** Reads the saved chunks into the level; their entities wait for {@link #addSavedEntities}. */
    private void readSaved() {
        for (CompoundTag chunk : readAll(folder.resolve("region"))) {
            ChunkPos pos = new ChunkPos(chunk.m_128451_("xPos"), chunk.m_128451_("zPos"));
            restoreChunk(ChunkSerializer.read(this, null, pos, chunk));
            restoredChunks.add(pos);
        }
        for (CompoundTag chunk : readAll(folder.resolve("entities"))) {
            for (Tag entity : chunk.m_128437_("Entities", Tag.TAG_COMPOUND)) savedEntities.add((CompoundTag) entity);
        }
    }

    private static List<CompoundTag> readAll(Path dir) {
        List<CompoundTag> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (var files = Files.list(dir)) {
            for (Path file : files.sorted().toList()) out.add(NbtIo.m_128937_(file.toFile()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /**
     * The chunks read from disk are loaded (Forge's chunk load event, not a new chunk), then the
     * saved entities join the level (loaded from disk), each made from its id; an unknown id is skipped.
     */
    public void addSavedEntities() {
        for (ChunkPos pos : List.copyOf(restoredChunks)) {
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunkAt(pos.f_45578_, pos.f_45579_), this, false));
        }
        restoredChunks.clear();
        for (CompoundTag tag : List.copyOf(savedEntities)) {
            Entity entity = EntityType.m_20645_(tag, this, e -> e);
            if (entity == null) System.err.println("[world] skipping entity with id " + tag.m_128461_("id"));
            else addSaved(entity);
        }
        savedEntities.clear();
    }

    private void addSaved(Entity entity) {
        addEntity(entity, true);
        for (Entity rider : entity.m_20197_()) addSaved(rider);
    }

    /** Writes the chunks that hold more than ground, and the entities, by chunk. */
    private void saveChunks() {
        Map<ChunkPos, ChunkAccess> chunks = new LinkedHashMap<>();
        for (LevelChunk chunk : loadedChunks()) {
            if (!chunk.m_6633_().isEmpty() || !chunk.m_62769_().isEmpty()) chunks.put(chunk.m_7697_(), chunk);
        }
        for (ChunkPos pos : changedBlocks().keySet()) chunks.computeIfAbsent(pos, p -> chunkAt(p.f_45578_, p.f_45579_));
        Map<ChunkPos, ListTag> entities = new LinkedHashMap<>();
        for (Entity e : m_8583_()) {
            CompoundTag tag = new CompoundTag();
            if (e instanceof Player || e.m_6095_() == null || !e.m_6095_().m_20584_() || !e.m_20086_(tag)) continue;
            entities.computeIfAbsent(e.m_146902_(), p -> new ListTag()).add(tag);
        }
        for (CompoundTag tag : savedEntities) {
            ListTag list = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
            entities.computeIfAbsent(new ChunkPos(BlockPos.m_274561_(list.m_128772_(0), 0, list.m_128772_(2))), p -> new ListTag()).add(tag);
        }
        write(folder.resolve("region"), chunks.keySet(), pos -> ChunkSerializer.m_63454_(this, chunks.get(pos)));
        write(folder.resolve("entities"), entities.keySet(), pos -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128385_("Position", new int[]{pos.f_45578_, pos.f_45579_});
            tag.m_128365_("Entities", entities.get(pos));
            return tag;
        });
    }

    /** Writes one file a chunk (c.x.z.dat), and drops the files of chunks that hold nothing any more. */
    private static void write(Path dir, java.util.Set<ChunkPos> chunks, java.util.function.Function<ChunkPos, CompoundTag> tag) {
        try {
            Files.createDirectories(dir);
            try (var old = Files.list(dir)) {
                for (Path file : old.toList()) Files.delete(file);
            }
            for (ChunkPos pos : chunks) NbtIo.write(tag.apply(pos), dir.resolve("c." + pos.f_45578_ + "." + pos.f_45579_ + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The overworld keeps its data in <world>/data, another level in <world>/dimensions/<ns>/<path>/data. */
    private static Path dataFolder(Path root, ResourceKey<Level> dimension) {
        ResourceLocation id = dimension.m_135782_();
        if (id.equals(Level.f_46428_.m_135782_())) return root.resolve("data");
        return root.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_()).resolve("data");
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public MinecraftServer getServer() {
        return m_7654_();
    }

    /** players: the server players in this level. */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player player : super.m_6907_()) if (player instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    @Override
    public List<ServerPlayer> players() {
        return m_6907_();
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getStructureManager: the server's structure templates. */
    public StructureTemplateManager m_215082_() {
        return server.getStructureManager();
    }

    /** structureManager: the structure starts of this level. */
    public StructureManager m_215010_() {
        return structureManager;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getLevelData */
    public ServerLevelData m_6106_() {
        return serverLevelData;
    }

    /** setDayTime: written to the level data, which another level's data may ignore. */
    @Override
    public void m_8615_(long time) {
        serverLevelData.setDayTime(time);
        syncTime();
    }

    /** Game and day time are read from the level data. */
    private void syncTime() {
        this.gameTime = serverLevelData.getGameTime();
        this.dayTime = serverLevelData.m_6792_();
    }

    /** Only a level made to tick time moves its clocks; the others follow their level data. */
    @Override
    public void tickTime() {
        if (!advancesTime) {
            syncTime();
            return;
        }
        serverLevelData.setGameTime(serverLevelData.getGameTime() + 1);
        if (gameRules.m_46207_(GameRules.f_46140_)) serverLevelData.setDayTime(serverLevelData.m_6792_() + 1);
        syncTime();
    }

    /** setWeatherParameters */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverLevelData.m_6393_(clearTime);
        serverLevelData.m_6399_(weatherTime);
        serverLevelData.m_6398_(weatherTime);
        serverLevelData.m_5565_(raining);
        serverLevelData.m_5557_(thundering);
    }

    /**
     * Counts the weather down in the level data (a forced clear spell first; otherwise rain and
     * thunder each switch when their time runs out, and a time of 0 draws the length of the current
     * spell), then moves rain and thunder one step toward it.
     */
    private void advanceWeather() {
        if (advancesTime && gameRules.m_46207_(GameRules.f_46150_)) {
            ServerLevelData data = serverLevelData;
            if (data.m_6537_() > 0) {
                data.m_6393_(data.m_6537_() - 1);
                data.m_5565_(false);
                data.m_5557_(false);
            } else {
                if (data.m_6558_() > 0) {
                    data.m_6398_(data.m_6558_() - 1);
                    if (data.m_6558_() == 0) data.m_5557_(!data.m_6534_());
                } else {
                    data.m_6398_(weatherSpell(data.m_6534_()));
                }
                if (data.m_6531_() > 0) {
                    data.m_6399_(data.m_6531_() - 1);
                    if (data.m_6531_() == 0) data.m_5565_(!data.m_6533_());
                } else {
                    data.m_6399_(weatherSpell(data.m_6533_()));
                }
            }
        }
        m_46734_(rainLevel + (serverLevelData.m_6533_() ? 0.01F : -0.01F));
        m_46707_(thunderLevel + (serverLevelData.m_6534_() ? 0.01F : -0.01F));
    }

    /** Ticks until the weather switches again: a short spell of weather, or a long dry one. */
    private int weatherSpell(boolean on) {
        return on ? 12000 + f_46441_.m_188503_(12000) : 12000 + f_46441_.m_188503_(168000);
    }

    /** resetEmptyTime */
    public void m_8886_() {
        emptyTime = 0;
    }

    /**
     * isVillage: a village point of interest (a bed or a bell; job-site blocks are not told apart
     * here) lies in the section of pos or in one next to it.
     */
    public boolean m_8802_(BlockPos pos) {
        int sx = pos.m_123341_() >> 4, sy = pos.m_123342_() >> 4, sz = pos.m_123343_() >> 4;
        return placedWithin(new BlockPos((sx - 1) << 4, (sy - 1) << 4, (sz - 1) << 4),
                new BlockPos(((sx + 2) << 4) - 1, ((sy + 2) << 4) - 1, ((sz + 2) << 4) - 1),
                s -> s.m_60734_() instanceof net.minecraft.world.level.block.BedBlock
                        || s.m_60734_() instanceof net.minecraft.world.level.block.BellBlock);
    }

    /** isVillage under its readable name (Raid.tick calls it so; mixins redirect that call). */
    public boolean isVillage(BlockPos pos) {
        return m_8802_(pos);
    }

    /** sendParticles: returns the number of players it was sent to. */
    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count,
                                                   double xSpread, double ySpread, double zSpread, double speed) {
        sentParticles.add(new SentParticles(type, x, y, z, count));
        return m_6907_().size();
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xSpread, double ySpread, double zSpread, double speed) {
        return m_8767_(type, x, y, z, count, xSpread, ySpread, zSpread, speed);
    }

    /** sendParticles to one player: false if the player is in another level. */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T type, boolean longDistance, double x,
                                                       double y, double z, int count, double xSpread,
                                                       double ySpread, double zSpread, double speed) {
        if (player.m_9236_() != this) return false;
        sentParticles.add(new SentParticles(type, x, y, z, count));
        return true;
    }

    /** playSound: sent to the players around, so it is kept (with the player it skips) for a run to show. */
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                        float pitch) {
        playedSounds.add(new PlayedSound(sound, x, y, z, except));
    }

    /** The sounds played since the last call, oldest first. */
    public List<PlayedSound> drainSounds() {
        List<PlayedSound> out = new ArrayList<>(playedSounds);
        playedSounds.clear();
        return out;
    }

    /** The particles sent since the last call, oldest first. */
    public List<SentParticles> drainParticles() {
        List<SentParticles> out = new ArrayList<>(sentParticles);
        sentParticles.clear();
        return out;
    }

    /** save: writes the level's chunks, entities and saved data unless skipped. */
    public void m_8643_(Object progress, boolean flush, boolean skipSave) {
        if (skipSave) return;
        saveChunks();
        dataStorage.m_78151_();
    }

    /** isPositionEntityTicking: a player is within view distance of the chunk, or a ticket holds it. */
    public boolean m_143340_(BlockPos pos) {
        ChunkPos chunk = new ChunkPos(pos);
        if (chunkSource.hasTicket(chunk)) return true;
        int view = server.m_6846_().m_11312_();
        for (ServerPlayer player : m_6907_()) {
            ChunkPos at = player.m_146902_();
            if (Math.max(Math.abs(at.f_45578_ - chunk.f_45578_), Math.abs(at.f_45579_ - chunk.f_45579_)) <= view) return true;
        }
        return false;
    }

    /** tryAddFreshEntityWithPassengers: false if an entity with its id is already here. */
    public boolean m_8860_(Entity entity) {
        if (m_8791_(entity.m_20148_()) != null) return false;
        m_7967_(entity);
        for (Entity passenger : entity.m_20197_()) m_8860_(passenger);
        return true;
    }

    /** getRaids: kept with the level's saved data. */
    public Raids m_8905_() {
        if (raids == null) raids = dataStorage.m_164861_(tag -> Raids.load(this, tag), () -> new Raids(this), "raids");
        return raids;
    }

    /** getRaidAt: a raid within 96 blocks, or null. */
    public Raid m_8832_(BlockPos pos) {
        return m_8905_().m_37970_(pos, 9216);
    }

    public void addNewPlayer(ServerPlayer player) {
        player.m_284535_(this);
        m_7967_(player);
    }

    /** Chunks are generated by the chunk source. */
    @Override
    protected void generate(net.minecraft.world.level.chunk.LevelChunk chunk, net.minecraft.world.level.chunk.ChunkStatus status) {
        chunkSource.generate(chunk, status);
    }

    /** tickBlock: runs a due scheduled tick on the block, if it is still there. */
    public void tickBlock(BlockPos pos, Block block) {
        BlockState state = m_8055_(pos);
        if (state.m_60713_(block)) state.m_222963_(this, pos, f_46441_);
    }

    /** tickFluid: fluids do not flow in this level, so a due fluid tick changes nothing. */
    public void tickFluid(BlockPos pos, Fluid fluid) {
    }

    /** tick: time, weather, due block ticks, then the entities. */
    public void tick(BooleanSupplier haveTime) {
        if (!savedEntities.isEmpty() || !restoredChunks.isEmpty()) addSavedEntities();
        tickTime();
        advanceWeather();
        m_46465_();
        chunkSource.tick();
        tickBlocks();
        m_8905_().tick();
        tickEntities();
        emptyTime = m_6907_().isEmpty() ? emptyTime + 1 : 0;
    }
}
