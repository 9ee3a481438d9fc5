// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Rabbit extends Animal {
    private Variant variant = Variant.BROWN;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    public Variant m_28554_() {
        return variant;
    }

    public void m_28464_(Variant variant) {
        this.variant = variant;
    }

    public enum Variant {
        BROWN, WHITE, BLACK, WHITE_SPLOTCHED, GOLD, SALT, EVIL
    }
}
