/*
 * Queues every server chunk referencing one of two tojisurvival structures and handles one queued
 * job per server tick. A job finishes waystone block entities in the chunk, then fetches the
 * matching structure starts around the chunk's middle at height 64. If the chunk isn't loaded or
 * no starts are found, the job is requeued with tries raised by one, up to 40 retries. Otherwise
 * it plants gardens and clears vegetation above road cells, above outdoor path columns and inside
 * building boxes, touching only blocks of its own chunk.
 */
package nl.dorranor.toji.village;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Revisits loaded village chunks to finish waystones, plant gardens and clear vegetation off roads, paths and buildings. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class VillageChunkMaintenance {
    /**
     * tries counts requeues, so a chunk gets at most 41 attempts.
     */
    private record Job(ServerLevel world, ChunkPos pos, int tries) {}
    private static final Queue<Job> JOBS = new ConcurrentLinkedQueue<>();

    /**
     * Checks the chunk's structure reference keys against the same two ids that tick filters on.
     */
    @SubscribeEvent public static void loaded(ChunkEvent.Load e) { if (e.getLevel() instanceof ServerLevel w && e.getChunk().m_62769_().keySet().stream().anyMatch(s -> { ResourceLocation id = w.m_9598_().m_175515_(Registries.f_256944_).m_7981_(s); return id != null && id.m_135827_().equals("tojisurvival") && (id.m_135815_().equals("jujutsu_society") || id.m_135815_().equals("meidenlife_village")); })) JOBS.add(new Job(w, e.getChunk().m_7697_(), 0)); }
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return; Job job = JOBS.poll(); if (job == null) return;
        // A null chunk means it isn't loaded now, and the job waits in the queue instead.
        LevelChunk chunk = job.world.m_7726_().m_7131_(job.pos.f_45578_, job.pos.f_45579_); if (chunk == null) { if (job.tries < 40) JOBS.add(new Job(job.world, job.pos, job.tries + 1)); return; }
        // Iterates a copy since finishing a waystone may change the block entity map; every block
        // entity is renamed, but only one block type whose metadata is "toji_waystone" is
        // finished.
        for (BlockEntity be : List.copyOf(chunk.m_62954_().values())) { VillageWaystones.renameExisting(job.world, be.m_58899_()); if (be.m_58900_().m_60713_(Blocks.f_50677_) && be.m_187482_().m_128461_("metadata").equals("toji_waystone")) VillageWaystones.finish(job.world, be.m_58899_()); }
        List<StructureStart> starts = VillageStructureLookup.availableStarts(job.world, job.pos.m_151394_(64),
                s -> { ResourceLocation id = job.world.m_9598_().m_175515_(Registries.f_256944_).m_7981_(s); return id != null && id.m_135827_().equals("tojisurvival") && (id.m_135815_().equals("jujutsu_society") || id.m_135815_().equals("meidenlife_village")); });
        if (starts.isEmpty()) { if (job.tries < 40) JOBS.add(new Job(job.world, job.pos, job.tries + 1)); return; }
        VillageGarden.plant(job.world, job.pos, starts);
        for (StructureStart start : starts) for (StructurePiece piece : start.m_73602_()) {
            if (piece instanceof SocietyRoadPiece p) for (BlockPos ground : p.cells()) {
                // Cells outside this chunk are left for their own chunk's job; x = -1 shifts to
                // chunk -1.
                if (ground.m_123341_() >> 4 != job.pos.f_45578_ || ground.m_123343_() >> 4 != job.pos.f_45579_) continue;
                // Clears up to 64 blocks above each road cell, below the build height, removing
                // only nature that VillageNatureProtection forbids there; flag 2 is passed to
                // every block change.
                for (int y = 1; y <= 64 && ground.m_123342_() + y < job.world.m_151558_(); y++) { BlockPos at = ground.m_6630_(y); BlockState state = chunk.m_8055_(at); if (VillageNatureProtection.nature(state) && VillageNatureProtection.forbidden(job.world, at, state)) job.world.m_7731_(at, Blocks.f_50016_.m_49966_(), 2); }
            }
            if (piece instanceof SocietyBuildingPiece p) for (var path : p.outdoorPaths().entrySet()) {
                // Each key packs an x and z column, and its value is that path's ground height.
                int x = ChunkPos.m_45592_(path.getKey()), z = ChunkPos.m_45602_(path.getKey()); if (x >> 4 != job.pos.f_45578_ || z >> 4 != job.pos.f_45579_) continue;
                for (int y = path.getValue() + 1; y <= Math.min(path.getValue() + 64, job.world.m_151558_() - 1); y++) { BlockPos at = new BlockPos(x, y, z); if (VillageNatureProtection.nature(chunk.m_8055_(at))) job.world.m_7731_(at, Blocks.f_50016_.m_49966_(), 2); }
            }
            if (piece instanceof SocietyBuildingPiece) {
                BoundingBox box = piece.m_73547_();
                // Intersects the building box with this chunk in x and z, and scans from one above
                // the box bottom to one above its top for vines.
                for (int x = Math.max(box.m_162395_(), job.pos.m_45604_()); x <= Math.min(box.m_162399_(), job.pos.m_45608_()); x++)
                    for (int z = Math.max(box.m_162398_(), job.pos.m_45605_()); z <= Math.min(box.m_162401_(), job.pos.m_45609_()); z++)
                        for (int y = box.m_162396_() + 1; y <= Math.min(box.m_162400_() + 1, job.world.m_151558_() - 1); y++) {
                            BlockPos at = new BlockPos(x, y, z); if (VillageNatureProtection.vines(chunk.m_8055_(at))) job.world.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                        }
            }
        }
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { JOBS.clear(); VillageWaystones.reset(); }
    private VillageChunkMaintenance() {}
}
