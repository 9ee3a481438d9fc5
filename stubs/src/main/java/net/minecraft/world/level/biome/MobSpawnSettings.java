// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.biome;

import net.minecraft.world.entity.EntityType;

public class MobSpawnSettings {
    /** One kind of mob a biome spawns: its type, weight and group size. */
    public static class SpawnerData {
        public final EntityType<?> f_48404_;
        public final int weight;
        public final int f_48405_;
        public final int f_48406_;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            this.f_48404_ = type;
            this.weight = weight;
            this.f_48405_ = minCount;
            this.f_48406_ = maxCount;
        }
    }
}
