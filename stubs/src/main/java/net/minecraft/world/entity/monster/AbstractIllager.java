// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class AbstractIllager extends Raider {
    public AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
    }

    public IllagerArmPose m_6768_() {
        return IllagerArmPose.CROSSED;
    }

    public enum IllagerArmPose {
        CROSSED, ATTACKING, SPELLCASTING, BOW_AND_ARROW, CROSSBOW_HOLD, CROSSBOW_CHARGE, CELEBRATING, NEUTRAL
    }
}
