/*
 * Adjusts LivingEntity's armor absorption for two cases. At HEAD, a hit whose direct entity is a
 * SpearProjectile calls m_6472_ and returns damage absorbed by only half the armor and toughness.
 * Other hits have their pre-armor amount recorded in GojoDamageContext and are returned unchanged
 * when CombatAttack.bypassesArmor says so. At RETURN, hits matching GojoDamageContext have their
 * result rescaled by the armor scale, using the amount recorded at HEAD.
 */
package nl.dorranor.toji.abilities.dashattack.mixin;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import nl.dorranor.toji.abilities.dashattack.CombatAttack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Both injections target the same method, so the HEAD handler's recording is what the RETURN
 * handler reads back.
 */
@Mixin(LivingEntity.class)
public abstract class GrappleArmorMixin {
    @org.spongepowered.asm.mixin.Shadow
    protected abstract void m_6472_(DamageSource source, float amount);

    /**
     * For Gojo damage, replaces the ordinary armor reduction with one computed from armor and
     * toughness scaled by GojoDamageContext.armorScale.
     */
    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("RETURN"), cancellable = true)
    private void toji$halfGojoArmor(DamageSource source, float amount,
            CallbackInfoReturnable<Float> callback) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Armor-bypassing sources and non-matching hits keep the computed result untouched.
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)
                || !nl.dorranor.toji.abilities.gojo.GojoDamageContext.matches(entity, source)) {
            return;
        }

        // Uses the amount recorded by the HEAD handler rather than this parameter.
        amount = nl.dorranor.toji.abilities.gojo.GojoDamageContext.armorDamage();
        float armor = entity.getArmorValue();
        float toughness = (float) entity.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float nativeDamage = net.minecraft.world.damagesource.CombatRules
                .getDamageAfterAbsorb(amount, armor, toughness);
        float scale = nl.dorranor.toji.abilities.gojo.GojoDamageContext
                .armorScale(entity, source);
        float scaledArmorDamage = net.minecraft.world.damagesource.CombatRules
                .getDamageAfterAbsorb(amount, armor * scale, toughness * scale);
        // Only the difference between scaled and vanilla absorption is applied on top of the
        // returned value, so changes other code made to the result are kept; if vanilla gives 4
        // and scaled armor gives 8, a returned 4 becomes 8.
        float result = callback.getReturnValueF() + scaledArmorDamage - nativeDamage;
        // Never below zero and never above the recorded pre-armor amount.
        callback.setReturnValue(Mth.clamp(result, 0.0F, amount));
    }

    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("HEAD"), cancellable = true)
    private void toji$grappleArmor(DamageSource source, float amount,
            CallbackInfoReturnable<Float> callback) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (source.getDirectEntity() instanceof nl.dorranor.toji.kit.SpearProjectile
                && !source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            // Spear hits wear the armor, then count only half of its armor and toughness.
            m_6472_(source, amount);
            // Setting the return value at HEAD skips the vanilla absorption entirely for spear
            // hits.
            callback.setReturnValue(net.minecraft.world.damagesource.CombatRules
                    .getDamageAfterAbsorb(amount, entity.getArmorValue() * 0.5F,
                            (float) entity.getAttributeValue(Attributes.ARMOR_TOUGHNESS) * 0.5F));
            return;
        }

        // Remember the damage before armor so the RETURN handler can rescale it.
        nl.dorranor.toji.abilities.gojo.GojoDamageContext.rememberArmorDamage(
                (LivingEntity) (Object) this, source, amount);
        if (CombatAttack.bypassesArmor((LivingEntity) (Object) this, source)) {
            // Returning the amount unchanged means armor absorbs nothing for this hit.
            callback.setReturnValue(amount);
        }
    }
}
