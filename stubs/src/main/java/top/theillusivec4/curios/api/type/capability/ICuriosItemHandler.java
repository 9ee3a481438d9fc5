// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraftforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** The curio slots of one entity, by slot type. */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    void addPermanentSlotModifier(String identifier, UUID uuid, String name, double amount,
            AttributeModifier.Operation operation);

    boolean isEquipped(Item item);

    IItemHandlerModifiable getEquippedCurios();
}
