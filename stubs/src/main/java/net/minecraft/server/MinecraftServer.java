// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

/** The server: its levels by dimension, its players, its world folder, data and tick count. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final Executor executor;
    private final WorldData worldData;
    private final RegistryAccess registries;
    private final ResourceManager resources;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final PlayerList playerList;
    private final StructureTemplateManager structureTemplates;
    private final Thread serverThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private float averageTickTime;
    /** pvp=true, as in a default server.properties. */
    private final boolean pvp = true;

    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, WorldData worldData,
                           RegistryAccess registries, ResourceManager resources) {
        this.storageSource = storageSource;
        this.worldData = worldData;
        this.registries = registries;
        this.resources = resources;
        this.serverThread = Thread.currentThread();
        this.executor = this::execute;
        this.playerList = new PlayerList(this);
        this.structureTemplates = new StructureTemplateManager(this::readStructure);
        advancements.reloadFrom(resources);
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel overworld() {
        return m_129783_();
    }

    /** getLevel: null for a dimension that is not loaded. */
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return m_129880_(key);
    }

    /** getAllLevels: a copy, so a level opened while they are walked does not disturb the walk. */
    public Iterable<ServerLevel> m_129785_() {
        return List.copyOf(levels.values());
    }

    public Iterable<ServerLevel> getAllLevels() {
        return m_129785_();
    }

    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return levels;
    }

    /** getAllLevels copies the map on each call, so there is no cached list to refresh. */
    public void markWorldsDirty() {
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    public PlayerList getPlayerList() {
        return m_6846_();
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    public int getTickCount() {
        return m_129921_();
    }

    /** getAverageTickTime, in milliseconds */
    public float m_129903_() {
        return averageTickTime;
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** registryAccess */
    public RegistryAccess m_206579_() {
        return registries;
    }

    /** getWorldData */
    public WorldData m_129910_() {
        return worldData;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    /** getResourceManager */
    public ResourceManager m_177941_() {
        return resources;
    }

    /** getStructureManager: the structure templates. */
    public StructureTemplateManager getStructureManager() {
        return structureTemplates;
    }

    /** A structure template ns:path is read from data/ns/structures/path.nbt; null when there is none. */
    private CompoundTag readStructure(ResourceLocation id) {
        Optional<Resource> found = resources.getResource(
                new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt"));
        if (found.isEmpty()) return null;
        try (InputStream in = found.get().open()) {
            return NbtIo.m_128939_(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    /** isPvpAllowed */
    public boolean m_129799_() {
        return pvp;
    }

    public boolean isPvpAllowed() {
        return m_129799_();
    }

    /**
     * tickServer: one server tick over every level, with Forge's server and level tick events around;
     * every 20 ticks each player is sent the time of its level.
     */
    public void tickServer(BooleanSupplier haveTime) {
        long start = System.nanoTime();
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (tickCount % 20 == 0) playerList.m_11314_().forEach(playerList::sendTime);
        for (ServerLevel level : m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
            level.tick(haveTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
        float took = (System.nanoTime() - start) / 1_000_000F;
        averageTickTime = averageTickTime * 0.8F + took * 0.2F;
    }

    /** execute: runs the task on the server thread at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * saveAllChunks: writes every level (chunks, entities, saved data) and the players, then
     * level.dat with the world's data and Forge's registry snapshot.
     */
    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : m_129785_()) level.m_8643_(null, flush, false);
        playerList.m_11302_();
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        if (worldData instanceof net.minecraft.world.level.storage.PrimaryLevelData data) root.m_128365_("Data", data.createTag());
        net.minecraft.nbt.CompoundTag fml = new net.minecraft.nbt.CompoundTag();
        fml.m_128365_("Registries", net.minecraftforge.registries.ForgeRegistry.snapshot());
        root.m_128365_("fml", fml);
        storageSource.saveDataTag(root);
        return true;
    }
}
