/*
 * Mixin accessor onto LivingEntity whose two overloads, both named toji$attackTicker, read and
 * overwrite the private attackStrengthTicker field.
 */
package nl.dorranor.toji.combat.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@code attackStrengthTicker} for reading and writing. */
@Mixin(LivingEntity.class)
public interface AttackTickerAccessor {

    @Accessor("attackStrengthTicker")
    int toji$attackTicker();

    @Accessor("attackStrengthTicker")
    void toji$attackTicker(int ticks);
}
