/*
 * Forge event handlers that ask DomainManager about positions and entities in server levels. Block
 * breaks and right-clicks on protected positions are cancelled. Explosions have protected
 * positions removed from their block list. Item entities are cancelled while DomainManager reports
 * suppressed drops. Damage of two specific kinds is cancelled for entities inside a restoring area
 * or being relocated.
 */
package nl.dorranor.toji.domain;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps the domain deliberately inaccessible to non-effect block edits. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class DomainProtection {
    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent e) {
        if (e.getLevel() instanceof ServerLevel level && DomainManager.protects(level, e.getPos())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void interacting(PlayerInteractEvent.RightClickBlock e) {
        if (e.getLevel() instanceof ServerLevel level && DomainManager.protects(level, e.getPos())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate e) {
        if (e.getLevel() instanceof ServerLevel level) {
            // Removing positions, rather than cancelling the event, lets the explosion still
            // affect the blocks that are not protected.
            e.getAffectedBlocks().removeIf(pos -> DomainManager.protects(level, pos));
        }
    }

    @SubscribeEvent
    public static void drops(EntityJoinLevelEvent e) {
        // There is no position check here, so while drops are suppressed every item entity joining
        // any level is cancelled.
        if (e.getEntity() instanceof ItemEntity && DomainManager.suppressingDrops()) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void restoringDamage(LivingAttackEvent e) {
        // Cancels only when both hold: the entity's position is restoring or the entity is
        // relocating, and the damage source matches either the tag check or the type check.
        if (e.getEntity().m_9236_() instanceof ServerLevel level
                && (DomainManager.restoring(level, e.getEntity().m_20183_())
                        || DomainManager.relocating(level, e.getEntity()))
                && (e.getSource().m_269533_(DamageTypeTags.f_268549_)
                        || e.getSource().m_276093_(DamageTypes.f_268612_))) {
            e.setCanceled(true);
        }
    }

    private DomainProtection() { }
}
