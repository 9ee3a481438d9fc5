// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean small;
    private boolean showArms;
    private boolean noBasePlate;
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        small = tag.m_128471_("Small");
        showArms = tag.m_128471_("ShowArms");
        noBasePlate = tag.m_128471_("NoBasePlate");
        marker = tag.m_128471_("Marker");
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Small", small);
        tag.m_128379_("ShowArms", showArms);
        tag.m_128379_("NoBasePlate", noBasePlate);
        tag.m_128379_("Marker", marker);
    }
}
