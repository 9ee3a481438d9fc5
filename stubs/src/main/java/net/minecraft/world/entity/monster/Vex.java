// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    private Mob owner;
    private BlockPos boundOrigin;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }

    public void m_33994_(Mob owner) {
        this.owner = owner;
    }

    public void m_34033_(BlockPos origin) {
        this.boundOrigin = origin;
    }

    public static AttributeSupplier.Builder m_34040_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 14.0D).m_22268_(Attributes.f_22281_, 4.0D);
    }
}
