/*
 * Deals a player's slash with the malevolent_void_slash damage type, scaled by the player's cursed
 * power. Invulnerability frames are cleared for that one hit. withoutHitCooldown saves the
 * target's hurt fields and last-hurt amount and puts them back afterwards, so the slash leaves the
 * target's hurt state as it was.
 */
package nl.dorranor.toji.combat;

import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import nl.dorranor.toji.abilities.cursed.CursedAbility;
import nl.dorranor.toji.abilities.gojo.GojoDamageContext;
import nl.dorranor.toji.kit.mixin.BleedCooldownAccessor;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;

public final class DomainSlashDamage {
    public static final ResourceKey<DamageType> TYPE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("tojisurvival", "malevolent_void_slash"));

    private DomainSlashDamage() {}

    public static boolean hit(ServerPlayer player, LivingEntity target, float amount, float percent) {
        // A hit on the player itself, or one PowerOptions rejects for this player's origin,
        // returns false without dealing damage.
        if (target == player || !PowerOptions.canHit(player, target, PowerOptions.enemyOption(OriginState.origin(player)))) return false;

        DamageSource source = new DamageSource(player.m_284548_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(TYPE), player, player);
        // Example: amount 4 with a power of 1.5 gives 6.
        float scaled = amount * CursedAbility.power(player);
        // An EnderDragon is damaged through m_31120_ with f_31080_ instead of m_6469_. Either
        // boolean becomes the method's result.
        return withoutHitCooldown(target, () -> GojoDamageContext.hurtScaled(target, source, percent, () -> target instanceof EnderDragon dragon
                ? dragon.m_31120_(dragon.f_31080_, source, scaled) : target.m_6469_(source, scaled)));
    }

    /** Runs the hit with invulnerability frames cleared, then restores the target's hurt state. */
    public static boolean withoutHitCooldown(LivingEntity target, BooleanSupplier action) {
        int invulnerableTime = target.f_19802_;
        int hurtTime = target.f_20916_;
        int hurtDuration = target.f_20917_;
        BleedCooldownAccessor cooldown = (BleedCooldownAccessor) target;
        float lastHurt = cooldown.toji$getLastHurt();
        try {
            target.f_19802_ = 0;
            return action.getAsBoolean();
        } finally {
            target.f_19802_ = invulnerableTime;
            target.f_20916_ = hurtTime;
            target.f_20917_ = hurtDuration;
            cooldown.toji$setLastHurt(lastHurt);
        }
    }
}
