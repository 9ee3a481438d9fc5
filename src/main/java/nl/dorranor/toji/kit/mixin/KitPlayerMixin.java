package nl.dorranor.toji.kit.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.gojo.GojoDamageContext;
import nl.dorranor.toji.combat.WeaponEffects;
import nl.dorranor.toji.kit.KitUseGuard;
import nl.dorranor.toji.kit.SpearItem;
import nl.dorranor.toji.kit.SplitSoulHits;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class KitPlayerMixin {

    /**
     * This runs before any vanilla attack logic, so cancelling it skips the whole attack, damage
     * and sweep included.
     */
    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void kit$noFlyingAttack(Entity target, CallbackInfo ci) {
        ItemStack held = ((Player) (Object) this).m_21205_();
        // Blocked use or a spear mid-launch cannot perform a melee attack.
        if (KitUseGuard.blocked((Player) (Object) this, held)
                || (held.m_41720_() instanceof SpearItem && SpearItem.flying(held))) {
            ci.cancel();
        }
    }

    // An attack the guard above lets through is one WeaponEffects scope, so the charge is read
    // before vanilla resets the attack ticker and is closed again on every return.
    @Inject(method = "attack", at = @At("HEAD"))
    private void kit$beginAttack(Entity target, CallbackInfo ci) {
        WeaponEffects.begin((Player) (Object) this);
    }

    @Inject(method = "attack", at = @At("RETURN"))
    private void kit$endAttack(Entity target, CallbackInfo ci) {
        WeaponEffects.end((Player) (Object) this);
    }

    // A charged spear hit on a living target is dealt inside the Gojo damage
    // context; every primary hit goes through SplitSoulHits.
    @Redirect(method = "attack",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean kit$halfArmor(Entity target, DamageSource source, float amount) {
        Player self = (Player) (Object) this;
        ItemStack held = self.m_21205_();
        // The living check applies to the root of the target. The hurt call still goes to the
        // original target with the original amount.
        if (WeaponEffects.charged(self) && held.m_41720_() instanceof SpearItem
                && CombatTargets.root(target) instanceof LivingEntity living) {
            return GojoDamageContext.hurt(living, source,
                    () -> SplitSoulHits.primaryHit(target, source, amount));
        }
        // All other primary hits, non-living targets included, also go through SplitSoulHits.
        return SplitSoulHits.primaryHit(target, source, amount);
    }

    // Sweep hits of a charged spear are dealt inside the Gojo damage context too.
    @Redirect(method = "attack",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean kit$halfSweep(LivingEntity living, DamageSource source, float amount) {
        // This redirect matches only LivingEntity.hurt call sites, so it never overlaps the
        // Entity.hurt redirect above.
        Player self = (Player) (Object) this;
        ItemStack held = self.m_21205_();
        // Without a charge or a spear, the call is the same one the redirect replaced.
        return !WeaponEffects.charged(self) || !(held.m_41720_() instanceof SpearItem) ? living.m_6469_(source, amount) :
               GojoDamageContext.hurt(living, source, () -> living.m_6469_(source, amount));
    }
}
