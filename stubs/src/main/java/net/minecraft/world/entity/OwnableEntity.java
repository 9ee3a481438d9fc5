// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public interface OwnableEntity {
    UUID m_21805_();

    Level m_9236_();

    default LivingEntity m_269323_() {
        UUID owner = m_21805_();
        if (owner == null || !(m_9236_() instanceof ServerLevel level)) return null;
        return level.m_8791_(owner) instanceof LivingEntity living ? living : null;
    }
}
