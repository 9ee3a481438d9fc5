/*
 * Maps owner UUIDs to level keys with the path prefix prison_realm/ in the tojisurvival namespace,
 * and maps those keys back. get opens a personal realm level on demand. It returns a level already
 * open, or builds one from the shared Prison Realm dimension's LevelStem, with level data wrapped
 * in RealmLevelData. The new level is added to the server's world map, the server's world set is
 * marked changed, and a level load event is posted. At server start, restore opens each saved
 * owner's personal dimension the same way.
 */
package nl.dorranor.toji.realm;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.domain.mixin.RealmServerAccessor;

/** Materializes saved personal Prison Realm dimensions. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class RealmDimensions {
    private static final String PREFIX = "prison_realm/";
    /**
     * Every callback is empty, so chunk progress for realm levels is reported nowhere.
     */
    private static final ChunkProgressListener PROGRESS = new ChunkProgressListener() {
        public void m_7647_(ChunkPos pos) {}
        public void m_5511_(ChunkPos pos, @Nullable ChunkStatus status) {}
        public void m_9662_() {}
        public void m_7646_() {}
    };

    /**
     * For owner UUID u this gives tojisurvival:prison_realm/u.
     */
    public static ResourceKey<Level> key(UUID owner) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("tojisurvival", PREFIX + owner));
    }

    /**
     * Returns null when the namespace differs, the prefix is missing, or the rest fails UUID
     * parsing.
     */
    @Nullable public static UUID ownerId(ResourceKey<Level> key) {
        ResourceLocation id = key.m_135782_();
        if (!id.m_135827_().equals("tojisurvival") || !id.m_135815_().startsWith(PREFIX)) return null;
        try { return UUID.fromString(id.m_135815_().substring(PREFIX.length())); }
        catch (IllegalArgumentException invalid) { return null; }
    }

    /**
     * True for the shared realm dimension and for any key that ownerId decodes.
     */
    public static boolean isRealm(ResourceKey<Level> key) { return key.equals(PrisonRealm.DIMENSION) || ownerId(key) != null; }

    @Nullable public static ServerLevel get(MinecraftServer server, UUID ownerId) {
        // Fails fast off the server thread, because later steps change the server's level map.
        if (!server.m_18695_()) throw new IllegalStateException("Prison Realm dimensions must be opened on the server thread");
        PrisonRealmData.Owner owner = PrisonRealmData.get(server).owner(ownerId);
        if (owner == null) return null;
        ResourceKey<Level> key = owner.dimension();
        ServerLevel existing = server.m_129880_(key);
        // An open level is returned even for non-personal owners; a non-personal owner with no
        // open level gets null.
        if (existing != null || !owner.personalDimension) return existing;

        // The shared dimension's registered stem is the template for every personal realm; without
        // it nothing can be built.
        LevelStem template = server.m_206579_().m_175515_(Registries.f_256862_).m_7745_(PrisonRealm.DIMENSION.m_135782_());
        if (template == null) throw new IllegalStateException("Missing Prison Realm dimension template");
        ChunkGenerator generator = template.f_63976_();
        // Flat generators get their own settings copy per realm.
        if (generator instanceof FlatLevelSource flat) {
            FlatLevelGeneratorSettings settings = flat.m_64191_();
            generator = new FlatLevelSource(settings.m_254853_(settings.m_70401_(), settings.m_209810_(), settings.m_204921_()));
        }
        LevelStem stem = new LevelStem(template.f_63975_(), generator);
        RealmServerAccessor access = (RealmServerAccessor) server;
        WorldData worldData = server.m_129910_();
        // Time, weather and three game rules come from the owner; everything else comes from the
        // main world data.
        RealmLevelData levelData = new RealmLevelData(worldData, worldData.m_5996_(), owner);
        // Executor and storage come from the server through RealmServerAccessor.
        ServerLevel level = new ServerLevel(server, access.toji$realmExecutor(), access.toji$realmStorage(), levelData,
                key, stem, PROGRESS, worldData.m_7513_(), BiomeManager.m_47877_(worldData.m_246337_().m_245499_()),
                List.of(), false, null);
        // Once it is in the world map, the next call finds this level through the lookup above and
        // returns early.
        server.forgeGetWorldMap().put(key, level);
        server.markWorldsDirty();
        // Posted after registration, so load listeners can look the level up.
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    @SubscribeEvent
    public static void restore(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        // Iterates a snapshot of the owners, so changes to the owners collection during opening do
        // not disturb the loop.
        for (PrisonRealmData.Owner owner : List.copyOf(PrisonRealmData.get(server).owners()))
            if (owner.personalDimension) get(server, owner.id);
    }

    private RealmDimensions() {}
}
