// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Where each entity type may spawn naturally: a placement (on the ground, in water) and a rule.
 * The game's own rule is plain, by the type's category: monsters in the dark (light 7 or less, not
 * on peaceful), animals on grass in the light (9 or more), water mobs in water; the rules mods
 * register (SpawnPlacementRegisterEvent) go over it.
 */
public class SpawnPlacements {
    public enum Type {
        ON_GROUND, IN_WATER, NO_RESTRICTIONS, IN_LAVA
    }

    public interface SpawnPredicate<T extends Entity> {
        boolean m_217080_(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random);
    }

    private record Rule(Type placement, SpawnPredicate<Entity> predicate) {
    }

    private static final Map<EntityType<?>, Rule> RULES = new HashMap<>();

    /** The rules the mods registered, each over the type's rule so far as its operation says. */
    @SuppressWarnings("unchecked")
    public static void register(List<SpawnPlacementRegisterEvent.Entry> entries) {
        for (SpawnPlacementRegisterEvent.Entry entry : entries) {
            Rule old = rule(entry.type());
            SpawnPredicate<Entity> added = (SpawnPredicate<Entity>) entry.predicate();
            SpawnPredicate<Entity> now = switch (entry.operation()) {
                case AND -> (t, l, r, p, rnd) -> old.predicate().m_217080_(t, l, r, p, rnd) && added.m_217080_(t, l, r, p, rnd);
                case OR -> (t, l, r, p, rnd) -> old.predicate().m_217080_(t, l, r, p, rnd) || added.m_217080_(t, l, r, p, rnd);
                case REPLACE -> added;
            };
            RULES.put(entry.type(), new Rule(entry.placement() != null ? entry.placement() : old.placement(), now));
        }
    }

    private static Rule rule(EntityType<?> type) {
        return RULES.computeIfAbsent(type, t -> switch (t.m_20674_()) {
            case WATER_AMBIENT, WATER_CREATURE, UNDERGROUND_WATER_CREATURE, AXOLOTLS ->
                    new Rule(Type.IN_WATER, (e, level, reason, pos, random) -> level.m_6425_(pos).m_205070_(FluidTags.f_13131_));
            case MONSTER -> new Rule(Type.ON_GROUND, (e, level, reason, pos, random) -> level.m_46791_() != Difficulty.PEACEFUL
                    && level.m_45524_(pos, level.m_6018_().skyDarken()) <= 7);
            case CREATURE -> new Rule(Type.ON_GROUND, (e, level, reason, pos, random) -> level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50440_)
                    && level.m_45524_(pos, level.m_6018_().skyDarken()) >= 9);
            default -> new Rule(Type.NO_RESTRICTIONS, (e, level, reason, pos, random) -> true);
        });
    }

    /** Whether the type's placement holds at the position: solid ground under two free blocks, or water under a free block. */
    public static boolean isSpawnPositionOk(EntityType<?> type, Level level, BlockPos pos) {
        return switch (rule(type).placement()) {
            case ON_GROUND -> level.m_8055_(pos.m_7495_()).m_280296_() && !level.m_8055_(pos).m_280296_()
                    && !level.m_8055_(pos.m_7494_()).m_280296_() && level.m_6425_(pos).m_76178_();
            case IN_WATER -> level.m_6425_(pos).m_205070_(FluidTags.f_13131_) && !level.m_8055_(pos.m_7494_()).m_280296_();
            case IN_LAVA -> false;
            case NO_RESTRICTIONS -> true;
        };
    }

    /** checkSpawnRules: the type's rule at the position, then Forge's SpawnPlacementCheck (DENY or ALLOW overrides it). */
    @SuppressWarnings("unchecked")
    public static boolean checkSpawnRules(EntityType<?> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        boolean own = rule(type).predicate().m_217080_((EntityType<Entity>) type, level, reason, pos, random);
        MobSpawnEvent.SpawnPlacementCheck check = new MobSpawnEvent.SpawnPlacementCheck(type, level, reason, pos, random, own);
        MinecraftForge.EVENT_BUS.post(check);
        return check.getResult() == Event.Result.DEFAULT ? own : check.getResult() == Event.Result.ALLOW;
    }
}
