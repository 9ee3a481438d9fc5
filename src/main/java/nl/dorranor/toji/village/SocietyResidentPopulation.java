/*
 * Every 80 server ticks, finds Jujutsu Society starts in loaded chunks around each eligible player
 * and places sorcerers beside the beds inside them. The tick handler finds the starts, and
 * populate scans the union of a start's piece boxes for beds, passing each one to trySpawn. The
 * Populated saved data records each start's chunk key, so a village is filled only once per level.
 * The first successful spawn in a village is the head sorcerer, and later spawns are ordinary
 * sorcerers.
 */
package nl.dorranor.toji.village;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import nl.dorranor.toji.TojiContent;

/** Spawns sorcerer residents at the beds of loaded Society structures near players. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SocietyResidentPopulation {
    public static final ResourceLocation STRUCTURE_ID = new ResourceLocation("tojisurvival", "jujutsu_society");
    /**
     * Checked against the overworld game time, so a scan runs when that time is a multiple of 80,
     * for example at 160 but not at 170.
     */
    private static final long SCAN_INTERVAL = 80L;

    private SocietyResidentPopulation() {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129783_().m_46467_() % SCAN_INTERVAL != 0) return;
        Structure structure = server.m_129783_().m_9598_().m_175515_(Registries.f_256944_)
                .m_7745_(STRUCTURE_ID);
        if (structure == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_().m_46472_() != Level.f_46428_ || player.m_5833_()) continue;
            ServerLevel level = (ServerLevel) player.m_9236_();
            ChunkPos center = player.m_146902_();
            // Covers a 17 by 17 chunk square centred on the player. The final false argument
            // fetches a chunk without loading it, and only a full LevelChunk is inspected, so
            // unloaded or partly generated chunks are skipped.
            for (int dx = -8; dx <= 8; dx++) {
                for (int dz = -8; dz <= 8; dz++) {
                    ChunkAccess chunk = level.m_7726_().m_7587_(center.f_45578_ + dx, center.f_45579_ + dz,
                            ChunkStatus.f_62326_, false);
                    if (chunk instanceof LevelChunk loaded) {
                        for (StructureStart start : loaded.m_6633_().values())
                            if (start.m_226861_() == structure) populate(level, start);
                    }
                }
            }
        }
    }

    private static void populate(ServerLevel level, StructureStart start) {
        // Starts that contain any SocietyBuildingPiece are left alone. Only starts without such
        // pieces are populated by this scan.
        if (start.m_73602_().stream().anyMatch(SocietyBuildingPiece.class::isInstance)) return;
        // The start's chunk position, packed into a long, is the persistence key. It is stored in
        // per-level saved data under the same name as Populated.ID.
        long key = start.m_163625_().m_45588_();
        Populated data = level.m_8895_().m_164861_(
                Populated::load, Populated::new, "tojisurvival_society_villages");
        if (data.isPopulated(key)) return;
        // Builds the union of all piece boxes. The first box is copied into a new BoundingBox,
        // which each later piece's box then grows.
        BoundingBox bounds = null;
        for (StructurePiece piece : start.m_73602_()) {
            BoundingBox box = piece.m_73547_();
            bounds = bounds == null ? new BoundingBox(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                    box.m_162399_(), box.m_162400_(), box.m_162401_()) : bounds.m_162386_(box);
        }
        boolean leader = true;
        boolean found = false;
        if (bounds != null) {
            int minY = Math.max(level.m_141937_(), bounds.m_162396_());
            // The y range is clamped to the level's height limits and reaches one block above the
            // union's top. A union spanning 60 to 75 is scanned from y 60 through 76.
            int maxY = Math.min(level.m_151558_(), bounds.m_162400_() + 1);
            for (int x = bounds.m_162395_(); x <= bounds.m_162399_(); x++) {
                for (int z = bounds.m_162398_(); z <= bounds.m_162401_(); z++) {
                    // Skip columns outside loaded chunks.
                    if (!level.m_46805_(new BlockPos(x, 0, z))) continue;
                    for (int y = minY; y <= maxY; y++) {
                        BlockPos bed = new BlockPos(x, y, z);
                        if (!SorcererBeds.exists(level, bed)) continue;
                        // found is set for every bed, even when its spawn fails. leader passes to
                        // the next bed only after a spawn succeeds.
                        found = true;
                        if (trySpawn(level, bed, leader)) leader = false;
                    }
                }
            }
        }
        // A start is marked only if at least one bed was seen. A start whose beds all sit in
        // unloaded columns is tried again on a later scan.
        if (found) data.mark(key);
    }

    /**
     * Tries the eight neighbours of the bed at bed height, skipping the bed's own cell. A spot
     * needs a loaded chunk, a block below it that passes m_280296_, and an empty fluid state. The
     * one sorcerer created is moved to each candidate until m_45786_ accepts it there. It is then
     * finalized as a STRUCTURE spawn, given the bed as both bed and village home, and added, and
     * the result of adding is returned. A null sorcerer or no usable spot returns false.
     */
    private static boolean trySpawn(ServerLevel level, BlockPos bed, boolean leader) {
        var type = leader ? TojiContent.SORCERER_HEAD.get() : TojiContent.JUJUTSU_SORCERER.get();
        JujutsuSorcerer sorcerer = type.m_20615_(level);
        if (sorcerer == null) return false;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dz == 0) continue;
            BlockPos spot = bed.m_7918_(dx, 0, dz);
            if (!level.m_46805_(spot) || !level.m_8055_(spot.m_7495_()).m_280296_()
                    || !level.m_6425_(spot).m_76178_()) continue;
            sorcerer.m_7678_(spot.m_123341_() + .5, spot.m_123342_(), spot.m_123343_() + .5, 0.0F, 0.0F);
            if (!level.m_45786_(sorcerer)) continue;
            sorcerer.m_6518_(level, level.m_6436_(spot), MobSpawnType.STRUCTURE, null, null);
            sorcerer.assignBed(bed);
            sorcerer.villageHome(bed);
            return level.m_7967_(sorcerer);
        }
        return false;
    }

    public static final class Populated extends SavedData {
        public static final String ID = "tojisurvival_society_villages";
        /**
         * Keys of starts already populated. mark flags the data dirty only when a key is new, so
         * repeated marks cause no extra save.
         */
        private final Set<Long> starts = new HashSet<>();
        public boolean isPopulated(long key) { return starts.contains(key); }
        public void mark(long key) { if (starts.add(key)) m_77762_(); }
        public static Populated load(CompoundTag tag) {
            Populated data = new Populated();
            for (long start : tag.m_128467_("Starts")) data.starts.add(start);
            return data;
        }
        /**
         * Writes the keys as a long array under Starts, the same tag that load reads back. Set
         * order is not preserved.
         */
        @Override public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128388_("Starts", starts.stream().mapToLong(Long::longValue).toArray()); return tag;
        }
    }
}
