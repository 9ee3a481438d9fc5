/*
 * Classifies entities for powers. It finds the owner of a tamed or companion entity, decides
 * whether the entity is shielded from a caster, and whether a mob is attacking the player's side.
 * It also decides whether an entity may be healed and how strongly it is pulled. The protection,
 * training and ally checks all build on owner.
 */
package nl.dorranor.toji.combat;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;
import nl.dorranor.toji.origins.PowerPvP;
import nl.dorranor.toji.village.IsaCompanion;
import nl.dorranor.toji.village.SorcererDog;

public final class UniversalMobs {
    /**
     * Five entity-type tags under tojisurvival. The first three feed healable and the last two
     * adjust pullScale.
     */
    public static final TagKey<EntityType<?>> PASSIVE = tag("passive_mobs");
    public static final TagKey<EntityType<?>> NEUTRAL = tag("neutral_mobs");
    public static final TagKey<EntityType<?>> HEALABLE = tag("healable_mobs");
    public static final TagKey<EntityType<?>> HEAVY = tag("heavy_mobs");
    public static final TagKey<EntityType<?>> LIGHT = tag("light_mobs");

    private UniversalMobs() {}

    private static TagKey<EntityType<?>> tag(String name) {
        return TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("tojisurvival", name));
    }

    /**
     * Checks, in order, an OwnableEntity's m_21805_ when it is non-null, then a horse's m_21805_
     * when m_30614_ holds, then a TojiCompanionOwner UUID in persistent data. If none applies, it
     * returns null.
     */
    public static UUID owner(Entity entity) {
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) return ownable.m_21805_();
        if (entity instanceof AbstractHorse horse && horse.m_30614_()) return horse.m_21805_();
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_("TojiCompanionOwner") ? data.m_128342_("TojiCompanionOwner") : null;
    }

    /**
     * A SorcererDog is judged only by IsaCompanion. Otherwise, an unowned entity, or one the
     * caster has put in training, is never protected, and the caster's own entities always are.
     */
    public static boolean protectedCompanion(Player caster, Entity entity) {
        if (entity instanceof SorcererDog) return IsaCompanion.protectedFollower(entity);
        UUID owner = owner(entity);
        if (owner == null || training(caster, entity)) return false;
        if (owner.equals(caster.m_20148_())) return true;
        Entity rawOwner = entity.m_9236_() instanceof ServerLevel level ? level.m_8791_(owner) : entity.m_9236_().m_46003_(owner);
        // An owner that isn't found, or isn't a Player, fails the instanceof test and leaves the
        // entity unprotected.
        return rawOwner instanceof Player friend && (caster.m_7307_(friend) || !PowerPvP.allowed(caster, friend));
    }

    /**
     * Training holds only while the caster still owns the entity and is the recorded trainer, so a
     * mark set by an earlier owner stops counting once ownership changes.
     */
    public static boolean training(Player caster, Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return caster.m_20148_().equals(owner(entity))
                && data.m_128471_("TojiAllowPowerTraining")
                && data.m_128403_("TojiTrainingOwner")
                && caster.m_20148_().equals(data.m_128342_("TojiTrainingOwner"));
    }

    /**
     * Returns false and writes nothing unless owner currently owns the entity. Disabling training
     * still records the trainer's UUID.
     */
    public static boolean setTraining(Player owner, Entity entity, boolean enabled) {
        if (!owner.m_20148_().equals(owner(entity))) return false;
        entity.getPersistentData().m_128379_("TojiAllowPowerTraining", enabled);
        entity.getPersistentData().m_128362_("TojiTrainingOwner", owner.m_20148_());
        return true;
    }

    private static boolean ally(Player player, LivingEntity entity) {
        return entity == player || player.m_7307_(entity)
                || player.m_20148_().equals(owner(entity)) || protectedCompanion(player, entity);
    }

    /**
     * Non-Mob entities never count. The target falls back to brain memory when m_5448_ is null.
     * Allies are the player, m_7307_ matches, the player's own entities and protected companions.
     */
    public static boolean attacking(Player player, LivingEntity entity) {
        if (!(entity instanceof Mob mob)) return false;
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            Optional<LivingEntity> memory = mob.m_6274_().m_257414_(MemoryModuleType.f_26372_);
            if (memory != null) target = memory.orElse(null);
        }
        if (target != null && ally(player, target)) return true;
        if (mob instanceof NeutralMob neutral && neutral.m_21674_(player)) return true;
        LivingEntity last = mob.m_21214_();
        // Example: f_19797_ 540 and m_21215_ 450 give 90, under 100, so an allied m_21214_ still
        // counts.
        return last != null && mob.f_19797_ - mob.m_21215_() < 100 && ally(player, last);
    }

    /**
     * Disqualifiers come first: failing m_6084_, m_5833_, having a target or a present target
     * memory, or a NeutralMob's m_6784_ above zero. After that, the three tags, any NeutralMob and
     * any owned entity are accepted even if they are also enemies.
     */
    public static boolean healable(LivingEntity entity) {
        if (!entity.m_6084_() || entity.m_5833_()) return false;
        if (entity instanceof Mob mob && (mob.m_5448_() != null
                || mob.m_6274_().m_257414_(MemoryModuleType.f_26372_) != null
                && mob.m_6274_().m_257414_(MemoryModuleType.f_26372_).isPresent())) return false;
        if (entity instanceof NeutralMob neutral && neutral.m_6784_() > 0) return false;
        if (entity.m_6095_().m_204039_(HEALABLE) || entity.m_6095_().m_204039_(PASSIVE) || entity.m_6095_().m_204039_(NEUTRAL)) return true;
        if (entity instanceof NeutralMob || owner(entity) != null) return true;
        // Any remaining Enemy, hostile-tagged or boss-tagged entities are refused before the
        // animal and creature-category fallbacks.
        if (entity instanceof Enemy || entity.m_6095_().m_204039_(CombatTargets.HOSTILES)
                || entity.m_6095_().m_204039_(BossGrappleAbility.BOSSES)) return false;
        return entity instanceof Animal || entity instanceof WaterAnimal
                || entity instanceof NeutralMob || entity.m_6095_().m_204039_(PASSIVE) || entity.m_6095_().m_204039_(NEUTRAL)
                || entity.m_6095_().m_20674_() == MobCategory.CREATURE
                || entity.m_6095_().m_20674_() == MobCategory.WATER_CREATURE
                || entity.m_6095_().m_20674_() == MobCategory.WATER_AMBIENT
                || entity.m_6095_().m_20674_() == MobCategory.AXOLOTLS;
    }

    /**
     * Compares m_20205_ squared times m_20206_ with 0.648. Values 0.6 and 1.8 give scale 1.0,
     * while 1.2 and 1.8 give volume 2.592 and scale 0.5. The 0.04 floor keeps tiny sizes from
     * growing without bound.
     */
    public static double pullScale(LivingEntity entity) {
        double volume = Math.max(0.04D, entity.m_20205_() * entity.m_20205_() * entity.m_20206_());
        double scale = Mth.m_14008_(Math.sqrt(0.648D / volume), 0.15D, 1.25D);
        // An entity with both tags gets 0.625 times the scale, and the final clamp keeps the
        // result between 0.1 and 1.5.
        if (entity.m_6095_().m_204039_(HEAVY)) scale *= 0.5D;
        if (entity.m_6095_().m_204039_(LIGHT)) scale *= 1.25D;
        return Mth.m_14008_(scale, 0.1D, 1.5D);
    }
}
