/*
 * Exposes the non-public lastHurt float of LivingEntity for both reading and writing through two
 * Mixin-generated accessors.
 */
package nl.dorranor.toji.kit.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface BleedCooldownAccessor {

    @Accessor("lastHurt")
    float toji$getLastHurt();

    @Accessor("lastHurt")
    void toji$setLastHurt(float amount);
}
