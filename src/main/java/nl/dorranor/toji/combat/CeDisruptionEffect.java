package nl.dorranor.toji.combat;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Harmful effect that blocks disruptable CE techniques while active (see CeTechniques). */
public final class CeDisruptionEffect extends MobEffect {
    /**
     * Harmful category; the hex value is the effect's display colour.
     */
    public CeDisruptionEffect() {
        super(MobEffectCategory.HARMFUL, 0xD63348);
    }
}
