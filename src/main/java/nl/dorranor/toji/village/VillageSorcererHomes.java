/*
 * Keeps a saved list of village homes, each with a sorcerer budget of 1 or 2 and a count of
 * sorcerers already spawned for it. home finds or creates the entry for a position, spawned raises
 * its count, and m_7176_ and load write and read the same Homes list.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved village homes with their sorcerer spawn budgets. */
public final class VillageSorcererHomes extends SavedData {
    public static final String ID = "tojisurvival_village_guards";
    public static final class Home { public final BlockPos pos; public final int budget; public int spawned; Home(BlockPos p,int b,int s){pos=p;budget=b;spawned=s;} }
    private final List<Home> homes = new ArrayList<>();
    public Home home(BlockPos pos) {
        // Matching ignores height and returns the first home within 128 blocks horizontally, since
        // 128² = 16384. A home at x 0, z 0 and a query at x 100, z -80 gives 16400, so a new home
        // is made.
        for (Home h : homes) if (Math.pow(h.pos.m_123341_()-pos.m_123341_(),2)+Math.pow(h.pos.m_123343_()-pos.m_123343_(),2) < 16384) return h;
        // Budget is 2 when the packed position, XORed with itself shifted right 21 bits, is
        // divisible by 4, and 1 otherwise.
        Home h = new Home(pos.m_7949_(), Math.floorMod(pos.m_121878_()^(pos.m_121878_()>>>21), 4)==0 ? 2 : 1, 0); homes.add(h); m_77762_(); return h;
    }
    public void spawned(Home h){ h.spawned++; m_77762_(); }
    /**
     * Loaded values are clamped to budget 1..2 and spawned ≥ 0.
     */
    public static VillageSorcererHomes load(CompoundTag tag){VillageSorcererHomes data=new VillageSorcererHomes(); for(Tag entry:tag.m_128437_("Homes",Tag.TAG_COMPOUND)){CompoundTag c=(CompoundTag)entry;data.homes.add(new Home(BlockPos.m_122022_(c.m_128454_("Pos")),Math.max(1,Math.min(2,c.m_128451_("Budget"))),Math.max(0,c.m_128451_("Spawned"))));}return data;}
    @Override public CompoundTag m_7176_(CompoundTag tag){ListTag list=new ListTag();for(Home h:homes){CompoundTag c=new CompoundTag();c.m_128356_("Pos",h.pos.m_121878_());c.m_128405_("Budget",h.budget);c.m_128405_("Spawned",h.spawned);list.add(c);}tag.m_128365_("Homes",list);return tag;}
}
