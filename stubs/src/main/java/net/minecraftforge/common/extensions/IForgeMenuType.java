// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

/** A menu type whose client menu is built from extra data sent when the screen opens. */
public interface IForgeMenuType<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new Typed<>(factory);
    }

    T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData);

    final class Typed<T extends AbstractContainerMenu> extends MenuType<T> implements IForgeMenuType<T> {
        private final IContainerFactory<T> factory;

        Typed(IContainerFactory<T> factory) {
            super(factory, FeatureFlags.f_244332_);
            this.factory = factory;
        }

        @Override
        public T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData) {
            return factory.create(windowId, playerInv, extraData);
        }
    }
}
