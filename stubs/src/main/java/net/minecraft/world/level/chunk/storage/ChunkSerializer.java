// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * A chunk as saved on disk: xPos/zPos, how far it was generated, the blocks set in it (a palette of states and, per block,
 * its position and palette index), its block entities, and its structure starts and references.
 */
public class ChunkSerializer {
    /** Restores a chunk read from disk: its blocks, block entities and structures, not yet in the level. */
    public static ProtoChunk read(ServerLevel level, PoiManager poiManager, ChunkPos pos, CompoundTag tag) {
        ProtoChunk chunk = new ProtoChunk(pos, level);
        chunk.setStatus(ChunkStatus.byName(tag.m_128461_("Status").replace("minecraft:", "")));
        CompoundTag states = tag.m_128469_("block_states");
        List<BlockState> palette = new ArrayList<>();
        for (Tag state : states.m_128437_("palette", Tag.TAG_COMPOUND)) {
            palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), (CompoundTag) state));
        }
        // Blocks are read back from parallel positions and data arrays, unlike Minecraft, which
        // reads a paletted container per section; a palette index that is out of range is skipped
        // here, and extra entries in the longer array are ignored.
        long[] at = states.m_128467_("positions");
        int[] index = states.m_128465_("data");
        for (int i = 0; i < Math.min(at.length, index.length); i++) {
            if (index[i] >= 0 && index[i] < palette.size()) chunk.m_6978_(BlockPos.m_122022_(at[i]), palette.get(index[i]), false);
        }
        for (Tag be : tag.m_128437_("block_entities", Tag.TAG_COMPOUND)) chunk.setBlockEntityNbt((CompoundTag) be);
        CompoundTag structures = tag.m_128469_("structures");
        StructurePieceSerializationContext context = new StructurePieceSerializationContext(level.m_9598_(), level.m_215082_());
        Registry<Structure> registry = Registry.of(Registries.f_256944_);
        CompoundTag starts = structures.m_128469_("starts");
        for (String id : starts.m_128431_()) {
            StructureStart start = StructureStart.m_226857_(context, starts.m_128469_(id), level.m_7328_());
            if (start != null) chunk.m_213792_(start.m_226861_(), start);
        }
        CompoundTag references = structures.m_128469_("References");
        for (String id : references.m_128431_()) {
            Structure structure = registry.m_7745_(ResourceLocation.m_135820_(id));
            if (structure == null) continue;
            for (long ref : references.m_128467_(id)) chunk.m_213843_(structure, ref);
        }
        return chunk;
    }

    /** write: the chunk's tag, from what its level holds in it. */
    public static CompoundTag m_63454_(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("xPos", pos.f_45578_);
        tag.m_128405_("zPos", pos.f_45579_);
        tag.m_128359_("Status", "minecraft:" + chunk.m_6415_());
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        // This stub saves only the blocks its level records as changed in this chunk, as one flat
        // list of packed positions with palette indices under block_states, unlike Minecraft,
        // which saves the full palette and data of every section of the chunk under sections.
        Map<BlockPos, BlockState> blocks = level.changedBlocks().getOrDefault(pos, Map.of());
        long[] at = new long[blocks.size()];
        int[] index = new int[blocks.size()];
        int i = 0;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            at[i] = e.getKey().m_121878_();
            index[i++] = palette.computeIfAbsent(e.getValue(), s -> palette.size());
        }
        CompoundTag states = new CompoundTag();
        ListTag paletteTag = new ListTag();
        palette.keySet().forEach(state -> paletteTag.add(NbtUtils.m_129202_(state)));
        states.m_128365_("palette", paletteTag);
        states.m_128388_("positions", at);
        states.m_128385_("data", index);
        tag.m_128365_("block_states", states);
        ListTag blockEntities = new ListTag();
        for (BlockEntity be : level.blockEntitiesIn(pos.f_45578_, pos.f_45579_).values()) blockEntities.add(be.m_187480_());
        tag.m_128365_("block_entities", blockEntities);
        StructurePieceSerializationContext context = new StructurePieceSerializationContext(level.m_9598_(), level.m_215082_());
        Registry<Structure> registry = Registry.of(Registries.f_256944_);
        CompoundTag starts = new CompoundTag();
        chunk.m_6633_().forEach((structure, start) -> {
            ResourceLocation id = registry.m_7981_(structure);
            if (id != null && start.m_73603_()) starts.m_128365_(id.toString(), start.m_192660_(context, pos));
        });
        CompoundTag references = new CompoundTag();
        chunk.m_62769_().forEach((structure, refs) -> {
            ResourceLocation id = registry.m_7981_(structure);
            if (id != null) references.m_128388_(id.toString(), refs.toLongArray());
        });
        CompoundTag structures = new CompoundTag();
        structures.m_128365_("starts", starts);
        structures.m_128365_("References", references);
        tag.m_128365_("structures", structures);
        return tag;
    }
}
