// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Ravager extends Raider {
    private int attackTick;
    private int stunnedTick;
    private int roarTick;

    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder m_33371_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 100.0D).m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22278_, 0.75D).m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22286_, 1.5D).m_22268_(Attributes.f_22277_, 32.0D);
    }

    public int m_33362_() {
        return attackTick;
    }

    public int m_33364_() {
        return stunnedTick;
    }

    public int m_33366_() {
        return roarTick;
    }

    /** A bite starts the ten-tick attack swing. */
    @Override
    public boolean m_7327_(Entity target) {
        attackTick = 10;
        return super.m_7327_(target);
    }

    @Override
    public void tick() {
        super.tick();
        if (attackTick > 0) attackTick--;
        if (stunnedTick > 0) stunnedTick--;
        if (roarTick > 0) roarTick--;
    }
}
