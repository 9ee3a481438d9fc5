/*
 * Decides whether an entity is a valid combat target, first resolving multipart parts to the
 * entity that owns them so every check looks at the whole creature. enemy accepts living,
 * non-player entities that are monsters, tagged hostile or boss, or possessed sorcerer heads.
 * enemyOf widens that to any living entity attacking the given player, then removes protected
 * companions, allies and tamed animals.
 */
package nl.dorranor.toji.abilities.dashattack;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.entity.PartEntity;

import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;
import nl.dorranor.toji.combat.UniversalMobs;
import nl.dorranor.toji.village.SorcererHead;

/** Shared target checks for combat abilities. */
public final class CombatTargets {
    /**
     * Data-driven tag tojisurvival:hostiles, letting entity types count as enemies without
     * implementing Enemy.
     */
    public static final TagKey<EntityType<?>> HOSTILES = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("tojisurvival", "hostiles"));

    /** Resolves multipart entity parts to their parent entity. */
    public static Entity root(Entity entity) {
        // Loops rather than stepping once so nested parts still reach the top parent; an entity
        // that is not a part is returned unchanged.
        while (entity instanceof PartEntity<?> part) {
            entity = part.getParent();
        }
        return entity;
    }

    /**
     * Players are never enemies here, whatever tag or interface they match.
     */
    public static boolean enemy(Entity entity) {
        Entity root = root(entity);
        return root instanceof LivingEntity living && living.m_6084_() && !(root instanceof Player)
                && (root instanceof Enemy
                || root.m_6095_().m_204039_(HOSTILES)
                || root.m_6095_().m_204039_(BossGrappleAbility.BOSSES)
                || root instanceof SorcererHead head && head.possessed());
    }

    /**
     * Enemies, or living entities attacking the player, that are neither protected companions,
     * allies of the player nor tamed animals.
     */
    public static boolean enemyOf(Player player, Entity entity) {
        // The exclusions apply even to entities that enemy accepts, so a tamed or allied monster
        // is not a target.
        Entity target = root(entity);
        return (enemy(entity) || target instanceof LivingEntity living && living.m_6084_() && UniversalMobs.attacking(player, living))
                && !UniversalMobs.protectedCompanion(player, target)
                && !player.m_7307_(target)
                && (!(target instanceof TamableAnimal tamable) || !tamable.m_21824_());
    }
}
