// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

public class HorseArmorItem extends Item {
    public HorseArmorItem(Item.Properties properties) {
        super(properties);
    }
}
