// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * A level: blocks in a map over flat ground (stone, two dirt, grass on top, air above), the block
 * entities, the entities, scheduled block ticks, time and weather.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public final boolean f_46443_;
    public final boolean isClientSide;
    public final RandomSource f_46441_;
    public final RandomSource random;
    public boolean restoringBlockSnapshots;

    protected final ResourceKey<Level> dimension;
    protected final DimensionType dimensionType;
    protected RegistryAccess registryAccess = new RegistryAccess();
    protected MinecraftServer server;
    protected GameRules gameRules = new GameRules();
    protected Difficulty difficulty = Difficulty.NORMAL;
    protected final WorldBorder border = new WorldBorder();
    protected long gameTime;
    protected long dayTime;
    protected long seed;
    protected float rainLevel;
    protected float thunderLevel;
    protected int skyDarken;
    protected BlockPos spawnPos;

    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    /** The 16-block cubes of chunks a block was placed in, by their lowest corner's key. */
    private final java.util.Set<Long> placedSections = new java.util.HashSet<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    public Level() {
        this(f_46428_, false);
    }

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this(dimension, clientSide, DimensionType.of(dimension));
    }

    public Level(ResourceKey<Level> dimension, boolean clientSide, DimensionType type) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.f_46443_ = clientSide;
        this.isClientSide = clientSide;
        this.f_46441_ = RandomSource.m_216327_();
        this.random = f_46441_;
        this.spawnPos = new BlockPos(0, groundTop() + 1, 0);
    }

    // ---- identity and settings

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType m_6042_() {
        return dimensionType;
    }

    @Override
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public Difficulty m_46791_() {
        return difficulty;
    }

    /** The local difficulty at a position: here the level's difficulty, the same everywhere. */
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance(difficulty, difficulty.ordinal());
    }

    @Override
    public WorldBorder m_6857_() {
        return border;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public boolean isClientSide() {
        return f_46443_;
    }

    @Override
    public RandomSource m_213780_() {
        return f_46441_;
    }

    public long m_7328_() {
        return seed;
    }

    public BlockPos m_220360_() {
        return spawnPos;
    }

    /** The biome everywhere in this flat level. */
    protected Holder<Biome> biome = new Holder.Reference<>(Biomes.f_48202_, new Biome());

    public Holder<Biome> m_204166_(BlockPos pos) {
        Holder<Biome> own = m_46745_(pos).biome();
        return own != null ? own : biome;
    }

    // ---- time and weather

    public long m_46467_() {
        return gameTime;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void m_8615_(long time) {
        this.dayTime = time;
    }

    public int m_46941_() {
        return (int) Math.floorMod(dayTime / 24000L, 8L);
    }

    public void m_46734_(float level) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public void m_46707_(float level) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public boolean m_46471_() {
        return dimensionType.f_223549_() && !dimensionType.f_63856_() && rainLevel > 0.2F;
    }

    public boolean m_46470_() {
        return m_46471_() && thunderLevel > 0.9F;
    }

    /** Works out how much the sky darkens now (0 at noon, up to 11 at night, more in rain). */
    public void m_46465_() {
        double angle = Math.cos((Math.floorMod(dayTime, 24000L) / 24000.0 - 0.25) * Math.PI * 2.0);
        double dark = 1.0 - (angle * 2.0 + 0.5);
        dark = Math.max(0.0, Math.min(1.0, dark)) * (1.0 - rainLevel * 5.0 / 16.0) * (1.0 - thunderLevel * 5.0 / 16.0);
        this.skyDarken = (int) Math.round(11.0 * Math.max(dark, rainLevel * 0.3));
    }

    /** getSkyDarken: how much the sky darkens now. */
    public int skyDarken() {
        return skyDarken;
    }

    /** Advances the clocks by one tick. */
    public void tickTime() {
        gameTime++;
        if (gameRules.m_46207_(GameRules.f_46140_)) dayTime++;
    }

    // ---- blocks

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long key(BlockPos pos) {
        return key(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    private static long column(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Whether a block placed (not the ground) inside the box, bounds included, is of the given kind. */
    public boolean placedWithin(BlockPos min, BlockPos max, java.util.function.Predicate<BlockState> kind) {
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            BlockPos p = BlockPos.m_122022_(e.getKey()); // key() packs as BlockPos does
            int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
            if (x >= min.m_123341_() && x <= max.m_123341_() && y >= min.m_123342_() && y <= max.m_123342_()
                    && z >= min.m_123343_() && z <= max.m_123343_() && kind.test(e.getValue())) return true;
        }
        return false;
    }

    /** Whether a state of a chunk's 16-block cube at that section y is of the kind, as the game asks the section's palette: the ground's layers there, then the blocks placed in it. */
    public boolean sectionHas(ChunkPos chunk, int sectionY, java.util.function.Predicate<BlockState> kind) {
        int y0 = sectionY << 4;
        for (int y = y0; y < y0 + 16; y++) if (kind.test(ground(y))) return true;
        if (!placedSections.contains(key(chunk.m_45604_(), y0, chunk.m_45605_()))) return false;
        for (BlockPos pos : BlockPos.m_121976_(chunk.m_45604_(), y0, chunk.m_45605_(), chunk.m_45604_() + 15, y0 + 15, chunk.m_45605_() + 15))
            if (kind.test(m_8055_(pos))) return true;
        return false;
    }

    /** The ground's layers from the lowest y up, where the level's generator lists them; null for the plain ground. */
    protected List<BlockState> layers;

    /** The y of the top ground block (grass). */
    public int groundTop() {
        return m_141937_() + (layers != null ? layers.size() - 1 : 3);
    }

    /** The ground a never-changed position holds. */
    protected BlockState ground(int y) {
        int top = groundTop();
        if (layers != null) return y > top || y < m_141937_() ? Blocks.f_50016_.m_49966_() : layers.get(y - m_141937_());
        if (y > top || y < m_141937_()) return Blocks.f_50016_.m_49966_();
        if (y == top) return Blocks.f_50440_.m_49966_();
        if (y >= top - 2) return Blocks.f_50493_.m_49966_();
        return Blocks.f_50069_.m_49966_();
    }

    @Override
    public int m_141928_() {
        return dimensionType.height();
    }

    @Override
    public int m_141937_() {
        return dimensionType.minY();
    }

    @Override
    public int m_5736_() {
        return groundTop();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        BlockState state = blocks.get(key(pos));
        return state != null ? state : ground(pos.m_123342_());
    }

    /**
     * Places a state. Flags: 1 tells the neighbours, 2 sends the change to clients, 16 skips
     * reshaping the neighbours. The old block's onRemove and the new one's onPlace run, and a block
     * entity is made for a block that carries one.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        BlockPos at = pos.m_7949_();
        BlockState old = m_8055_(at);
        if (old == state) return false;
        blocks.put(key(at), state);
        byChunk = null;
        placedSections.add(key(at.m_123341_() & ~15, at.m_123342_() & ~15, at.m_123343_() & ~15));
        if (!state.m_60795_()) columnTops.merge(column(at.m_123341_(), at.m_123343_()), at.m_123342_(), Math::max);
        old.m_60753_(this, at, state, false);
        if (state.m_155947_()) {
            BlockEntity be = m_7702_(at);
            if (be == null && state.m_60734_() instanceof EntityBlock eb) {
                be = eb.m_142194_(at, state);
                if (be != null) m_151523_(be);
            } else if (be != null) {
                be.m_155250_(state);
            }
        }
        state.m_60696_(this, at, old, false);
        if ((flags & 2) != 0) m_7260_(at, old, state, flags);
        if ((flags & 1) != 0) m_46672_(at, state.m_60734_());
        if ((flags & 16) == 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = at.m_121945_(d);
                BlockState ns = m_8055_(n);
                BlockState shaped = ns.m_60728_(d.m_122424_(), state, this, n, at);
                if (shaped != ns) m_7731_(n, shaped, flags & ~(1 | 16) | 16);
            }
        }
        return true;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (moving ? 64 : 0));
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int limit) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        m_46796_(2001, pos, Block.m_49956_(state));
        if (drop) Block.m_49881_(state, this, pos, m_7702_(pos), breaker, net.minecraft.world.item.ItemStack.f_41583_);
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void m_46672_(BlockPos pos, Block changed) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            m_8055_(n).m_60690_(this, n, changed, pos, false);
        }
    }

    /** Sends a changed block to the clients; a plain level has none. */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    /** Whether a redstone signal reaches pos: a powered neighbour gives one. */
    public boolean m_276867_(BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockState s = m_8055_(pos.m_121945_(d));
            for (var p : s.m_61147_()) {
                if (p.m_61708_().equals("powered") && Boolean.TRUE.equals(s.m_61143_((net.minecraft.world.level.block.state.properties.BooleanProperty) p))) return true;
                if (p.m_61708_().equals("power") && s.m_61143_((net.minecraft.world.level.block.state.properties.IntegerProperty) p) > 0) return true;
            }
        }
        return false;
    }

    public boolean m_46749_(BlockPos pos) {
        return !m_151570_(pos);
    }

    public boolean isLoaded(BlockPos pos) {
        return m_46749_(pos);
    }

    @Override
    public boolean m_45527_(BlockPos pos) {
        Integer top = columnTops.get(column(pos.m_123341_(), pos.m_123343_()));
        int from = Math.max(top == null ? groundTop() : Math.max(top, groundTop()), pos.m_123342_());
        for (int y = from; y > pos.m_123342_(); y--) {
            if (!m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) return false;
        }
        return true;
    }

    /** The y just above the highest block that the heightmap type counts. */
    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        Integer top = columnTops.get(column(x, z));
        int from = Math.min(m_151558_() - 1, top == null ? groundTop() : Math.max(top, groundTop()));
        for (int y = from; y >= m_141937_(); y--) {
            if (type.m_64299_().test(m_8055_(new BlockPos(x, y, z)))) return y + 1;
        }
        return m_141937_();
    }

    /** changedBlocks as last sorted by chunk, until a block is set again. */
    private Map<ChunkPos, Map<BlockPos, BlockState>> byChunk;

    /** The blocks set in each chunk, by chunk (what a never-changed position holds is the ground). */
    public Map<ChunkPos, Map<BlockPos, BlockState>> changedBlocks() {
        if (byChunk != null) return byChunk;
        Map<ChunkPos, Map<BlockPos, BlockState>> out = new LinkedHashMap<>();
        blocks.forEach((k, state) -> {
            BlockPos pos = BlockPos.m_122022_(k);
            out.computeIfAbsent(new ChunkPos(pos), c -> new LinkedHashMap<>()).put(pos, state);
        });
        return byChunk = out;
    }

    /** The chunks that were reached so far (they hold the structure starts and references). */
    public java.util.Collection<LevelChunk> loadedChunks() {
        return List.copyOf(chunks.values());
    }

    /** A chunk read from disk joins the level: its blocks as saved (no updates run), its structures, then its block entities. */
    public void restoreChunk(ProtoChunk saved) {
        saved.blocks().forEach((pos, state) -> {
            blocks.put(key(pos), state);
            byChunk = null;
            placedSections.add(key(pos.m_123341_() & ~15, pos.m_123342_() & ~15, pos.m_123343_() & ~15));
            if (!state.m_60795_()) columnTops.merge(column(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
        });
        LevelChunk chunk = chunkAt(saved.m_7697_().f_45578_, saved.m_7697_().f_45579_);
        chunk.setStatus(saved.m_6415_()); // generated as far as when it was saved
        saved.m_6633_().forEach(chunk::m_213792_);
        saved.m_62769_().forEach((structure, refs) -> refs.forEach(ref -> chunk.m_213843_(structure, ref)));
        for (net.minecraft.nbt.CompoundTag tag : saved.getBlockEntityNbts()) {
            BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
            BlockEntity be = BlockEntity.m_155241_(pos, m_8055_(pos), tag);
            if (be != null) m_151523_(be);
        }
    }

    // ---- block entities

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(key(pos));
    }

    public void m_151523_(BlockEntity blockEntity) {
        blockEntity.m_142339_(this);
        blockEntity.m_6339_();
        BlockEntity old = blockEntities.put(key(blockEntity.m_58899_()), blockEntity);
        if (old != null && old != blockEntity) old.m_7651_();
        m_46745_(blockEntity.m_58899_()).updateTicker(blockEntity);
        blockEntity.onLoad();
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity old = blockEntities.remove(key(pos));
        if (old != null) {
            old.m_7651_();
            m_46745_(pos).updateTicker(old);
        }
    }

    /** The block entities in a chunk, by position. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.m_58899_();
            if (p.m_123341_() >> 4 == chunkX && p.m_123343_() >> 4 == chunkZ) out.put(p, be);
        }
        return out;
    }

    // ---- chunks (views over the level's blocks; every chunk is there, generated when first needed)

    /** getChunk to a status: the chunk, generated up to that status first. */
    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean create) {
        LevelChunk chunk = chunkAt(x, z);
        if (!chunk.m_6415_().m_62427_(status)) generate(chunk, status);
        return chunk;
    }

    /** The chunk as far as it has been generated; an empty one when first asked for. */
    public LevelChunk chunkAt(int x, int z) {
        LevelChunk chunk = chunks.get(column(x, z));
        if (chunk == null) chunks.put(column(x, z), chunk = new LevelChunk(this, new ChunkPos(x, z)));
        return chunk;
    }

    /** Brings a chunk up to a status; a plain level has nothing to generate. */
    protected void generate(LevelChunk chunk, ChunkStatus status) {
        chunk.setStatus(status);
    }

    @Override
    public boolean m_7232_(int x, int z) {
        return true;
    }

    public LevelChunk m_6325_(int x, int z) {
        return (LevelChunk) m_6522_(x, z, ChunkStatus.f_62326_, true);
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    // ---- entities

    @Override
    public boolean m_7967_(Entity entity) {
        return addEntity(entity, false);
    }

    /**
     * Adds an entity unless one with its id or UUID is here already, or a listener of the join
     * event cancels it.
     */
    public boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity == null || entities.containsKey(entity.m_19879_())) return false;
        for (Entity e : entities.values()) if (e.m_20148_().equals(entity.m_20148_())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk))) return false;
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    /** Drops an entity from the level (it was removed, or it moved to another level). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_19879_(), entity)) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public Entity m_6815_(int id) {
        Entity e = entities.get(id);
        return e == null || e.m_213877_() ? null : e;
    }

    public Entity m_8791_(UUID id) {
        for (Entity e : entities.values()) if (!e.m_213877_() && e.m_20148_().equals(id)) return e;
        return null;
    }

    public Iterable<Entity> m_8583_() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.m_213877_()) out.add(e);
        return out;
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && (predicate == null || predicate.test(e))) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.m_213877_() || !e.m_20191_().m_82381_(box)) continue;
            T t = test.m_141992_(e);
            if (t != null && (predicate == null || predicate.test(t))) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> m_143280_(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.m_213877_()) continue;
            T t = test.m_141992_(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !p.m_213877_()) out.add(p);
        return out;
    }

    public List<? extends Player> players() {
        return m_6907_();
    }

    /** Runs every entity's tick, lets go of the removed ones, then ticks the block entities. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.m_213877_()) e.m_8119_();
        }
        for (Entity e : new ArrayList<>(entities.values())) if (e.m_213877_()) removeEntity(e);
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) chunk.tickBlockEntities();
    }

    public void m_7605_(Entity entity, byte event) {
    }

    // ---- scheduled ticks (kept by the chunks they fall in)

    private long tickOrder;

    @Override
    public void m_186464_(BlockPos pos, Block block, int delay, TickPriority priority) {
        m_46745_(pos).m_183531_().m_183393_(new ScheduledTick<>(block, pos.m_7949_(), gameTime + delay, priority, tickOrder++));
    }

    @Override
    public void m_186473_(BlockPos pos, Fluid fluid, int delay, TickPriority priority) {
        m_46745_(pos).m_183526_().m_183393_(new ScheduledTick<>(fluid, pos.m_7949_(), gameTime + delay, priority, tickOrder++));
    }

    /** Runs the block ticks that are due, then the fluid ticks, each through the server level's tickBlock and tickFluid. */
    public void tickBlocks() {
        if (!(this instanceof ServerLevel self)) return;
        List<ScheduledTick<Block>> due = new ArrayList<>();
        List<ScheduledTick<Fluid>> fluids = new ArrayList<>();
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            if (chunk.m_183531_().m_183574_() > 0) due.addAll(((LevelChunkTicks<Block>) chunk.m_183531_()).takeDue(gameTime));
            if (chunk.m_183526_().m_183574_() > 0) fluids.addAll(((LevelChunkTicks<Fluid>) chunk.m_183526_()).takeDue(gameTime));
        }
        due.sort(tickOrder());
        fluids.sort(tickOrder());
        for (ScheduledTick<Block> t : due) self.tickBlock(t.f_193377_(), t.f_193376_());
        for (ScheduledTick<Fluid> t : fluids) self.tickFluid(t.f_193377_(), t.f_193376_());
    }

    /** Due ticks run by their time, then priority, then the order they were scheduled in. */
    private static <T> java.util.Comparator<ScheduledTick<T>> tickOrder() {
        return java.util.Comparator.<ScheduledTick<T>>comparingLong(ScheduledTick::f_193378_)
                .thenComparingInt(t -> t.f_193379_().m_193445_())
                .thenComparingLong(ScheduledTick::f_193380_);
    }

    // ---- effects (client side; a plain level shows none)

    @Override
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, x, y, z, sound, source, volume, pitch);
    }

    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void m_5898_(Player except, int type, BlockPos pos, int data) {
    }
}
