// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.raid;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public class Raids extends SavedData {
    private final Map<Integer, Raid> f_37951_ = new HashMap<>();
    private final ServerLevel f_37952_;
    private int f_37953_;

    public Raids(ServerLevel level) {
        this.f_37952_ = level;
        this.f_37953_ = 1;
    }

    public Raid m_37958_(int id) {
        return f_37951_.get(id);
    }

    /** Ticks every raid and drops the ones that stopped; a raid active before or after its tick has changed. */
    public void tick() {
        Iterator<Raid> it = f_37951_.values().iterator();
        while (it.hasNext()) {
            Raid raid = it.next();
            if (raid.m_37706_()) {
                it.remove();
                m_77762_();
            } else {
                boolean active = raid.m_37782_();
                raid.tick();
                if (active || raid.m_37782_()) m_77762_();
            }
        }
    }

    public Raid m_37963_(ServerPlayer player) {
        return createOrExtendRaid(player);
    }

    /** The raid around the player, extended, or a new one centred on the player. */
    public Raid createOrExtendRaid(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        Raid raid = m_37970_(pos, 9216);
        if (raid == null) {
            raid = new Raid(++f_37953_, f_37952_, pos);
            f_37951_.put(raid.m_37781_(), raid);
        }
        m_77762_();
        return raid;
    }

    /** The active raid whose centre is nearest pos within the squared distance. */
    public Raid m_37970_(BlockPos pos, int maxDistanceSq) {
        Raid nearest = null;
        double best = maxDistanceSq;
        for (Raid raid : f_37951_.values()) {
            double d = raid.m_37780_().m_123331_(pos);
            if (raid.m_37782_() && d < best) {
                nearest = raid;
                best = d;
            }
        }
        return nearest;
    }

    public static Raids load(ServerLevel level, CompoundTag tag) {
        Raids raids = new Raids(level);
        raids.f_37953_ = tag.m_128451_("NextAvailableID");
        ListTag list = tag.m_128437_("Raids", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Raid raid = new Raid(level, list.m_128728_(i));
            raids.f_37951_.put(raid.m_37781_(), raid);
        }
        return raids;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("NextAvailableID", f_37953_);
        ListTag list = new ListTag();
        for (Raid raid : f_37951_.values()) list.add(raid.save(new CompoundTag()));
        tag.m_128365_("Raids", list);
        return tag;
    }
}
