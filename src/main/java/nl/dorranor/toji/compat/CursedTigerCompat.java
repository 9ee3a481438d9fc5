/*
 * Summons an Alex's Mobs tiger as a cursed companion of a Lizzy owner and keeps it under server
 * control. summon() searches a 5×5 area around the owner for a free spot, spawns the tiger, links
 * it through CursedCompanions and records the spawn tick. configure() strips its target goals and
 * some movement goals and adds an owner-follow goal. The living-tick handler removes tigers whose
 * SocietyCompanions link is no longer current, copies the owner's target, and plays a 30-tick
 * spawn effect. CONFIGURED makes configuration happen once per tiger object.
 */
package nl.dorranor.toji.compat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.village.CursedCompanions;
import nl.dorranor.toji.village.Lizzy;
import nl.dorranor.toji.village.SocietyCompanions;
import nl.dorranor.toji.village.SorcererHead;

/** Steers Alex's Mobs tigers through ordinary server-owned vanilla goals and state. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class CursedTigerCompat {
    /**
     * Weak-keyed set of tigers that are already configured. A tiger loaded again is a new object,
     * so tick() configures it again.
     */
    private static final Set<Mob> CONFIGURED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Requires both the alexsmobs mod and its tiger entity id.
     */
    public static boolean available() {
        return ModList.get().isLoaded("alexsmobs")
                && ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation("alexsmobs", "tiger"));
    }

    /**
     * Returns null when the mod is unavailable, when not on the server, when no cell in the grid
     * works, or when spawning fails.
     */
    public static LivingEntity summon(Lizzy owner) {
        if (!available() || !(owner.m_9236_() instanceof ServerLevel world)) return null;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("alexsmobs", "tiger"));
        if (type == null) return null;
        for (int i = 0; i < 25; i++) {
            // i runs from 0 to 24 over a 5×5 grid centred on the owner: i % 5 - 2 gives x offsets
            // from -2 to 2 and i / 5 - 2 gives z offsets from -2 to 2. For example, i = 7 gives
            // (0, 0, -1). Cells that fail the checks on the position, the block below and the
            // fluid there are skipped.
            BlockPos at = owner.m_20183_().m_7918_(i % 5 - 2, 0, i / 5 - 2);
            if (!world.m_46805_(at) || !world.m_8055_(at.m_7495_()).m_280296_()
                    || !world.m_6425_(at).m_76178_()) continue;
            Entity made = type.m_20615_(world);
            // A result that is not a Mob aborts the whole search, not just this cell.
            if (!(made instanceof Mob tiger)) return null;
            tiger.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, owner.m_146908_(), 0);
            // If the placement check fails, the loop tries the next cell and the tiger already
            // created is dropped.
            if (!world.m_45786_(tiger)) continue;
            tiger.m_21530_();
            if (tiger.m_21051_(Attributes.f_22276_) != null) {
                tiger.m_21051_(Attributes.f_22276_).m_22100_(20.0);
            }
            tiger.m_21153_(tiger.m_21233_());
            // Linking, the timestamp and configuration happen only after the tiger has been added
            // to the world.
            if (!world.m_7967_(tiger)) return null;
            CursedCompanions.link(tiger, owner);
            tiger.getPersistentData().m_128356_("CursedTigerSummoned", world.m_46467_());
            configure(tiger);
            world.m_5594_(null, at, SoundEvents.f_11868_, tiger.m_5720_(), 0.6f, 0.7f);
            return tiger;
        }
        return null;
    }

    private static void configure(Mob tiger) {
        // add() returns false for a tiger already in CONFIGURED, so the rest of configure() runs
        // once per instance.
        if (!CONFIGURED.add(tiger)) return;
        // Both loops iterate over copies, because removing goals while iterating the live set
        // could throw ConcurrentModificationException.
        for (WrappedGoal goal : List.copyOf(tiger.f_21346_.m_148105_())) {
            tiger.f_21346_.m_25363_(goal.m_26015_());
        }
        // Drop breeding, parent-following and wandering goals; the owner-follow goal below is added instead.
        for (WrappedGoal goal : List.copyOf(tiger.f_21345_.m_148105_())) {
            String name = goal.m_26015_().getClass().getSimpleName();
            // Goals are matched by simple class name, so any goal whose class name contains Wander
            // is removed, whichever mod defines it.
            if (name.equals("BreedGoal") || name.equals("FollowParentGoal") || name.contains("Wander")) {
                tiger.f_21345_.m_25363_(goal.m_26015_());
            }
        }
        tiger.f_21345_.m_25352_(4, new net.minecraft.world.entity.ai.goal.Goal() {
            { m_7021_(EnumSet.of(Flag.MOVE)); }

            @Override public boolean m_8036_() {
                SorcererHead owner = CursedCompanions.owner(tiger);
                // The goal starts only when there is an owner and no current target, and the
                // squared distance is above 25, meaning the tiger is more than 5 blocks away.
                return owner != null && tiger.m_5448_() == null && tiger.m_20280_(owner) > 25.0;
            }

            @Override public void m_8056_() {
                // The tiger's sit and sleep setters are called by name through reflection. A tiger
                // class without them is left unchanged.
                try {
                    tiger.getClass().getMethod("setSitting", boolean.class).invoke(tiger, false);
                    tiger.getClass().getMethod("setSleeping", boolean.class).invoke(tiger, false);
                } catch (ReflectiveOperationException ignored) {
                }
            }

            @Override public void m_8037_() {
                SorcererHead owner = CursedCompanions.owner(tiger);
                // Re-paths toward the owner at speed 1.15 on every tick while the goal is active.
                if (owner != null) tiger.m_21573_().m_5624_(owner, 1.15);
            }

            @Override public void m_8041_() { tiger.m_21573_().m_26573_(); }
        });
    }

    /**
     * Runs for every living entity but acts only on server-side cursed mobs whose type is
     * alexsmobs:tiger.
     */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Mob tiger) || !(entity.m_9236_() instanceof ServerLevel world)) return;
        if (!CursedCompanions.isCursed(entity) || !new ResourceLocation("alexsmobs", "tiger")
                .equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()))) return;
        // Does nothing once the tiger has been configured.
        configure(tiger);
        UUID id = entity.getPersistentData().m_128342_("CursedCompanionOwner");
        // A tiger whose UUID is no longer the current companion for its recorded owner id is
        // removed immediately.
        if (!SocietyCompanions.get(world).isCurrent(id, entity.m_20148_())) { entity.m_146870_(); return; }
        SorcererHead owner = CursedCompanions.owner(entity);
        // Without an owner that can be found, the tiger drops its target and stops moving, but it
        // stays in the world.
        if (owner == null) { tiger.m_6710_(null); tiger.m_21573_().m_26573_(); return; }
        CursedCompanions.tickPet(entity, owner);
        LivingEntity freshTarget = owner.m_5448_();
        // The tiger's target mirrors the owner's target and is cleared when the owner has none or
        // the target fails either check.
        tiger.m_6710_(freshTarget != null && freshTarget.m_6084_() && owner.m_6779_(freshTarget)
                ? freshTarget : null);
        // Navigation is stopped beyond 32 blocks, which is 1024 in squared distance.
        if (entity.m_20280_(owner) > 32 * 32) tiger.m_21573_().m_26573_();
        // A missing timestamp reads as 0, so age equals the game time and the spawn effect is
        // skipped.
        long age = world.m_46467_() - entity.getPersistentData().m_128454_("CursedTigerSummoned");
        // During the first 30 ticks the tiger is held in place and its horizontal motion is
        // zeroed. Two 16-point rings spin around it: the angle steps by π/8 so that i from 0 to 15
        // covers a full circle, and the ring turns 0.13 rad per tick of age. The inner ring rises
        // by age/25, for example about 1.16 blocks at age 29.
        if (age >= 0 && age < 30) {
            tiger.m_21573_().m_26573_();
            tiger.m_20334_(0, tiger.m_20184_().f_82480_, 0);
            for (int i = 0; i < 16; i++) {
                double angle = Math.PI * i / 8 + age * 0.13;
                world.m_8767_(ParticleTypes.f_123762_,
                        entity.m_20185_() + Math.cos(angle) * 1.1, entity.m_20186_() + 0.04,
                        entity.m_20189_() + Math.sin(angle) * 1.1, 1, 0.03, 0.01, 0.03, 0.01);
                world.m_8767_(ParticleTypes.f_123765_, entity.m_20185_() + Math.cos(angle) * 0.7,
                        entity.m_20186_() + age / 25.0, entity.m_20189_() + Math.sin(angle) * 0.7, 1, 0, 0, 0, 0);
            }
        } else if (entity.f_19797_ % 6 == 0) {
            world.m_8767_(ParticleTypes.f_123762_, entity.m_20185_(), entity.m_20186_() + 0.7,
                    entity.m_20189_(), 2, 0.5, 0.3, 0.5, 0.01);
        }
    }

    private CursedTigerCompat() {
    }
}
