// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    private CatVariant variant;
    private DyeColor collarColor = DyeColor.RED;
    private boolean relaxed;

    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    public CatVariant m_28554_() {
        return variant;
    }

    public void m_28464_(CatVariant variant) {
        this.variant = variant;
    }

    public DyeColor m_28166_() {
        return collarColor;
    }

    public void m_28131_(DyeColor color) {
        this.collarColor = color;
    }

    public void m_28181_(boolean relaxed) {
        this.relaxed = relaxed;
    }
}
