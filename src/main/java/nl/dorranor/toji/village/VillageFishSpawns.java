/*
 * Limits water-ambient spawning inside society and Meidenlife areas to one fish type, and lets
 * that type be placed there. candidates, on the game event bus, strips every other water-ambient
 * entry from the spawn candidates at village positions and adds the fish entry if none is left.
 * Placements, on the mod bus, registers an extra placement rule for the fish. village is the area
 * test both paths share.
 */
package nl.dorranor.toji.village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class VillageFishSpawns {
    public static boolean village(ServerLevelAccessor world, BlockPos pos) {
        return SocietySpawnProtection.insideSociety(world, pos) || SocietySpawnProtection.insideMeidenlife(world, pos);
    }

    @SubscribeEvent
    public static void candidates(LevelEvent.PotentialSpawns e) {
        // Other categories, non-server levels and positions outside both areas keep their normal
        // candidates.
        if (e.getMobCategory() != MobCategory.WATER_AMBIENT
            || !(e.getLevel() instanceof ServerLevelAccessor world) || !village(world, e.getPos())) {
            return;
        }
        // Inside villages only this one fish type may spawn
        for (MobSpawnSettings.SpawnerData spawn : List.copyOf(e.getSpawnerDataList())) {
            if (spawn.f_48404_ != EntityType.f_20489_) {
                e.removeSpawnerData(spawn);
            }
        }
        if (e.getSpawnerDataList().stream().noneMatch(s -> s.f_48404_ == EntityType.f_20489_)) {
            // Weight 15, groups of 2 to 4.
            e.addSpawnerData(new MobSpawnSettings.SpawnerData(EntityType.f_20489_, 15, 2, 4));
        }
    }

    @Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Placements {
        @SubscribeEvent
        public static void register(SpawnPlacementRegisterEvent e) {
            // OR adds this rule beside the existing placement rules, so the fish may also spawn
            // wherever those already allow. Here it needs a natural or chunk-generation spawn, the
            // fluid tag at the position and the block below, and a village position.
            e.register(EntityType.f_20489_, (type, world, reason, pos, random) -> (reason == MobSpawnType.NATURAL
                    || reason == MobSpawnType.CHUNK_GENERATION)
                && world.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                && world.m_6425_(pos.m_7495_()).m_205070_(FluidTags.f_13131_)
                && village(world, pos), SpawnPlacementRegisterEvent.Operation.OR);
        }
    }

    private VillageFishSpawns() {
    }
}
