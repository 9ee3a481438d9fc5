/*
 * Holds per-thread context for one damage call. hurtScaled installs a Hit for the target, source
 * and armor scale, runs the supplied damage, then restores whatever hit was active before. Code
 * running inside that call uses matches and armorScale to tell whether it is handling that exact
 * hit, compared by reference. It uses rememberArmorDamage and armorDamage to record and read an
 * armor amount for it. Outside any matching hit, armorScale returns 1.
 */
package nl.dorranor.toji.abilities.gojo;

import java.util.function.BooleanSupplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class GojoDamageContext {
    public static final float HALF_ARMOR = 0.5f;

    private static final class Hit {
        final LivingEntity target;
        final DamageSource source;
        final float armorScale;
        /**
         * Stays zero until rememberArmorDamage records a value for the matching target and source.
         */
        float armorInput;

        Hit(LivingEntity target, DamageSource source, float armorScale) {
            this.target = target;
            this.source = source;
            this.armorScale = armorScale;
        }
    }

    private static final ThreadLocal<Hit> CURRENT = new ThreadLocal<>();

    public static boolean matches(LivingEntity target, DamageSource source) {
        var hit = CURRENT.get();
        return hit != null && hit.target == target && hit.source == source;
    }

    public static void rememberArmorDamage(LivingEntity target, DamageSource source, float amount) {
        if (matches(target, source)) {
            CURRENT.get().armorInput = amount;
        }
    }

    public static float armorDamage() {
        // Call this only while hurtScaled is running on this thread, because it reads the current
        // hit directly.
        return CURRENT.get().armorInput;
    }

    public static boolean hurt(LivingEntity target, DamageSource source, BooleanSupplier damage) {
        // Applies the default armor scale of 0.5.
        return hurtScaled(target, source, HALF_ARMOR, damage);
    }

    public static boolean hurtScaled(LivingEntity target, DamageSource source, float armorScale, BooleanSupplier damage) {
        var previous = CURRENT.get();
        CURRENT.set(new Hit(target, source, armorScale));
        try {
            return damage.getAsBoolean();
        } finally {
            // Restore the outer hit so nested damage calls keep their context
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    public static float armorScale(LivingEntity target, DamageSource source) {
        var hit = CURRENT.get();
        return hit != null && hit.target == target && hit.source == source ? hit.armorScale : 1;
    }
}
