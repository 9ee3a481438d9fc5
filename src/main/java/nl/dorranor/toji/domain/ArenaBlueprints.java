/*
 * Reads a structure-template NBT file from the server's resources and checks its size and every
 * block entry. It then flattens the template into an int grid of palette indexes plus a map of
 * per-cell block-entity tags. get caches the result per id, so a file is read again only after
 * clear empties the cache. The returned Blueprint answers air and null for cells outside the box
 * or cells the template does not list.
 */
package nl.dorranor.toji.domain;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Structure-block templates are loaded once and kept as immutable block grids.
 */
final class ArenaBlueprints {
    /**
     * Keyed by template id. If read throws, computeIfAbsent stores nothing, so a later get for
     * that id tries the read again.
     */
    private static final Map<ResourceLocation, DomainArenas.Blueprint> CACHE = new HashMap<>();

    static DomainArenas.Blueprint get(MinecraftServer server, ResourceLocation id) {
        return CACHE.computeIfAbsent(id, key -> read(server, key));
    }

    static void clear() { CACHE.clear(); }

    private static DomainArenas.Blueprint read(MinecraftServer server, ResourceLocation id) {
        // Maps an id such as ns:arena/x to ns:structures/arena/x.nbt.
        ResourceLocation file = new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt");
        CompoundTag tag;
        try (InputStream in = server.m_177941_().m_215595_(file)) {
            tag = NbtIo.m_128939_(in);
        } catch (IOException error) {
            throw new IllegalStateException("Missing arena template " + file, error);
        }
        ListTag size = tag.m_128437_("size", Tag.TAG_INT);
        // The size list is ordered x, y, z. These limits are the same 3..96 wide and 2..96 tall
        // bounds that DomainLayout.box enforces.
        int sx = size.m_128763_(0), sy = size.m_128763_(1), sz = size.m_128763_(2);
        if (sx < 3 || sy < 2 || sz < 3 || sx > 96 || sy > 96 || sz > 96) {
            throw new IllegalStateException("Arena template " + file + " has size "
                    + sx + "x" + sy + "x" + sz);
        }

        ArrayList<BlockState> palette = new ArrayList<>();
        for (Tag raw : tag.m_128437_("palette", Tag.TAG_COMPOUND)) {
            palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), (CompoundTag) raw));
        }
        // A value of -1 marks cells with no block entry, and state reads those cells back as air.
        int[] cells = new int[sx * sy * sz];
        Arrays.fill(cells, -1);
        Map<Integer, CompoundTag> nbt = new HashMap<>();
        for (Tag raw : tag.m_128437_("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) raw;
            ListTag p = block.m_128437_("pos", Tag.TAG_INT);
            int x = p.m_128763_(0), y = p.m_128763_(1), z = p.m_128763_(2);
            int state = block.m_128451_("state");
            if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz
                    || state < 0 || state >= palette.size()) {
                throw new IllegalStateException("Arena template " + file
                        + " has a block outside its box");
            }
            // The flat index is laid out by y, then z, then x. For example, with sx=5 and sz=4,
            // the cell (2,1,3) gets index (1*4+3)*5+2 = 37.
            int index = (y * sz + z) * sx + x;
            cells[index] = state;
            // Only entries that carry an nbt compound get a map entry, and they use the same flat
            // index as cells.
            if (block.m_128425_("nbt", Tag.TAG_COMPOUND)) {
                nbt.put(index, block.m_128469_("nbt"));
            }
        }
        BlockState air = Blocks.f_50016_.m_49966_();
        return new DomainArenas.Blueprint() {
            private int index(int x, int y, int z) {
                return (y * sz + z) * sx + x;
            }

            @Override public int sizeX() { return sx; }
            @Override public int sizeY() { return sy; }
            @Override public int sizeZ() { return sz; }

            @Override
            public BlockState state(int x, int y, int z) {
                // Out-of-box coordinates return air rather than throwing, so callers may probe
                // past the edges.
                if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return air;
                int s = cells[index(x, y, z)];
                return s < 0 ? air : palette.get(s);
            }

            @Override
            public CompoundTag blockEntity(int x, int y, int z) {
                if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return null;
                CompoundTag t = nbt.get(index(x, y, z));
                return t == null ? null : t.m_6426_();
            }
        };
    }

    private ArenaBlueprints() { }
}
