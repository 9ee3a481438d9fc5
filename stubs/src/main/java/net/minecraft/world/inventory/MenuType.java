// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    /** The trading menu; the client builds its copy with an empty trader until the offers arrive. */
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>(AnvilMenu::new, new FeatureFlagSet(java.util.Set.of()));
    /** GENERIC_9x3: chests and barrels. */
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::new, new FeatureFlagSet(java.util.Set.of()));
    public static final MenuType<LecternMenu> LECTERN = new MenuType<>(LecternMenu::new, new FeatureFlagSet(java.util.Set.of()));
    public static final MenuType<MerchantMenu> MERCHANT = new MenuType<>(MerchantMenu::new, new FeatureFlagSet(java.util.Set.of()));

    public T m_39985_(int id, Inventory inventory) {
        return constructor.m_39994_(id, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int id, Inventory inventory);
    }
}
