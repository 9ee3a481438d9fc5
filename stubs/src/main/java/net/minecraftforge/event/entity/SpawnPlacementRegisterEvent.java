// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.event.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event collecting spawn placement rules per entity type. */
public class SpawnPlacementRegisterEvent extends Event {
    public enum Operation { AND, OR, REPLACE }

    public record Entry(EntityType<?> type, SpawnPlacements.Type placement, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<?> predicate, Operation operation) {
    }

    private final List<Entry> entries = new ArrayList<>();

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacements.Type placement, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        entries.add(new Entry(type, placement, heightmap, predicate, operation));
    }

    /** Changes only the predicate of the type's existing rule. */
    public <T extends Entity> void register(EntityType<T> type, SpawnPlacements.SpawnPredicate<T> predicate,
            Operation operation) {
        entries.add(new Entry(type, null, null, predicate, operation));
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
