/*
 * Decides whether a mob may spawn at a position inside a Society or Meidenlife Temple footprint,
 * and applies that decision from two Forge spawn events. Both handlers build a block position from
 * the event coordinates and call denied. denied tests the Meidenlife footprint first and otherwise
 * combines the Society allow list with a Society footprint test. Footprint tests resolve the
 * structure through the level's structure registry and hand off to VillageStructureLookup. The
 * class holds no mutable state.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.guild.GuildClerk;
import nl.dorranor.toji.raids.SmallCurse;

/**
 * The local spawn rules of the Jujutsu Society and the Meidenlife Temple. Outside
 * both, spawning is left alone; inside, only the listed mobs and spawn reasons may
 * appear.
 *
 * <p>Both the {@link MobSpawnEvent.PositionCheck} and the
 * {@link MobSpawnEvent.FinalizeSpawn} hooks apply the same rules.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SocietySpawnProtection {
    /**
     * Registry key of the tojisurvival:jujutsu_society structure, built once; the Meidenlife key
     * is instead built on each call from VillageTheme.
     */
    private static final ResourceKey<Structure> SOCIETY = ResourceKey.m_135785_(
        Registries.f_256944_,
        new ResourceLocation("tojisurvival", "jujutsu_society"));

    /** Whether {@code mob} may spawn for {@code reason} inside the Society. Naturally
     *  spawned fish other than tropical fish are always refused. */
    public static boolean allowed(Mob mob, MobSpawnType reason) {
        // The fish rule runs before the allow list, so a naturally spawning cod is refused even
        // though the later WaterAnimal clause would accept it; the same fish from a spawn egg
        // falls through to the list.
        if ((reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION)
                && mob instanceof AbstractFish && !(mob instanceof TropicalFish)) {
            return false;
        }
        // A mob passes by type alone (SmallCurse, GuildClerk, Animal, WaterAnimal,
        // JujutsuSorcerer), by type plus reason (raiders only from EVENT, vexes only from
        // MOB_SUMMONED), or by reason alone; a zombie spawning NATURAL gets false, the same zombie
        // from SPAWN_EGG gets true.
        return mob instanceof SmallCurse
            || (reason == MobSpawnType.EVENT && mob instanceof Raider)
            || (reason == MobSpawnType.MOB_SUMMONED && mob instanceof Vex)
            || mob instanceof GuildClerk
            || mob instanceof Animal
            || mob instanceof WaterAnimal
            || mob instanceof JujutsuSorcerer
            || reason == MobSpawnType.COMMAND || reason == MobSpawnType.SPAWN_EGG
            || reason == MobSpawnType.BREEDING || reason == MobSpawnType.CONVERSION;
    }

    /** Whether {@code pos} lies within the footprint of a placed Society. */
    public static boolean insideSociety(ServerLevelAccessor level, BlockPos pos) {
        return inside(level, pos, SOCIETY);
    }

    /** As {@link #insideSociety}, for the Meidenlife Temple. */
    public static boolean insideMeidenlife(ServerLevelAccessor level, BlockPos pos) {
        return inside(level, pos, ResourceKey.m_135785_(Registries.f_256944_, VillageTheme.MEIDENLIFE.structureId()));
    }

    private static boolean inside(ServerLevelAccessor level, BlockPos pos,
                                  ResourceKey<Structure> id) {
        ServerLevel at = level.m_6018_();
        // A key missing from the registry yields null, which the next line turns into "not inside"
        // rather than an error.
        Structure structure = at.m_9598_().m_175515_(Registries.f_256944_).m_6246_(id);
        return structure != null && VillageStructureLookup.insideFootprint(level, pos, structure);
    }

    /** Whether {@code mob} may spawn for {@code reason} inside the Meidenlife Temple. */
    public static boolean allowedMeidenlife(Mob mob, MobSpawnType reason) {
        // Unlike allowed, there is no separate natural-fish rule and no blanket Animal or
        // WaterAnimal clause: TropicalFish is the only fish type listed, and any mob
        // CursedCompanions.isCursed accepts passes for every reason.
        return mob instanceof SmallCurse
            || (reason == MobSpawnType.EVENT && mob instanceof Raider)
            || (reason == MobSpawnType.MOB_SUMMONED && mob instanceof Vex)
            || mob instanceof GuildClerk
            || mob instanceof Horserer || mob instanceof MeidenlifeSorcerer || mob instanceof MeidenlifeEnforcer
            || mob instanceof TropicalFish
            || mob instanceof Lizzy
            || CursedCompanions.isCursed(mob)
            || mob instanceof SorcererHorse
            || reason == MobSpawnType.COMMAND || reason == MobSpawnType.SPAWN_EGG
            || reason == MobSpawnType.BREEDING || reason == MobSpawnType.CONVERSION;
    }

    private static boolean denied(Mob mob, MobSpawnType reason,
                                  ServerLevelAccessor level, BlockPos at) {
        // Meidenlife takes precedence, so a position inside both footprints is judged only by
        // allowedMeidenlife.
        if (insideMeidenlife(level, at)) return !allowedMeidenlife(mob, reason);
        // The cheap allow check runs first, so allowed mobs skip the registry and footprint
        // lookup; outside both structures nothing is denied.
        return !allowed(mob, reason) && insideSociety(level, at);
    }

    /**
     * Registered at LOWEST priority so it runs after higher-priority listeners and can overwrite a
     * result they set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void position(MobSpawnEvent.PositionCheck event) {
        if (denied(event.getEntity(), event.getSpawnType(), event.getLevel(),
                BlockPos.m_274561_(event.getX(), event.getY(), event.getZ()))) {
            // Only DENY is ever set; an allowed spawn leaves whatever result other listeners
            // chose.
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (denied(event.getEntity(), event.getSpawnType(), event.getLevel(),
                BlockPos.m_274561_(event.getX(), event.getY(), event.getZ()))) {
            // The same rule is applied again at the finalize stage, where refusal cancels the
            // spawn instead of setting a result.
            event.setSpawnCancelled(true);
        }
    }

    /**
     * Not instantiable; all members are static.
     */
    private SocietySpawnProtection() {}
}
