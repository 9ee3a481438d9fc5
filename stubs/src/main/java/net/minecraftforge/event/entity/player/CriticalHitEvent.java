// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Decides a critical hit: ALLOW forces one, DENY prevents it, DEFAULT keeps the vanilla check. */
@Event.HasResult
public class CriticalHitEvent extends PlayerEvent {
    private final Entity target;
    private final float oldDamageModifier;
    private final boolean vanillaCritical;
    private float damageModifier;

    public CriticalHitEvent(Player player, Entity target, float damageModifier, boolean vanillaCritical) {
        super(player);
        this.target = target;
        this.oldDamageModifier = damageModifier;
        this.damageModifier = damageModifier;
        this.vanillaCritical = vanillaCritical;
    }

    public Entity getTarget() {
        return target;
    }

    public float getDamageModifier() {
        return damageModifier;
    }

    public void setDamageModifier(float modifier) {
        damageModifier = modifier;
    }

    public float getOldDamageModifier() {
        return oldDamageModifier;
    }

    public boolean isVanillaCritical() {
        return vanillaCritical;
    }
}
