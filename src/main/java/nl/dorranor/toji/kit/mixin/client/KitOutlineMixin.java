/*
 * Makes living entities render with the glowing outline under two client-side conditions, by
 * changing the result of Minecraft's shouldEntityAppearGlowing after it has been computed. The
 * injection only ever raises the result to true and never clears it, so entities that already glow
 * keep doing so.
 */
package nl.dorranor.toji.kit.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import nl.dorranor.toji.client.EnhancedPerception;
import nl.dorranor.toji.kit.client.KitVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class KitOutlineMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("RETURN"), cancellable = true)
    private void kit$sixEyes(Entity e, CallbackInfoReturnable<Boolean> c) {
        // The outline is forced only when e.m_6084_() holds and either the entity is a Mob while
        // KitVisuals.blindfold() is true, or EnhancedPerception.outline(e) is true. The ||
        // short-circuits, so a blindfolded Mob never reaches outline(e). For example, a non-Mob
        // entity can be outlined only through EnhancedPerception.
        if (e.m_6084_() && ((e instanceof Mob && KitVisuals.blindfold()) || EnhancedPerception.outline(e))) c.setReturnValue(true);
    }
}
