/*
 * Contract for bosses that take over cursed technique effects. Callers first ask whether a target
 * can be hit, then report hits tagged with a HIT_ code, and hand block cutting and ignition to the
 * boss.
 */
package nl.dorranor.toji.abilities.cursed;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Implemented by bosses that handle the effects of cursed techniques themselves. */
public interface BossTechniqueCaster {
    int HIT_DISMANTLE = 0;
    int HIT_FUGA = 1;
    int HIT_CLEAVE = 2;
    int HIT_SHRINE = 3;

    boolean techniqueCanHit(LivingEntity target);

    boolean techniqueHit(LivingEntity target, float damage, Entity attacker, int hitType);

    boolean techniqueCut(BlockPos pos, boolean guaranteedBreak);

    void techniqueIgnite(BlockPos pos);
}
