// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class TropicalFish extends AbstractFish {
    private DyeColor baseColor = DyeColor.WHITE;
    private DyeColor patternColor = DyeColor.WHITE;

    public TropicalFish(EntityType<? extends TropicalFish> type, Level level) {
        super(type, level);
    }

    public DyeColor m_262459_() {
        return baseColor;
    }

    public DyeColor m_262477_() {
        return patternColor;
    }
}
