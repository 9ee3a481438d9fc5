// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package top.theillusivec4.curios.api.type.inventory;

import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** One slot type of an entity: its stacks and the modifiers that set their count. */
public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    int getSlots();

    Map<UUID, AttributeModifier> getModifiers();

    /** Applies changed modifiers to the slot count. */
    void update();
}
