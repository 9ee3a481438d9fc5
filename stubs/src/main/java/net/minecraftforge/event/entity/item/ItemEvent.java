// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityEvent;

public class ItemEvent extends EntityEvent {
    private final ItemEntity item;

    public ItemEvent(ItemEntity item) {
        super(item);
        this.item = item;
    }

    @Override
    public ItemEntity getEntity() {
        return item;
    }
}
