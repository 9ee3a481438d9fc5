// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public final EnderDragonPart f_31080_ = new EnderDragonPart(this, "head", 1.0F, 1.0F);

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }

    /** Damage through one of the parts: only the head takes it whole. */
    public boolean m_31120_(EnderDragonPart part, DamageSource source, float amount) {
        float dealt = part == f_31080_ ? amount : amount / 4.0F + Math.min(amount, 1.0F);
        return m_6469_(source, dealt);
    }
}
