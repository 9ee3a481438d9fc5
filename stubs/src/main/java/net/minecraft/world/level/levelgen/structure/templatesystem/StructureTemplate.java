// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** A saved box of blocks (with their block entity data) that can be placed turned about a pivot. */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    public Vec3i m_163801_() {
        return size;
    }

    /** A position inside the template, turned as the settings say about their pivot. */
    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos local) {
        BlockPos pivot = settings.m_74407_();
        return local.m_121996_(pivot).m_7954_(settings.m_74404_()).m_121955_(pivot);
    }

    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos a = m_74563_(settings, new BlockPos(0, 0, 0));
        BlockPos b = m_74563_(settings, new BlockPos(Math.max(0, size.m_123341_() - 1), Math.max(0, size.m_123342_() - 1),
                Math.max(0, size.m_123343_() - 1)));
        return BoundingBox.m_162375_(a.m_121955_(pos), b.m_121955_(pos));
    }

    /** The template's blocks of one kind, at their placed positions. */
    public List<StructureBlockInfo> m_74603_(BlockPos pos, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.f_74676_().m_60713_(block)) {
                out.add(new StructureBlockInfo(m_74563_(settings, info.f_74675_()).m_121955_(pos), info.f_74676_(), info.f_74677_()));
            }
        }
        return out;
    }

    /**
     * Places the blocks (inside the settings' box when one is set) after the processors had their
     * say, and loads the block entity data into the block entities that come with them.
     */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        BoundingBox box = settings.m_74409_();
        for (StructureBlockInfo original : blocks) {
            BlockPos at = m_74563_(settings, original.f_74675_()).m_121955_(pos);
            StructureBlockInfo info = new StructureBlockInfo(at, original.f_74676_().m_60717_(settings.m_74404_()), original.f_74677_());
            for (StructureProcessor p : settings.m_74411_()) {
                if (info == null) break;
                info = p.m_7382_(level, pos, pivot, original, info, settings);
            }
            if (info == null || box != null && !box.m_71051_(info.f_74675_())) continue;
            level.m_7731_(info.f_74675_(), info.f_74676_(), flags);
            if (info.f_74677_() != null) {
                BlockEntity be = level.m_7702_(info.f_74675_());
                if (be != null) {
                    CompoundTag data = info.f_74677_().m_6426_();
                    data.m_128405_("x", info.f_74675_().m_123341_());
                    data.m_128405_("y", info.f_74675_().m_123342_());
                    data.m_128405_("z", info.f_74675_().m_123343_());
                    be.m_142466_(data);
                }
            }
        }
        return true;
    }

    /** Writes the template in the saved-structure layout: size, palette, blocks. */
    public CompoundTag m_74618_(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int index = palette.indexOf(info.f_74676_());
            if (index < 0) {
                palette.add(info.f_74676_());
                index = palette.size() - 1;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128385_("pos", ints(info.f_74675_().m_123341_(), info.f_74675_().m_123342_(), info.f_74675_().m_123343_()));
            entry.m_128405_("state", index);
            if (info.f_74677_() != null) entry.m_128365_("nbt", info.f_74677_());
            blockList.add(entry);
        }
        ListTag paletteList = new ListTag();
        for (BlockState state : palette) paletteList.add(NbtUtils.m_129202_(state));
        tag.m_128385_("size", ints(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        tag.m_128365_("palette", paletteList);
        tag.m_128365_("blocks", blockList);
        tag.m_128365_("entities", new ListTag());
        return tag;
    }

    /** Reads a template from the saved-structure layout. */
    public void m_74638_(CompoundTag tag) {
        blocks.clear();
        int[] s = triple(tag, "size");
        size = new Vec3i(s[0], s[1], s[2]);
        ListTag paletteList = tag.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteList.size(); i++) {
            palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), paletteList.m_128728_(i)));
        }
        ListTag blockList = tag.m_128437_("blocks", 10);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag entry = blockList.m_128728_(i);
            int[] p = triple(entry, "pos");
            int state = entry.m_128451_("state");
            if (state < 0 || state >= palette.size()) continue;
            blocks.add(new StructureBlockInfo(new BlockPos(p[0], p[1], p[2]), palette.get(state),
                    entry.m_128441_("nbt") ? entry.m_128469_("nbt") : null));
        }
    }

    private static int[] ints(int... values) {
        return values;
    }

    /** Three ints saved either as an int array or as a list of ints. */
    private static int[] triple(CompoundTag tag, String key) {
        int[] array = tag.m_128465_(key);
        if (array.length == 3) return array;
        ListTag list = tag.m_128437_(key, 3);
        return list.size() == 3 ? new int[]{list.m_128763_(0), list.m_128763_(1), list.m_128763_(2)} : new int[]{0, 0, 0};
    }

    /** One block of a template: where, what, and its block entity data (or null). */
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {
    }
}
