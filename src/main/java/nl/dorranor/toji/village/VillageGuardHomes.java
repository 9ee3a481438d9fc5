/*
 * Keeps a per-world list of guard homes, each with a position, a budget of 1 or 2 guards and a
 * count of guards spawned. home finds or creates the home for a resident, and spawned raises its
 * count; both mark the data as needing a save. load and m_7176_ convert the list to and from a
 * Homes list tag.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

public final class VillageGuardHomes extends SavedData {
    public static final String ID = "tojisurvival_village_guards";

    public static final class Home {
        public final BlockPos pos;
        public final int budget;
        /**
         * The spawner stops placing guards once spawned reaches budget.
         */
        public int spawned;

        Home(BlockPos pos, int budget, int spawned) {
            this.pos = pos;
            this.budget = budget;
            this.spawned = spawned;
        }
    }

    private final List<Home> homes = new ArrayList<>();

    public Home home(BlockPos pos) {
        // Residents within 128 blocks horizontally share one home
        for (Home candidate : homes) {
            // Vertical distance is ignored. The first match in list order wins, so where homes
            // overlap the older one is used.
            if (Math.pow(candidate.pos.m_123341_() - pos.m_123341_(), 2) + Math.pow(candidate.pos.m_123343_() - pos.m_123343_(), 2)
                    < 128 * 128) return candidate;
        }
        // Roughly one in four homes gets a budget of two guards, derived from the position
        Home created = new Home(pos.m_7949_(), Math.floorMod(pos.m_121878_() ^ (pos.m_121878_() >>> 21), 4) == 0 ? 2 : 1, 0);
        homes.add(created);
        m_77762_();
        return created;
    }

    public void spawned(Home home) {
        home.spawned++;
        m_77762_();
    }

    public static VillageGuardHomes load(CompoundTag tag) {
        VillageGuardHomes data = new VillageGuardHomes();
        for (Tag entry : tag.m_128437_("Homes", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) entry;
            // Stored values are clamped to a budget of 1 to 2 and a spawned count of at least 0. A
            // missing Budget reads as 0 and becomes 1.
            data.homes.add(new Home(BlockPos.m_122022_(c.m_128454_("Pos")), Math.max(1, Math.min(2, c.m_128451_("Budget"))),
                    Math.max(0, c.m_128451_("Spawned"))));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Home home : homes) {
            CompoundTag c = new CompoundTag();
            c.m_128356_("Pos", home.pos.m_121878_());
            c.m_128405_("Budget", home.budget);
            c.m_128405_("Spawned", home.spawned);
            list.add(c);
        }
        tag.m_128365_("Homes", list);
        return tag;
    }
}
