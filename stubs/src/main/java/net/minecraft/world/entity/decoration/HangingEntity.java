// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HangingEntity extends Entity {
    protected BlockPos pos;

    public HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }
}
