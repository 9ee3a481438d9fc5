// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.common.loot;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/**
 * The global loot modifiers the data lists (data/forge/loot_modifiers/global_loot_modifiers.json),
 * each read from its own JSON through the codec registered for its type.
 */
public final class LootModifierManager {
    private static final List<IGlobalLootModifier> MODIFIERS = new ArrayList<>();

    private LootModifierManager() {
    }

    public static void set(List<IGlobalLootModifier> modifiers) {
        MODIFIERS.clear();
        MODIFIERS.addAll(modifiers);
    }

    /** Each modifier in turn changes the rolled loot. */
    public static ObjectArrayList<ItemStack> modify(ObjectArrayList<ItemStack> loot, LootContext context) {
        for (IGlobalLootModifier modifier : MODIFIERS) loot = modifier.apply(loot, context);
        return loot;
    }
}
