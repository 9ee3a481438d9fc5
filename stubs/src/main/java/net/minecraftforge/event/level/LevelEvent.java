// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.event.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class LevelEvent extends Event {
    private final LevelAccessor level;

    public LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) {
            super(level);
        }
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) {
            super(level);
        }
    }

    /** The mobs that may spawn at a position; listeners edit the list, cancelling spawns none. */
    @Cancelable
    public static class PotentialSpawns extends LevelEvent {
        private final MobCategory mobCategory;
        private final BlockPos pos;
        private final List<MobSpawnSettings.SpawnerData> list;
        private final List<MobSpawnSettings.SpawnerData> view;

        public PotentialSpawns(LevelAccessor level, MobCategory category, BlockPos pos,
                List<MobSpawnSettings.SpawnerData> oldList) {
            super(level);
            this.mobCategory = category;
            this.pos = pos;
            this.list = new ArrayList<>(oldList);
            this.view = Collections.unmodifiableList(list);
        }

        public MobCategory getMobCategory() {
            return mobCategory;
        }

        public BlockPos getPos() {
            return pos;
        }

        public List<MobSpawnSettings.SpawnerData> getSpawnerDataList() {
            return view;
        }

        public void addSpawnerData(MobSpawnSettings.SpawnerData data) {
            list.add(data);
        }

        public boolean removeSpawnerData(MobSpawnSettings.SpawnerData data) {
            return list.remove(data);
        }
    }
}
