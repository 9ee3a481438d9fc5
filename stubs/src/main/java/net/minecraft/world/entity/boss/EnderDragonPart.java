// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.boss;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPart extends Entity {
    private final EnderDragon parentMob;
    private final String name;
    private final float width;
    private final float height;

    public EnderDragonPart(EnderDragon parent, String name, float width, float height) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parentMob = parent;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return parentMob.m_31120_(this, source, amount);
    }
}
