package nl.dorranor.toji.raids;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.level.Level;

/**
 * The beast an Arch Curse User summons beside it. It fights as a ravager and joins the Arch's raid
 * wave; the Arch finds its own curses by the persistent tag TojiArchOwner.
 */
public final class GreatCurse extends Ravager {
    public GreatCurse(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Ravager.m_33371_();
    }
}
